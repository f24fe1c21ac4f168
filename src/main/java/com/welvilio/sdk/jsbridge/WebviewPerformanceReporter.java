/*
 * Converts a page performance record captured from a WebView into an "h5" event and hands it to
 * the EventReporter given at construction. handleTiming parses the record's JSON into
 * PagePerformanceTiming, then copies the page id, URL and each timing field into a
 * WebviewPerformanceTiming inside a new H5EventInfoBean, and reports it. Malformed JSON is logged
 * and nothing is reported.
 */
package com.welvilio.sdk.jsbridge;

import com.welvilio.sdk.agent.business.entity.H5EventInfoBean;
import com.welvilio.sdk.agent.business.entity.WebviewPerformanceTiming;
import com.welvilio.sdk.agent.engine.webview.entity.PagePerformanceTiming;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welvilio.sdk.common.gson.GsonHolder;
import com.welvilio.sdk.logging.SdkLogger;
import com.welvilio.sdk.webview.PerformanceRecord;

public class WebviewPerformanceReporter {
    private final Gson gson = GsonHolder.getGson();
    private final EventReporter sink;

    public WebviewPerformanceReporter(EventReporter eventReporter) {
        sink = eventReporter;
    }

    /**
     * Only JsonSyntaxException is caught; any other exception from parsing, the getters or
     * sink.report reaches the caller.
     */
    public void handleTiming(PerformanceRecord performanceRecord) {
        try {
            PagePerformanceTiming pageTiming = gson.fromJson(performanceRecord.getJson(), PagePerformanceTiming.class);
            // Empty or null records, and records flagged as custom-filtered, are never reported.
            if (pageTiming == null || pageTiming.isCustomFilter()) {
                return;
            }
            final H5EventInfoBean h5Info = new H5EventInfoBean();
            h5Info.startTime = performanceRecord.getStartTime();
            // Marked custom and stamped with the record's start time, not with a time read from
            // the parsed JSON.
            h5Info.isCustom = true;
            h5Info.mPvid = pageTiming.getPvid();
            h5Info.mRequestUrl = pageTiming.getUrl();
            // A field-for-field copy; a timing added to PagePerformanceTiming is not reported
            // unless it is also copied here.
            WebviewPerformanceTiming wpt = new WebviewPerformanceTiming();
            wpt.ns = pageTiming.getNs();
            wpt.fs = pageTiming.getFs();
            wpt.reqs = pageTiming.getReqs();
            wpt.rsps = pageTiming.getRsps();
            wpt.rspe = pageTiming.getRspe();
            wpt.dcles = pageTiming.getDcles();
            wpt.dclee = pageTiming.getDclee();
            wpt.di = pageTiming.getDi();
            wpt.dc = pageTiming.getDc();
            wpt.dl = pageTiming.getDl();
            wpt.les = pageTiming.getLes();
            wpt.lee = pageTiming.getLee();
            wpt.ues = pageTiming.getUes();
            wpt.uee = pageTiming.getUee();
            wpt.cs = pageTiming.getCs();
            wpt.ce = pageTiming.getCe();
            wpt.dls = pageTiming.getDls();
            wpt.dle = pageTiming.getDle();
            wpt.rds = pageTiming.getRds();
            wpt.rde = pageTiming.getRde();
            wpt.scs = pageTiming.getScs();
            wpt.fp = pageTiming.getFp();
            wpt.fcp = pageTiming.getFcp();
            wpt.lcp = pageTiming.getLcp();
            h5Info.mWebviewPerformanceTiming = wpt;
            sink.report(h5Info, "h5");
        } catch (JsonSyntaxException ex) {
            SdkLogger.getInstance().warn("WebviewService CustomH5performance is error %s.", ex.getMessage());
        }
    }
}
