package com.welvilio.sdk.agent.business.entity;

/**
 * A webview page's navigation timing marks.
 */
public class WebviewPerformanceTiming {
    public long ns, fs, reqs, rsps, rspe, dcles, dclee, di, dc, dl, les, lee, ues, uee, cs, ce, dls, dle, rds, rde, scs, fp, fcp, lcp;
}
