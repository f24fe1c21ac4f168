/*
 * Shows the current time on an overlay once a second, alongside zoom, gain, live and count labels.
 * attachActivity inflates the layout, looks up the labels and starts a Timer. Each tick on the
 * timer thread sends a message to handler, whose handleMessage calls onTick and so updateTimeLabel
 * on the handler's own thread. release stops the timer and clears the views, context and
 * singleton, so the next getInstance makes a fresh object.
 */
package com.selvitro.kit;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilio.sdk.agent.engine.external.AsynchronousInstrumentation;
import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.mimero.smartkit.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TimeOverlay extends OverlayBase {
    /**
     * Tags the tick message so handleMessage can tell it from other messages.
     */
    private final int MSG_UPDATE_TIME = 0x186a1;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the overlay, so
     * label updates run there and not on the Timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AsynchronousInstrumentation.handlerMessageBegin(this, msg);
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE_TIME) {
                TimeOverlay.onTick(TimeOverlay.this);
            }
            AsynchronousInstrumentation.handlerMessageEnd();
        }
    };
    private TextView timeLabel;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private TextView gainLabel;
    private TextView zoomLabel;

    public static synchronized TimeOverlay getInstance() {
        if (instance == null) {
            instance = new TimeOverlay();
        }
        return instance;
    }

    // Posts a tick to the handler every second; restarts if already running.
    private void startTimer() {
        // A cancelled Timer or TimerTask cannot be scheduled again, so a running timer is stopped,
        // which nulls both, and the call repeats to build fresh ones. The first tick fires at
        // once.
        if (timer == null) {
            timer = new Timer();
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = MSG_UPDATE_TIME;
                        Handler h = TimeOverlay.getHandler(TimeOverlay.this);
                        if (h instanceof Handler) {
                            AsynchronousInstrumentation.sendMessage(h, msg);
                        } else {
                            h.sendMessage(msg);
                        }
                    }
                };
            }
            if (timer != null && timerTask != null) {
                timer.schedule(timerTask, 0, 1000);
            }
        } else {
            stopTimer();
            startTimer();
        }
    }

    private void updateTimeLabel() {
        // Formats local time in the default time zone, and timeLabel must already be set by
        // attachActivity.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        timeLabel.setText(df.format(now));
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    public void stopTimer() {
        if (timer != null) {
            // Nulling each after cancel lets startTimer build new ones.
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public void release() {
        stopTimer();
        super.release();
        // Clearing instance makes getInstance build a new overlay, and stopTimer runs first so no
        // further ticks are scheduled.
        instance = null;
        rootView = null;
        activity = null;
        listener = null;
        parentView = null;
        context = null;
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
        LayoutInflater inflater = this.activity.getLayoutInflater();
        View view;
        if (!(inflater instanceof LayoutInflater)) {
            view = inflater.inflate(R.layout.null_viewer, null);
        } else {
            view = XMLParseInstrumentation.inflate(inflater, R.layout.null_viewer, null);
        }
        rootView = view;
        // Stops any timer from an earlier attach before the label fields are reassigned.
        stopTimer();
        timeLabel = (TextView)rootView.findViewById(R.id.null_timelabel);
        zoomLabel = (TextView)rootView.findViewById(R.id.null_zoomlabel);
        gainLabel = (TextView)rootView.findViewById(R.id.null_gainlabel);
        liveLabel = (TextView)rootView.findViewById(R.id.null_live_label);
        countLabel = (TextView)rootView.findViewById(R.id.null_count_label);
        informationLayout = (LinearLayout)rootView.findViewById(R.id.null_information);
        patientLayout = (LinearLayout)rootView.findViewById(R.id.null_patient_view);
        startTimer();
        // At attach, zoom and gain show '--' after their label text and the count shows 0/0.
        zoomLabel.setText(activity.getString(R.string.smartvus_zoom) + "--");
        gainLabel.setText(activity.getString(R.string.smartvus_gain) + "--");
        String liveText = rootView.getResources().getString(R.string.freeze);
        liveLabel.setText(liveText);
        countLabel.setText("0/0");
    }

    /**
     * Raw images leave this overlay unchanged.
     */
    @Override
    public void onRawImage(RawImage image) {
    }

    public static TimeOverlay instance;

    public static void onTick(TimeOverlay overlay) {
        overlay.updateTimeLabel();
    }

    public static Handler getHandler(TimeOverlay overlay) {
        return overlay.handler;
    }
}
