/*
 * Holds one webview page's timing record in private fields with read-only getters and no setters
 * or constructor, so values can only be filled in by reflection, such as a JSON reader matching
 * field names. Each getter returns its field as stored, without conversion. A mark the record
 * lacks stays 0, and a missing pvid or url stays null.
 */
package com.welvilio.sdk.agent.engine.webview.entity;

/**
 * A webview page's timing record as its page script sends it: the page view id, the URL, whether
 * the record is to be left out, and the navigation timing marks.
 */
public class PagePerformanceTiming {
    private String pvid;
    private String url;
    private boolean customFilter;
    private long ns, fs, reqs, rsps, rspe, dcles, dclee, di, dc, dl, les, lee, ues, uee, cs, ce, dls, dle, rds, rde, scs, fp, fcp, lcp;

    /**
     * Reads false when the record never set the flag.
     */
    public boolean isCustomFilter() {
        return customFilter;
    }

    public String getPvid() {
        return pvid;
    }

    public String getUrl() {
        return url;
    }

    public long getNs() {
        return ns;
    }

    public long getFs() {
        return fs;
    }

    public long getReqs() {
        return reqs;
    }

    public long getRsps() {
        return rsps;
    }

    public long getRspe() {
        return rspe;
    }

    public long getDcles() {
        return dcles;
    }

    public long getDclee() {
        return dclee;
    }

    public long getDi() {
        return di;
    }

    public long getDc() {
        return dc;
    }

    public long getDl() {
        return dl;
    }

    public long getLes() {
        return les;
    }

    public long getLee() {
        return lee;
    }

    public long getUes() {
        return ues;
    }

    public long getUee() {
        return uee;
    }

    public long getCs() {
        return cs;
    }

    public long getCe() {
        return ce;
    }

    public long getDls() {
        return dls;
    }

    public long getDle() {
        return dle;
    }

    public long getRds() {
        return rds;
    }

    public long getRde() {
        return rde;
    }

    public long getScs() {
        return scs;
    }

    public long getFp() {
        return fp;
    }

    public long getFcp() {
        return fcp;
    }

    public long getLcp() {
        return lcp;
    }
}
