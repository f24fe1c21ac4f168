package com.welvilio.sdk.page;

/**
 * What kind of page a page name names.
 */
public enum PageType {
    ACTIVITY
}
