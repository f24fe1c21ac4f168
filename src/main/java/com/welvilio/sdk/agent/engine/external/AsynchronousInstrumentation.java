/*
 * Runs the wrapped Thread.start and Handler.sendMessage calls unchanged and returns their results.
 * The begin and end hooks for message handling have empty bodies.
 */
package com.welvilio.sdk.agent.engine.external;

import android.os.Handler;
import android.os.Message;

/**
 * 插桩入口：线程启动与 Handler 消息，执行被包装的原始调用；消息处理的起止点不做额外工作。
 */
public class AsynchronousInstrumentation {

    public static void threadStart(Thread thread) {
        thread.start();
    }

    public static boolean sendMessage(Handler handler, Message message) {
        return handler.sendMessage(message);
    }

    public static void handlerMessageBegin(Handler handler, Message message) {
    }

    public static void handlerMessageEnd() {
    }
}
