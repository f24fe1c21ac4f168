// Stand-in for the Hyphenate (EaseMob) push SDK's EMPushType, the vendor push types called.
package com.hyphenate.push;

public enum EMPushType {
    HMSPUSH, MIPUSH, OPPOPUSH, VIVOPUSH
}
