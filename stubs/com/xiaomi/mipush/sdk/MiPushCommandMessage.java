// Stand-in for the Xiaomi push SDK's MiPushCommandMessage: only passed on by the receivers.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushCommandMessage implements Serializable {
}
