package com.tencent.tads.http;

import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.TadOrder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The answer of an lview request: its channels' slot items and its orders. It hears its own
 * request, reports the request's cost under its request id (or a tag), then parses the answer.
 */
public abstract class ChannelAdResult extends RequestReporter {

  protected String reqId;
  protected String loadId;
  /** 1 for the splash page; the answer is then read at the splash positions. */
  protected int pageType;
  /**
   * Unlike channelMap, this stays null until setOrders.
   */
  protected HashMap<String, TadOrder> orderMap;
  protected HashMap<String, ChannelAdItem> channelMap = new HashMap<String, ChannelAdItem>();
  protected ArrayList<TadOrder> pendingOrders = new ArrayList<TadOrder>();
  protected ArrayList<ChannelAdItem> pendingItems;

  public ChannelAdResult(String id, int type) {
    super(id);
    this.reqId = id;
    // reqId and loadId start as the same id.
    this.loadId = id;
    this.pageType = type;
  }

  public void setOrders(HashMap<String, TadOrder> orders) {
    this.orderMap = orders;
  }

  public void setChannelAds(HashMap<String, ChannelAdItem> channelAds) {
    this.channelMap = channelAds;
  }

  /** The cost of the request is reported under the tag from now on. */
  protected void addTag(String tag) {
    // This replaces the id the cost report is filed under.
    setReportId(tag);
  }

  protected void setElapsedTime(long elapsed) {
    report(elapsed);
  }

  public void onResponse(String response) {
    // An answer that doesn't parse goes to onError, never to dispatchResponse.
    if (TadParser.parseResponse(response, this)) {
      dispatchResponse();
    } else {
      onError();
    }
  }

  public abstract void dispatchResponse();

  /** The answer could not be read. */
  public void onError() {
  }

  /** The request got no answer. */
  public void onFailure() {
  }

  @Override
  public void finish(String response) {
    // super comes first, so RequestReporter hears the answer before it is parsed and dispatched.
    super.finish(response);
    onResponse(response);
  }

  @Override
  public void reportFailure() {
    // super comes first here too, then the subclass's onFailure.
    super.reportFailure();
    onFailure();
  }
}
