package com.tencent.tads.http;

/** One lview request: where it goes, its JSON body and who hears the answer. */
public class TadRequest {

  private String url;
  private String postJson;
  private RequestCallback callback;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getPostJson() {
    return postJson;
  }

  /**
   * This sets the JSON body that getPostJson returns.
   */
  public void setPostData(String postJson) {
    this.postJson = postJson;
  }

  public RequestCallback getCallback() {
    return callback;
  }

  /**
   * getCallback returns this. A second call replaces the first callback.
   */
  public void setListener(RequestCallback callback) {
    this.callback = callback;
  }
}
