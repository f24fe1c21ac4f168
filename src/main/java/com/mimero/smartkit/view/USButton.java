/*
 * Turns a held touch into repeated clicks and records the latest touch phase for polling. A down
 * event starts a thread that loops while the shared pressed flag is set and periodically sends a
 * message to the Handler made in the constructor, which sets STATE_CLICKED and calls performClick.
 * Release clears pressed, ending that loop, and fires one last click with STATE_RELEASED;
 * takeState reads and resets the phase.
 */
package com.mimero.smartkit.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.welvilio.sdk.agent.engine.external.AsynchronousInstrumentation;

public class USButton extends ImageButton implements View.OnTouchListener{

    public int state;
    public static final int STATE_NONE = 0;
    public static final int STATE_PRESSED = 1;
    public static final int STATE_CLICKED = 2;
    public static final int STATE_RELEASED = 3;
    public boolean pressed;
    public Handler handler;

    public USButton(Context context) {
        super(context);
        pressed = false;
        // Handler() binds to the Looper of the constructing thread, so clicks run there rather
        // than on the repeat thread; msg.what is never checked, so any message sent here clicks.
        handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                AsynchronousInstrumentation.handlerMessageBegin(this, msg);
                state = STATE_CLICKED;
                performClick();
                super.handleMessage(msg);
                AsynchronousInstrumentation.handlerMessageEnd();
            }
        };
        state = STATE_NONE;
        setOnTouchListener(this);
    }

    public USButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        pressed = false;
        handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                AsynchronousInstrumentation.handlerMessageBegin(this, msg);
                state = STATE_CLICKED;
                performClick();
                super.handleMessage(msg);
                AsynchronousInstrumentation.handlerMessageEnd();
            }
        };
        state = STATE_NONE;
        setOnTouchListener(this);
    }

    public USButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pressed = false;
        handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                AsynchronousInstrumentation.handlerMessageBegin(this, msg);
                state = STATE_CLICKED;
                performClick();
                super.handleMessage(msg);
                AsynchronousInstrumentation.handlerMessageEnd();
            }
        };
        state = STATE_NONE;
        setOnTouchListener(this);
    }

    /**
     * A second call with no new touch event in between returns STATE_NONE.
     */
    public int takeState(){
        int tmpState = state;
        state = STATE_NONE;
        return tmpState;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                state = STATE_PRESSED;
                // while held, a click is repeated about every 100 ms
                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        int cnt = 0;
                        while (pressed){
                            cnt ++;
                            // The first message goes out on the ninth pass, after eight 10 ms
                            // sleeps (about 80 ms), then on every tenth pass.
                            if (cnt % 10 == 9){
                                Message message = new Message();
                                message.what = 0x1000;
                                AsynchronousInstrumentation.sendMessage(handler, message);
                            }
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        super.run();
                    }
                };
                AsynchronousInstrumentation.threadStart(thread);
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                state = STATE_RELEASED;
                // Release counts as a click too, so a tap shorter than about 80 ms yields exactly
                // one performClick.
                performClick();
                break;
            // Cancel and any other action end the repeat loop but leave state unchanged.
            default:
                pressed = false;
                break;
        }
        // Consuming every event keeps ImageButton's own tap handling from running, so clicks come
        // only from the performClick calls in this class.
        return  true;
    }
}
