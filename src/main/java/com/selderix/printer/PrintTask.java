/*
 * Extends ConsumptionTask with a listener, an Android context, a path and page dimensions.
 */
package com.selderix.printer;

import android.content.Context;

public class PrintTask extends ConsumptionTask {
    public PrintListener printListener;
    public Context context;
    public String path;
    public int page_width,page_height;
}
