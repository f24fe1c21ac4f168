// Stand-in for the Hyphenate (EaseMob) push SDK's EMPushConfig: only passed to the push listener.
package com.hyphenate.push;

public class EMPushConfig {
}
