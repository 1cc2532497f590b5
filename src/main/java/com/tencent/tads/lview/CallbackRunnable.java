/*
 * Hands a finished LviewRequest's result to its listener; LviewRequest.postResponse posts it
 * through TaskExecutor.post, and it does nothing when no listener was set.
 */
package com.tencent.tads.lview;

class CallbackRunnable implements Runnable {

    final LviewRequest request;

    CallbackRunnable(LviewRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        if (request.listener != null) {
            request.listener.onLoadFinish(this.request.result);
        }
    }
}
