package com.tencent.tads.http;

/** Hears how a request went: started, answered, or failed. */
public interface RequestCallback {
  void start();

  /**
   * response is the answer's raw body; ChannelAdResult parses it.
   */
  void finish(String response);

  void reportFailure();
}
