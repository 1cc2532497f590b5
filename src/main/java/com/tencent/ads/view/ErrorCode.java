package com.tencent.ads.view;

/** Why an ad request or ad failed: its code and what it means. */
public class ErrorCode {
    private final int code;
    private final String msg;

    public ErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // A code 3 with the message "x" reads "3: x".
        return code + ": " + msg;
    }
}
