// Stand-in for the RenderScript support library (androidx.renderscript, shipped with the SDK
// build tools, not by a registry): the members the kit calls. Kernels run on the caller's thread.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
