// Stand-in for Huawei HMS Push's RemoteMessage: only passed on by the push service.
package com.huawei.hms.push;

public class RemoteMessage {
}
