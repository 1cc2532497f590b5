/*
 * Measures how long a request takes. start() records the start time and caches the network
 * identifier. finish() or reportElapsed() then sends the elapsed milliseconds through
 * ReportSender.reportCost under the report id. reportFailure() sends -1, and report(long) sends a
 * time the caller supplies. start() must run first; otherwise the elapsed time is measured from
 * zero.
 */
package com.tencent.tads.http;

import com.tencent.tads.report.ReportSender;
import com.tencent.tads.utility.TadUtil;

/**
 * 提供请求耗时上报功能
 */
public class RequestReporter implements RequestCallback {

  protected long startTime;
  private String reportId = "";
  private String networkType;

  public RequestReporter() {
  }

  /**
   * @param id 上报标识
   */
  public RequestReporter(String id) {
    reportId = id;
    // Only an empty id sets networkType here; otherwise it stays null until start() fills it.
    if ("".equals(id)) {
      this.networkType = "";
    }
  }

  public void setReportId(String id) {
    this.reportId = id;
  }

  @Override
  public void start() {
    startTime = System.currentTimeMillis();
    this.networkType = TadUtil.getCachedIdentifier();
  }

  @Override
  public void finish(String response) {
    long nowTime = System.currentTimeMillis();
    long elapsed = nowTime - startTime;
    ReportSender.reportCost(reportId, networkType, elapsed);
  }

  public void reportElapsed() {
    long nowTime = System.currentTimeMillis();
    long elapsed = nowTime - startTime;
    ReportSender.reportCost(reportId, networkType, elapsed);
  }

  public void report(long time) {
    ReportSender.reportCost(reportId, networkType, time);
  }

  @Override
  public void reportFailure() {
    ReportSender.reportCost(reportId, networkType, -1L);
  }

}
