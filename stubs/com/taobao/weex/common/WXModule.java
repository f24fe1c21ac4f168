// Stand-in for the Weex SDK's module base class (com.taobao.weex.common.WXModule); no Weex runtime
// is in the app, so a module is called as a plain object.
package com.taobao.weex.common;

public class WXModule {
}
