/*
 * Displays live probe frames in a fragment and lets the user freeze, browse, select, measure and
 * pass images to a host callback. onCreateView picks a portrait or landscape layout and wires the
 * views in initViews. It then starts background threads that copy model files and register
 * ProbeEventListener with DeviceHub, all under the shared static lock. While streaming, each
 * onRawImage call appends a SampleRecord, keeping at most 100, and shows it through showImage,
 * which in back-fat mode places a default distance mark, runs region detection and may auto-freeze
 * through updateFreezeState. onLiveChanged switches the live state, and refreshControls recomputes
 * button states from live, probeConnected, images and selectedCount. onDestroyView sets destroyed
 * and releaseResources drops the image list and nulls hostActivity, after which listener callbacks
 * return early.
 */
package com.mimero.smartkit.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilio.sdk.agent.engine.external.ActivityInfo;
import com.welvilio.sdk.agent.engine.external.AsynchronousInstrumentation;
import com.welvilio.sdk.agent.engine.external.MethodInfo;
import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.selvitro.kit.AiSettings;
import com.selvitro.kit.AnnotationShape;
import com.selvitro.kit.BaseProbeListener;
import com.selvitro.kit.BitmapUtils;
import com.selvitro.kit.DistanceMeasure;
import com.selvitro.kit.EnhanceSession;
import com.selvitro.kit.EnhanceViewer;
import com.selvitro.kit.ExamConfig;
import com.selvitro.kit.ExamNameAdapter;
import com.selvitro.kit.GeneralViewer;
import com.selvitro.kit.ImagePipeline;
import com.selvitro.kit.ImageSaver;
import com.selvitro.kit.ImageSource;
import com.selvitro.kit.ImageViewer;
import com.selvitro.kit.ImagingSetting;
import com.selvitro.kit.MaskClassifier;
import com.selvitro.kit.MarkManager;
import com.selvitro.kit.ModelFileManager;
import com.selvitro.kit.OverlayBase;
import com.selvitro.kit.PreferenceStore;
import com.selvitro.kit.ProbeCallback;
import com.selvitro.kit.RawImage;
import com.selvitro.kit.RecorderCallback;
import com.selvitro.kit.RegionDetector;
import com.selvitro.kit.SampleRecord;
import com.selvitro.kit.ScanController;
import com.selvitro.kit.SdkInitializer;
import com.selvitro.kit.ThumbnailAdapter;
import com.selvitro.kit.VideoExporter;
import com.selvitro.kit.DeviceHub;
import com.mimero.smartkit.R;
import com.mimero.smartkit.open.SmartCallback;
import com.mimero.smartkit.open.SmartSetting;
import com.mimero.smartkit.view.measure.USMarkView;
import com.mimero.smartkit.view.usview.USImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * channelForSsid returns SF_CHANNEL for SSIDs starting with "SF" and SU_CHANNEL for "SU".
     * DEFAULT_CHANNEL is its fallback, and is also the value that channelFromName and
     * channelToIndex tie to picker entry "CHANNEL B".
     */
    public static final int SF_CHANNEL = 14;
    public static final int SU_CHANNEL = 12;
    public static final int DEFAULT_CHANNEL = 13;

    public final int requestCode = 111;
    public static int screenOrientation = SmartSetting.PORTRAIT;

    /**
     * Static so the static setPatientInfo can read resources through it. It is set first in
     * onCreateView and nulled in releaseResources, and both setup threads check it under lock
     * before touching the SDK.
     */
    private static Activity hostActivity;
    /**
     * Both selection paths, the select button and thumbnail checks, keep it between 0 and 3;
     * onLiveChanged resets it to 0 when streaming starts.
     */
    private int selectedCount; //多选情况下，被选中数目
    /**
     * Classifier scores of recent live frames in back-fat mode. showImage appends to it and clears
     * it on any frame without a usable fat position, and updateFreezeState reads it to decide
     * whether to freeze.
     */
    private List<Float> bfScores = new ArrayList<>();
    /**
     * Static, so the callback set through setCallback survives view recreation and is shared by
     * every instance; each use checks it for null first.
     */
    private static SmartCallback callback;

    public static int frameCounter;

    private static boolean noticeFlag;
    /**
     * When false, saveImage still captures the frame but returns before the permission check and
     * the file write.
     */
    private static boolean storageSaveEnabled = true;

    /**
     * showImage classifies a frame and feeds bfScores only while modeA equals modeB; both start at
     * 1.
     */
    public static int modeA = 1;
    public static int modeB = 1;

    private static final int MSG_PREVIEW = 10004;
    /**
     * Posted by HoldTimer after its countdown runs out; the handler then clears the keep-screen-on
     * flag.
     */
    private static final int MSG_TIMEOUT = 10005;
    private static final int MSG_RESERVED_A = 10006;
    private static final int MSG_RESERVED_B = 10007;

    /**
     * Posted every 500 ms by the live timer; the handler shows or hides freezeView according to
     * blinkState.
     */
    private static final int MSG_BLINK = 10015;

    /**
     * Request code for the storage permission prompt raised by saveImage and exportSequence;
     * onRequestPermissionsResult retries saveImage when it comes back granted.
     */
    private static final int REQUEST_STORAGE = 10015;

    /**
     * Pixel sizes of one dp, sp and mm, computed in onCreateView from display metrics. Popup sizes
     * and spacing multiply pxPerDp, e.g. a 300 dp popup on a density of 2.0 is 600 px wide.
     */
    public static float pxPerDp;
    public static float pxPerSp;
    public static float pxPerMm;
    /**
     * Key passed to ImageViewer.getInstance in initProbe to obtain imageProcessor.
     */
    public static String mainDscKey = "MAIN_DSC_KEY";

    /**
     * Assigned on the initProbe background thread, so it stays null until that thread has run;
     * showImage checks it for null, and releaseResources releases it.
     */
    public ImageViewer imageProcessor;
    public static String dscKey = "MAIN_DSC_KEY";

    /**
     * Number of collected bfScores needed before updateFreezeState freezes the stream;
     * onLiveChanged also uses it to decide whether one more detection pass is needed after a
     * freeze.
     */
    public static int freezeFrameCount = 10;

    /**
     * Bound to the looper of the thread that builds the fragment, so the blink and timeout
     * messages from TimerTask and HoldTimer threads touch views on that thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is bracketed by the instrumentation begin and end calls so the
            // handler's work is traced as one unit.
            AsynchronousInstrumentation.handlerMessageBegin(this, msg);
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMEOUT:
                    keepScreenOn(false);
                    break;
                // blinkState is flipped on the timer thread just before this message is sent, so
                // each message shows the newest state.
                case MSG_BLINK:
                    if (blinkState)
                        freezeView.setVisibility(View.VISIBLE);
                    else
                        freezeView.setVisibility(View.GONE);
                    break;
            }
            AsynchronousInstrumentation.handlerMessageEnd();
        }
    };

    /**
     * Static and shared by all instances. It guards the setup threads, the probe listener
     * callbacks, ProbeControl, releaseResources and setPatientInfo so teardown never interleaves
     * with event handling.
     */
    private static final Object lock = new Object();

    private View rootView;

    /**
     * The frame captured by captureViewImage for saved images and real-time callbacks, so whatever
     * is drawn inside it ends up in those bitmaps.
     */
    public FrameLayout screenFrame;
    public USImageView imageView;

    /**
     * Recorded on ACTION_DOWN and compared with the ACTION_UP position to detect swipes longer
     * than 100 px.
     */
    public float touchStartX, touchStartY;

    /**
     * Layout captured for each frame during video export; its size, rounded to multiples of 16,
     * sets the video size.
     */
    public LinearLayout captureLayout;

    public USMarkView markView;
    public TextView progressLabel;
    public ProgressBar progressBar;
    public ImageButton freezeButton;
    public ImageButton wifiButton;
    public ImageButton settingButton;
    public ImageButton rotateButton;
    public ImageButton enhanceButton;
    public ImageView probeImage;
    public ImageView selectImageView;

    private ImageButton quitButton;
    private Button saveButton;
    private ImageButton informationButton;
    private boolean informationVisible = true;
    private TextView informationText;
    private TextView dateLabel;
    private TextView freezeLabel;
    private Button reportButton;
    private ImageView statusImage;

    private TextView imageCountLabel;
    private LinearLayout measureButtonLayout;
    private USButton measureUpButton;
    private USButton measureDownButton;
    /**
     * Static overlay that shows a still snapshot while screenFrame or captureLayout is redrawn
     * with other images during save or export, hiding the switching from the user.
     */
    public static ImageView copyImageView;
    /**
     * True while the probe streams. onLiveChanged sets it, and onRawImage also sets it once more
     * than three records exist; many buttons ignore clicks while it is true.
     */
    private boolean live = false;

    /**
     * Drag state of the gain gesture: gainStartY is the Y of the last applied step and gain the
     * value being adjusted.
     */
    private float gainStartY;
    private int gain;
    private TextView gainLabel;
    private ImageView gainTipsImage;

    private Switch aiFreezeSwitch;
    private Switch aiBackfatSwitch;
    private Switch backfatLineSwitch;

    private PopupWindow wifiPopup;
    private PopupWindow examPopup;
    private PopupWindow advancedPopup;
    private PopupWindow tipPopup;
    private View contentView;
    private View examView;
    private View wifiSettingView;

    private View tipView;
    public TextView examLabel;
    public TextView wifiLabel;
    private Timer liveTimer;
    /**
     * Current countdown thread; replaced on each live start and cancelled on freeze.
     */
    public HoldTimer holdTimer;

    public LinearLayout settingsLayout;
    private LinearLayout focusLayout;
    private TextView focusLabel;
    private LinearLayout dynamicLayout;
    private TextView dynamicLevelLabel;
    private LinearLayout harmonicLayout;
    private TextView harmonicLabel;
    private LinearLayout enhanceLayout;
    private TextView enhanceLabel;

    /**
     * Toggled on the timer thread every 500 ms while live and read by the handler to blink
     * freezeView; stopLiveTimer resets it to false.
     */
    public boolean blinkState;
    private ImageView freezeView;
    private NumberPickerView channelPicker;
    private TextView channelLabel;
    private boolean flagPending = false;

    private ExamNameAdapter examAdapter;
    private List<String> examNames = new ArrayList<>();
    private int examIndex = 0;
    /**
     * Set true for the duration of exportSequence and back to false in onRecordingFinished.
     */
    private boolean busy;

    private EditText snInput;
    /**
     * Starts as the setting's channel when the channel popup opens, then is overwritten with a
     * picker position, so its meaning depends on the point in that code.
     */
    private int channel;
    private List<String> channelNames = new ArrayList<>();

    /**
     * Last classifier output; also passed to computeBfPosition as currentScore.
     */
    private float freezeScore;

    /**
     * Set in onDestroyView; every ProbeEventListener callback checks it under lock and returns
     * early so no view is touched after teardown.
     */
    private boolean destroyed = false;
    /**
     * Static so setPatientInfo can update it from outside; it lives in patientView, which the
     * export overlay attaches.
     */
    private static TextView patientIdLabel;

    public View patientView;

    public RecyclerView imageList;
    public ThumbnailAdapter thumbAdapter;

    /**
     * Static copy of the latest patient JSON, read by initViews so a recreated view shows the ID
     * set earlier.
     */
    private static String patientInfoJson;
    private ProbeEventListener probeListener; //探头事件监听器
    /**
     * Overlay picked for each export frame, EnhanceViewer for enhanced raw images and
     * GeneralViewer otherwise; onRecordingFinished resets the last one used.
     */
    private OverlayBase overlay;
    /**
     * Mirrors the probe connection state and drives the freeze button in refreshControls.
     */
    private boolean probeConnected = false;
    /**
     * Last positive fat position in view units. computeBfPosition moves the right mark by it,
     * reusing the previous value, initially 100, when BF_POSITION is not positive.
     */
    private float bfMarginY = 100.0F;
    private static boolean rotateEnabled;

    /**
     * Captured frames in arrival order, capped at 100, with currentIndex pointing at the one on
     * screen. It is passed to ThumbnailAdapter at construction, and each change here is followed
     * by an adapter notify call.
     */
    public ArrayList<SampleRecord> images = new ArrayList<>();
    public int currentIndex = 0;

    /**
     * Set only by showImage; the select button and computeBfPosition act on it, so it must be set
     * before either runs.
     */
    private SampleRecord currentImage = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ActivityInfo.startTraceFragment(this.getClass().getName());
        // Reset so listener callbacks work again when the view is recreated after an earlier
        // onDestroyView.
        destroyed = false;
        // Assigned before anything else because setFullScreen, initViews, keepScreenOn and both
        // setup threads read the static field.
        hostActivity = getActivity();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Computed before initViews, which uses pxPerDp for thumbnail spacing.
        pxPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        pxPerSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, displayMetrics);
        pxPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, displayMetrics);
        AnnotationShape.setAppContext(hostActivity);
        // Portrait gets a normal window and the portrait layout; any other orientation goes full
        // screen with the landscape layout.
        if (hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setFullScreen(false);
            rootView = XMLParseInstrumentation.inflate(inflater, R.layout.fragment_smart, container, false);
        } else {
            setFullScreen(true);
            rootView = XMLParseInstrumentation.inflate(inflater, R.layout.fragment_smart_landscape, container, false);
        }

        int appVersion = 1;

        // With appVersion 1, a stored value of 0, the default when the key is absent, triggers one
        // reset of the exam config and stores 1, so later launches skip the reset.
        int examVersion = PreferenceStore.getInstance(hostActivity).getInt("EXAM_VERSION", 0);
        if (examVersion < appVersion) {
            PreferenceStore.getInstance(hostActivity).putInt("EXAM_VERSION", appVersion);
            ExamConfig.getInstance(hostActivity).reset();
        }

        informationText = (TextView) rootView.findViewById(R.id.us_information);
        dateLabel = (TextView) rootView.findViewById(R.id.us_date_label);
        // Shows the creation time until showImage replaces it with the capture time of the frame
        // on screen.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String dateStr = formatter.format(curDate);
        dateLabel.setText(dateStr);

        // Turns the information JSON into one "key: value" line per key, in the order keys()
        // yields. For {"Name":"A","Age":"3"} this gives "Name: A\r\nAge: 3" once the trailing line
        // break is cut.
        String information = SmartSetting.getInformation();
        if (information != null) {
            try {
                JSONObject jsonObject = new JSONObject(information);
                Iterator<String> keys = jsonObject.keys();
                StringBuilder sb = new StringBuilder();
                while (keys.hasNext()) {
                    String key = keys.next();
                    sb.append(key + ": " + jsonObject.getString(key) + "\r\n");
                }
                // Cuts the last "\r\n"; the length check keeps an empty object, which leaves sb
                // empty, from failing in delete.
                if (sb.length() >= 2) {
                    sb.delete(sb.length() - 2, sb.length());
                }
                informationText.setText(sb.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Hands SmartSetting a ProbeControl so its goBack, export, disconnect and mode-change
        // commands reach this fragment.
        SmartSetting.setToSmartInterface(new ProbeControl());
        AiSettings.init(hostActivity);
        ImagingSetting.setEventLogger(new ExamConfig.EventLogger());
        ExamConfig.getInstance(hostActivity).setDefaultMode(3);


        // The screen may turn off at first; onLiveChanged keeps it on once streaming starts.
        keepScreenOn(false);
        // Must run before the block below, which writes to wifiLabel and freezeButton.
        initViews();

        // When getInstance(null) already returns a hub with a current setting, the probe is shown
        // as connected right away instead of waiting for onConnectionChanged.
        if (DeviceHub.getInstance(null) != null) {
            ImagingSetting setting = DeviceHub.getInstance(null).getCurrentResult();
            if (setting != null) {
                wifiLabel.setText(setting.rawLine);
                wifiLabel.setBackground(null);
                freezeButton.setAlpha(1.0f);
                freezeButton.setEnabled(true);
                probeConnected = true;
            }
        }

        // Created before initProbe because the probe thread registers this exact listener with
        // DeviceHub.
        probeListener = new ProbeEventListener();
        initProbe();

        // Background thread that copies the model files and creates the detector and classifier
        // singletons. It works under lock and does nothing if hostActivity was already nulled by
        // releaseResources before it ran.
        Thread preTask = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (lock) {

                    if (hostActivity != null) {

                        ModelFileManager.copySecondaryModel(getActivity());
                        ModelFileManager.copyPrimaryModel(getActivity());

                        try {
                            ModelFileManager.copyAssetToFiles(getActivity(), "bc_v2_3c.nn");
                            ModelFileManager.copyAssetToFiles(getActivity(), "bf_v1.nn");
                        } catch (IOException ex) {
                            // A failed asset copy is rethrown unchecked on this background thread,
                            // so it is not caught anywhere in this class.
                            throw new RuntimeException(ex);
                        }

                        // Creating the singletons here lets computeBfPosition and showImage fetch
                        // them later through getInstance(null); until the detector exists,
                        // computeBfPosition returns 0.
                        RegionDetector.getInstance(getActivity());
                        MaskClassifier.getInstance(getActivity());
                    }
                }

            }
        });
        AsynchronousInstrumentation.threadStart(preTask);

        // Sets the initial button states, using probeConnected as possibly set by the block above.
        refreshControls();

        View view = rootView;
        ActivityInfo.endTraceFragment(this.getClass().getName());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        releaseResources();
    }

    @Override
    public void onClick(View view) {
        MethodInfo.onClickEventEnter(view, this);
        int viewId = view.getId();

        if (viewId == R.id.us_fragment_quit) {
            if (callback != null)
                callback.onSmartQuit();
        }

        // Toggles selection of the image on screen; clicks are ignored while live or when nothing
        // is shown.
        if (viewId == R.id.us_image_select) {
            if (live) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
                return;
            }

            if (currentImage == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
                return;
            }

            if (currentImage.selected) {
                currentImage.selected = false;
                selectImageView.setBackgroundResource(R.drawable.shape_circle);
                selectedCount--;
            } else {
                selectImageView.setBackgroundResource(R.drawable.ic_baseline_check_circle_24);
                currentImage.selected = true;
                selectedCount++;
                // A fourth selection is undone: the count goes from 3 to 4, the image is
                // unselected again, a toast is shown and the count is set back to 3.
                if (selectedCount > 3) {
                    currentImage.selected = false;
                    Toast.makeText(hostActivity, getResources().getString(R.string.select_up_image), Toast.LENGTH_SHORT).show();
                    selectedCount = 3;
                    selectImageView.setBackgroundResource(R.drawable.shape_circle);
                }
            }

            // Redraws the thumbnail of the image on screen so its check mark follows the new
            // state.
            thumbAdapter.notifyItemChanged(currentIndex);
            if (selectedCount >= 1) {
                saveButton.setText(getResources().getString(R.string.sure) + "(" + selectedCount + ")");
            }

            refreshControls();

        } else if (viewId == R.id.button_freeze) {
            // Only asks the current task to toggle freeze; the UI changes happen in onLiveChanged,
            // not here.
            if (DeviceHub.getInstance(null) == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
                return;
            }
            ImageSource task = DeviceHub.getInstance(null).getTask();
            if (task != null) {
                task.toggleFreeze();
            }

        } else if (viewId == R.id.button_wifi) {
            // Tries the Wi-Fi Direct settings screen by explicit component and falls back to
            // general Wi-Fi settings when that activity cannot be started.
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$WifiP2pSettingsActivity"));
                startActivity(intent);
            } catch (Exception ex) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }

        } else if (viewId == R.id.us_rotate) {
            // Any orientation other than portrait switches to portrait and portrait switches to
            // landscape; onCreateView picks the layout from the resulting orientation.
            if (hostActivity.getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                hostActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                hostActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        } else if (viewId == R.id.us_image_save) {
            // Pregnancy mode renders each selected image into screenFrame and snapshots it, with
            // copyImageView covering the screen, then shows the original image again. Other modes
            // send one snapshot plus the distance of a crossed distance mark, or -1 when none.
            if (callback != null) {
                int mode = SmartSetting.getMode();
                if (mode == SmartSetting.MODE_PREGNANCY) {
                    SampleRecord temp = currentImage;
                    int index = 0;
                    copyImageView.setVisibility(View.VISIBLE);
                    Bitmap originalSnapshot = captureViewImage(screenFrame);
                    copyImageView.setImageBitmap(originalSnapshot);
                    // Sized from selectedCount while the loop fills one slot per selected record,
                    // so the count and the selected flags must agree.
                    final Bitmap[] images = new Bitmap[selectedCount];
                    for (SampleRecord image : this.images) {
                        if (image.selected) {
                            showImage(image);
                            images[index++] = captureViewImage(screenFrame);
                        }
                    }
                    callback.onSaveImage(images, -1);
                    showImage(temp);
                    copyImageView.setVisibility(View.GONE);
                } else {
                    Bitmap snapshot = captureViewImage(screenFrame);
                    float distance = -1;
                    MarkManager markers = markView.marks;
                    if(markers.hasCross)
                        distance = ((DistanceMeasure) markers.getRightMark()).getDistance();
                    final Bitmap[] snapshots = {snapshot};
                    callback.onSaveImage(snapshots, distance);
                }
            }
        } else if (viewId == R.id.button_information) {

            // Flips between showing and hiding the information text and the date, with a matching
            // button icon.
            informationVisible = !informationVisible;

            if (informationVisible) {
                informationButton.setBackgroundResource(R.drawable.icon_message);
                informationText.setVisibility(View.VISIBLE);
                dateLabel.setVisibility(View.VISIBLE);
            } else {
                informationButton.setBackgroundResource(R.drawable.icon_message_off);
                informationText.setVisibility(View.GONE);
                dateLabel.setVisibility(View.GONE);
            }

        } else if (viewId == R.id.enhance_fcous) {
            // The next four branches need a deep-mode task, which they cast to EnhanceSession.
            // Focus cycles 0 to 3, so 3 becomes 4 and wraps to 0.
            ImageSource imageSource = DeviceHub.getInstance(null).getTask();
            if (imageSource != null && imageSource.setting.isDeepMode()) {
                EnhanceSession session = (EnhanceSession) imageSource;
                int level = session.getFocusLevel() + 1;
                session.setFocusLevel(level <= 3 ? level : 0);
                focusLabel.setText("" + session.getFocusLevel());
            }

        } else if (viewId == R.id.enhance_dynamic) {
            ImageSource imageSource = DeviceHub.getInstance(null).getTask();
            if (imageSource != null && imageSource.setting.isDeepMode()) {
                EnhanceSession session = (EnhanceSession) imageSource;
                // Dynamic level steps by 10 and wraps past 110 to 40: 100 becomes 110 and is kept,
                // 110 becomes 120 and is replaced by 40.
                int level = session.getDynamicLevel() + 10;
                session.setDynamicLevel(level > 110 ? 40 : level);
                dynamicLevelLabel.setText("" + session.getDynamicLevel());
            }

        } else if (viewId == R.id.enhance_harmonic) {
            ImageSource imageSource = DeviceHub.getInstance(null).getTask();
            if (imageSource != null && imageSource.setting.isDeepMode()) {
                EnhanceSession session = (EnhanceSession) imageSource;
                // Harmonic toggles between on and off, and the label shows the new state.
                if (session.isHarmonicEnabled()) {
                    session.setHarmonicEnabled(false);
                    harmonicLabel.setText("OFF");
                } else {
                    session.setHarmonicEnabled(true);
                    harmonicLabel.setText("ON");
                }
            }

        } else if (viewId == R.id.enhance_enhance) {
            ImageSource imageSource = DeviceHub.getInstance(null).getTask();
            if (imageSource != null && imageSource.setting.isDeepMode()) {
                EnhanceSession session = (EnhanceSession) imageSource;
                // Enhance level cycles 0 to 4, so 4 becomes 5 and wraps to 0.
                int level = session.getEnhanceLevel() + 1;
                session.setEnhanceLevel(level <= 4 ? level : 0);
                enhanceLabel.setText("" + session.getEnhanceLevel());
            }

        } else if (viewId == R.id.wifilabel) {
            ImagingSetting setting = DeviceHub.getInstance(null).getCurrentResult();
            ImageSource task = DeviceHub.getInstance(null).getTask();

            if (setting == null || task == null) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
                return;
            }

            if (live) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
                return;
            }

            // The channel popup opens only while a probe setting and its task exist and the image
            // is frozen. It is rebuilt on every open.
            wifiSettingView = XMLParseInstrumentation.inflate(hostActivity, R.layout.setting_view, null);
            wifiPopup = new PopupWindow(wifiSettingView, (int) (pxPerDp * 300.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            wifiPopup.showAtLocation(view, Gravity.CENTER, 0, 0);

            // The popup's buttons route back into this onClick through their ids: setting_close,
            // setting_select and setting_advanced.
            final TextView closeButton = (TextView) wifiSettingView.findViewById(R.id.setting_close);

            closeButton.setOnClickListener(this);

            final ImageButton channelAdd = (ImageButton) wifiSettingView.findViewById(R.id.bais_add);
            final ImageButton channelSub = (ImageButton) wifiSettingView.findViewById(R.id.bais_lessen);

            channelAdd.setOnClickListener(this);
            channelSub.setOnClickListener(this);

            wifiSettingView.findViewById(R.id.setting_advanced).setOnClickListener(this);

            TextView selectButton = (TextView) wifiSettingView.findViewById(R.id.setting_select);
            selectButton.setOnClickListener(this);

            channelPicker = (NumberPickerView) wifiSettingView.findViewById(R.id.wifi_wheelview);
            // Starts from the setting's current channel and is converted to a picker position
            // below.
            this.channel = setting.channel;
            boolean isApjDual =  setting.isCompound();
            // Cleared so reopening the popup does not append a second copy of the names.
            channelNames.clear();

            ImagingSetting.ProbeInfo info = setting.getInfo();
            // For an NT-mode task whose probe info has wifiMode == 2, the list is A–D. The picker
            // position comes from channelToIndex, and position 0 (A) is left at the picker's
            // default.
            if (task.isNtMode() && info != null && info.wifiMode == 2) {
                channelNames.add(new String("CHANNEL A"));
                channelNames.add(new String("CHANNEL B"));
                channelNames.add(new String("CHANNEL C"));
                channelNames.add(new String("CHANNEL D"));
                String[] channelNameArray = channelNames.toArray(new String[channelNames.size()]);
                channelPicker.refreshDisplayedValues(channelNameArray);
                // Maps channels DEFAULT_CHANNEL, 1 and 6 to positions 1, 2 and 3, the B, C and D
                // entries; any other channel gives 0.
                this.channel = channelToIndex(this.channel);
                if (this.channel > 0) {
                    channelPicker.setValue(this.channel);
                    channelPicker.setSelectedIndex(this.channel);
                }
            } else {
                // The list order is: 5G 36 only in NT mode, then 5G 40..165 only for compound
                // settings, then 2.4G 1..13. Picker positions follow this order.
                if (task.isNtMode()) {
                    channelNames.add(new String("5G CHANNEL 36"));
                }

                if(isApjDual) {
                    channelNames.add(new String("5G CHANNEL 40"));
                    channelNames.add(new String("5G CHANNEL 44"));
                    channelNames.add(new String("5G CHANNEL 48"));
                    channelNames.add(new String("5G CHANNEL 149"));
                    channelNames.add(new String("5G CHANNEL 153"));
                    channelNames.add(new String("5G CHANNEL 157"));
                    channelNames.add(new String("5G CHANNEL 161"));
                    channelNames.add(new String("5G CHANNEL 165"));
                }

                // The 2.4G entries are always present, thirteen of them, after any 5G names.
                for (int i = 1; i <= 13; i++) {
                    channelNames.add(new String("2.4G CHANNEL " + i));
                }

                // For compound settings, the channel number becomes the 1-based position of the
                // first name ending in it as a whole number. For example, in a running list channel
                // 44 is at i = 2, so the position is 3 and the picker index is 2; channel 4 is
                // "2.4G CHANNEL 4", not "5G CHANNEL 44".
                if(isApjDual) {
                    for (int i = 0; i < channelNames.size(); i++) {
                        if (channelNames.get(i).endsWith(" " + channel)) {
                            channel = i + 1;
                            break;
                        }
                    }
                }

                String[] channelNameArray = channelNames.toArray(new String[channelNames.size()]);
                channelPicker.refreshDisplayedValues(channelNameArray);
                // Outside compound settings the channel value itself is used as the 1-based
                // position. With only the thirteen 2.4G names, channel 6 selects index 5, "2.4G
                // CHANNEL 6".
                if (channel > 0) {
                    channelPicker.setValue(channel - 1);
                    channelPicker.setSelectedIndex(channel - 1);
                }
            }

            // The AI switches are shown only in back-fat mode; their states are saved in
            // AiSettings and in PreferenceStore under ai_freeze, ai_backfat and backfat_line.
            LinearLayout aiSettingsLayout = (LinearLayout) wifiSettingView.findViewById(R.id.setting_ai_lay);
            if(SmartSetting.getMode() == SmartSetting.MODE_BACK_FAT) {

                aiSettingsLayout.setVisibility(View.VISIBLE);
                aiFreezeSwitch = (Switch) wifiSettingView.findViewById(R.id.sw_ai_freeze);

                aiBackfatSwitch = (Switch) wifiSettingView.findViewById(R.id.sw_ai_backfat);

                backfatLineSwitch = (Switch) wifiSettingView.findViewById(R.id.sw_show_backfat_line);
                backfatLineSwitch.setEnabled(true);
                backfatLineSwitch.setAlpha(1f);

                aiFreezeSwitch.setEnabled(true);
                aiFreezeSwitch.setAlpha(1f);
                aiBackfatSwitch.setEnabled(true);
                aiBackfatSwitch.setAlpha(1f);

                aiFreezeSwitch.setChecked(AiSettings.getAiFreeze());
                aiFreezeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        AiSettings.setAiFreeze(isChecked);
                        PreferenceStore.getInstance(null).putBoolean("ai_freeze", isChecked);
                        SensorsDataAutoTrackHelper.trackViewOnClick(button);
                    }
                });

                aiBackfatSwitch.setChecked(AiSettings.getAiBackfat());
                aiBackfatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        AiSettings.setAiBackfat(isChecked);
                        // Turning AI back-fat off disables and unchecks AI freeze; that setChecked
                        // fires the freeze listener, which stores false as well.
                        if(!isChecked) {
                            aiFreezeSwitch.setEnabled(false);
                            aiFreezeSwitch.setAlpha(0.5f);
                            aiFreezeSwitch.setChecked(false);
                        } else {
                            aiFreezeSwitch.setEnabled(true);
                            aiFreezeSwitch.setAlpha(1f);
                        }
                        PreferenceStore.getInstance(null).putBoolean("ai_backfat", isChecked);
                        SensorsDataAutoTrackHelper.trackViewOnClick(button);
                    }
                });

                backfatLineSwitch.setChecked(AiSettings.getBackfatLine());
                // Because the freeze listener is already attached, unchecking here when AI
                // back-fat is off also stores false for AI freeze.
                if(!AiSettings.getAiBackfat()) {
                    aiFreezeSwitch.setEnabled(false);
                    aiFreezeSwitch.setAlpha(0.5f);
                    aiFreezeSwitch.setChecked(false);
                } else {
                    aiFreezeSwitch.setEnabled(true);
                    aiFreezeSwitch.setAlpha(1f);
                }
                backfatLineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        AiSettings.setBackfatLine(isChecked);
                        PreferenceStore.getInstance(null).putBoolean("backfat_line", isChecked);
                        SensorsDataAutoTrackHelper.trackViewOnClick(button);
                    }
                });
            } else {
                aiSettingsLayout.setVisibility(View.GONE);
            }


        } else if (viewId == R.id.setting_close) {
            if (wifiPopup != null) {
                wifiPopup.dismiss();
                wifiPopup = null;
            }

        } else if (viewId == R.id.setting_select) {
            // The text after "CHANNEL " is parsed: "5G CHANNEL 149" gives 149, while in the A–D
            // list "CHANNEL C" gives "C", which channelFromName turns into 1.
            String channel = getSelectedChannel();
            ImagingSetting setting = DeviceHub.getInstance(null).getCurrentResult();
            if (setting == null || DeviceHub.getInstance(null).getTask() == null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
                return;
            }

            if (channel != null) {
                String tempChannel = channel.substring(channel.indexOf("CHANNEL ") + 8);
                ImageSource imageSource = DeviceHub.getInstance(null).getTask();

                ImagingSetting.ProbeInfo info = setting.getInfo();
                if (imageSource.isNtMode() && info != null && info.wifiMode == 2) {
                    int channelNum = channelFromName(tempChannel);
                    setChannel(channelNum);
                } else {
                    int channelNum = Integer.parseInt(tempChannel);
                    setChannel(channelNum);
                }
            }

            // The channel popup closes after a selection even if setChannel only showed a toast.
            if (wifiPopup != null && wifiPopup.isShowing()) {
                wifiPopup.dismiss();
                wifiPopup = null;
            }

        } else if (viewId == R.id.setting_advanced) {
            // The channel popup is closed first so the advanced dialog is not shown on top of it.
            if (wifiPopup != null) {
                wifiPopup.dismiss();
                wifiPopup = null;
            }
            showAdvancedSettings();

        } else if (viewId == R.id.tx_exam) {
            // Shows the exam list right below examLabel, 40 dp per exam, capped at 250 dp. At
            // density 2, five exams give 400 px, while eight give 640 px, which is cut to 500 px.
            examView = XMLParseInstrumentation.inflate(hostActivity, R.layout.examination_pop, null);

            int[] location = new int[2];
            examLabel.getLocationInWindow(location);
            int listHeight = (int) (pxPerDp * examNames.size() * 40.0F);
            float maxHeight = pxPerDp * 250.0F;
            if (listHeight > maxHeight) listHeight = (int) maxHeight;

            examPopup = new PopupWindow(examView, (int) (pxPerDp * 100.0F), listHeight, true);
            examPopup.showAtLocation(examLabel, Gravity.NO_GRAVITY, location[0],
                    location[1] + examLabel.getHeight());
            // Any touch on the popup content dismisses it; returning false still lets the list
            // receive the touch.
            examView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (examPopup != null && examPopup.isShowing()) {
                        examPopup.dismiss();
                        examPopup = null;
                    }
                    return false;
                }
            });

            final ListView listView = (ListView) examView.findViewById(R.id.examinations_lv);
            listView.setAdapter(examAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    MethodInfo.onItemClickEnter(adapterView, position, SmartFragment.class);
                    ImageSource imageSource = DeviceHub.getInstance(null).getTask();
                    ImagingSetting imagingSetting = DeviceHub.getInstance(null).getCurrentResult();
                    if (imageSource == null || imagingSetting == null) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                        SensorsDataAutoTrackHelper.trackListView(adapterView, view, position);
                        MethodInfo.onItemClickEnd();
                        return;
                    }
                    // The selection is stored per probe ID, its exam JSON is applied to the task,
                    // and the label comes from a string resource named exactly like the exam.
                    String selectedExam = examNames.get(position);
                    ExamConfig.getInstance(null).setSelectedExam(imagingSetting.getProbeId(), selectedExam);
                    imageSource.applyJson(ExamConfig.getInstance(null).getExamJson(imagingSetting.getProbeId(), selectedExam));

                    int resId = getResources().getIdentifier(selectedExam, "string",
                            hostActivity.getPackageName());
                    String label = getResources().getString(resId);
                    examLabel.setText(label);
                    if (examPopup != null && examPopup.isShowing()) {
                        examPopup.dismiss();
                        examPopup = null;
                    }
                    SensorsDataAutoTrackHelper.trackListView(adapterView, view, position);
                    MethodInfo.onItemClickEnd();
                }
            });

        } else if (viewId == R.id.measure_btn_up) {
            markView.nudgeMarkUp();

        } else if (viewId == R.id.measure_btn_down) {
            markView.nudgeMarkDown();
        } else if (viewId == R.id.ai_catch_report) {

            //激活子线程
            Thread childThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Copies the list so the export works on a fixed snapshot while images keeps
                    // changing on the UI thread.
                    ArrayList<SampleRecord> list = new ArrayList<>(images);
                    File file = ModelFileManager.exportRawData(getActivity(), list);
                    if((file != null) && (callback != null)) {
                        callback.onDataReport(file.getPath());
                    }
                }
            });
            AsynchronousInstrumentation.threadStart(childThread);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
        MethodInfo.onClickEventEnd();
    }

    /**
     * false clears the full-screen and no-limits window flags; true sets full screen only.
     */
    private void setFullScreen(boolean fullScreen) {
        if (!fullScreen) {
            WindowManager.LayoutParams attr = hostActivity.getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hostActivity.getWindow().setAttributes(attr);
            hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            hostActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Decides from bfScores whether to freeze the stream and returns true when it did. With false,
     * every score must be at least 0.80; with freezeFrameCount 10, ten scores of 0.85 freeze the
     * stream, nine keep collecting and a single 0.7 clears the list. With true, more than one
     * score, a spread under 1 and at least freezeFrameCount scores freeze it. showImage only calls
     * it with false.
     */
    private boolean updateFreezeState(boolean freezeFlag) {
        if (!freezeFlag) {
            float threshold = 0.80f;
            boolean flag = true;
            for (int i = 0; i < bfScores.size(); i++) {
                if (bfScores.get(i) < threshold) {
                    flag = false;
                    break;
                }
            }

            if (flag) {
                if (bfScores.size() >= freezeFrameCount) {
                    ImageSource task = DeviceHub.getInstance(null).getTask();
                    if (task.isLive()) {
                        task.toggleFreeze();
                    }
                    // Dropping the oldest score slides the window, so one more qualifying frame
                    // restores the full count.
                    bfScores.remove(0);
                    return true;
                }
            } else {
                bfScores.clear();
            }
        } else {
            if (bfScores.size() > 1) {
                float scoreMax = bfScores.get(0);
                float scoreMin = bfScores.get(0);

                for (int i = 1; i < bfScores.size(); i++) {
                    float score = bfScores.get(i);
                    if (score < scoreMin) scoreMin = score;
                    if (score > scoreMax) scoreMax = score;
                }

                if ((scoreMax - scoreMin) < 1) {
                    if (bfScores.size() >= freezeFrameCount) {
                        ImageSource task = DeviceHub.getInstance(null).getTask();
                        if (task.isLive()) {
                            task.toggleFreeze();
                        }
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Starts the probe SDK on a background thread under lock. It initializes the SDK, creates
     * DeviceHub with the application context, registers probeListener, sets the supported models,
     * starts Wi-Fi watching and fetches the ImageViewer used as imageProcessor. Nothing happens if
     * hostActivity is already null.
     */
    private void initProbe() {
        //采用子线程来激活探头引擎
        Thread childThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (lock) {
                    if (hostActivity != null) {
                        SdkInitializer.init(hostActivity);
                        DeviceHub.getInstance(hostActivity.getApplicationContext());
                        DeviceHub.getInstance(null).addHandler(probeListener);
                        //设置supported probe list
                        String[] models = new String[2];
                        models[0] = "EX-32";
                        Calendar apjLaunchDate = Calendar.getInstance();

                        apjLaunchDate.set(2023, 6, 1, 0, 0, 0);
                        Calendar todayDate = Calendar.getInstance();
                        todayDate.setTime(new Date());
                        if(todayDate.after(apjLaunchDate)) {
                            models[1] = "SS-1SA";
                        }

                        String[] excluded = {""};
                        DeviceHub.getInstance(null).setModelsAndExcludes(models, excluded);
                        //启动无线监测，等待探头接入设备使用
                        DeviceHub.getInstance(null).setWifiWatching(true);
                        // imageProcessor is only available after this line; showImage and
                        // onRawImage depend on it.
                        imageProcessor = ImageViewer.getInstance(mainDscKey);
                    }
                }

            }
        });
        AsynchronousInstrumentation.threadStart(childThread);
    }

    /**
     * Looks up and wires every view in rootView, sets up swipe, gain and thumbnail handling,
     * inflates the patient overlay and applies mode-specific visibility. It needs rootView,
     * hostActivity and pxPerDp to be set first.
     */
    private void initViews() {
        quitButton = (ImageButton) rootView.findViewById(R.id.us_fragment_quit);
        quitButton.setOnClickListener(this);

        //超声图像显示界面
        screenFrame = (FrameLayout) rootView.findViewById(R.id.screen_image);

        imageView = (USImageView) rootView.findViewById(R.id.us_image_view);
        imageView.setClickable(true);
        copyImageView = (ImageView) rootView.findViewById(R.id.copy_view);
        captureLayout = (LinearLayout) rootView.findViewById(R.id.capture_layout);
        progressLabel = (TextView) rootView.findViewById(R.id.progress_label);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        examLabel = (TextView) rootView.findViewById(R.id.tx_exam);
        examLabel.setOnClickListener(this);

        freezeLabel = (TextView) rootView.findViewById(R.id.us_freeze_label);
        imageCountLabel = (TextView) rootView.findViewById(R.id.us_image_count);
        freezeView = (ImageView) rootView.findViewById(R.id.us_freeze_view);

        //处理超声流图像触屏事件
        imageView.setOnTouchListener(new View.OnTouchListener() {
            // Swipes on the image: a horizontal move over 100 px goes to the next record when
            // rightward and to the previous one when leftward. In portrait, a vertical move over
            // 100 px hides the thumbnails when downward and shows them when upward unless live.
            // Returning false keeps normal click handling.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        touchStartX = motionEvent.getX();
                        touchStartY = motionEvent.getY();

                        break;
                    case MotionEvent.ACTION_UP:

                        float endX = motionEvent.getX();
                        float endY = motionEvent.getY();

                        float disX = endX - touchStartX;
                        float disY = endY - touchStartY;

                        if(Math.abs(disX) > Math.abs(disY)) {
                            if(disX > 100) {
                                if(currentIndex < (images.size() - 1)) {
                                    currentIndex++;
                                    SampleRecord image = images.get(currentIndex);
                                    showImage(image);
                                    imageList.scrollToPosition(currentIndex);
                                    //Item 选中状态切换
                                    thumbAdapter.selectItem(currentIndex);
                                }
                            } else if(disX < -100) {
                                if(currentIndex > 0) {
                                    currentIndex--;
                                    SampleRecord image = images.get(currentIndex);
                                    showImage(image);
                                    imageList.scrollToPosition(currentIndex);
                                    thumbAdapter.selectItem(currentIndex);
                                }
                            }
                        } else {
                            if(hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                if(disY > 100) {
                                    imageList.setVisibility(View.INVISIBLE);
                                } else if(disY < -100) {
                                    if(!live) {
                                        imageList.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                        break;
                }

                return false;
            }
        });

        markView = (USMarkView) rootView.findViewById(R.id.mark_view);

        freezeButton = (ImageButton) rootView.findViewById(R.id.button_freeze);
        freezeButton.setOnClickListener(this);

        saveButton = (Button) rootView.findViewById(R.id.us_image_save);
        saveButton.setOnClickListener(this);

        informationButton = (ImageButton) rootView.findViewById(R.id.button_information);
        informationButton.setOnClickListener(this);

        wifiButton = (ImageButton) rootView.findViewById(R.id.button_wifi);
        wifiButton.setOnClickListener(this);

        wifiLabel = (TextView) rootView.findViewById(R.id.wifilabel);
        wifiLabel.setOnClickListener(this);

        rotateButton = (ImageButton) rootView.findViewById(R.id.us_rotate);
        rotateButton.setOnClickListener(this);

        selectImageView = (ImageView) rootView.findViewById(R.id.us_image_select);
        selectImageView.setOnClickListener(this);

        //多图显示
        imageList = (RecyclerView)rootView.findViewById(R.id.us_image_list_view);
        LinearLayoutManager manager = new LinearLayoutManager(hostActivity);
        // Thumbnails scroll horizontally below the image in portrait and vertically beside it in
        // landscape.
        if(hostActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        } else {
            manager.setOrientation(LinearLayoutManager.VERTICAL);
        }

        imageList.setLayoutManager(manager);
        // Puts a 6 dp gap to the right of each thumbnail, e.g. 18 px at density 3.
        int spacing = (int)(pxPerDp * 6.0F);
        imageList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.right = spacing;
            }
        });

        thumbAdapter = new ThumbnailAdapter(images);
        thumbAdapter.setListener(new ThumbnailListener());
        imageList.setAdapter(thumbAdapter);

        measureButtonLayout = (LinearLayout) rootView.findViewById(R.id.measure_btn_ly);

        measureUpButton = (USButton) rootView.findViewById(R.id.measure_btn_up);
        measureUpButton.setOnClickListener(this);
        measureDownButton = (USButton) rootView.findViewById(R.id.measure_btn_down);
        measureDownButton.setOnClickListener(this);

        reportButton = (Button) rootView.findViewById(R.id.ai_catch_report);
        reportButton.setOnClickListener(this);

        gainTipsImage = (ImageView) rootView.findViewById(R.id.gain_tips_image);
        gainTipsImage.setClickable(true);
        // Vertical drags change the gain in steps of 5 for each 40 px, with down lowering and up
        // raising it, clamped to 30..105. Starting at 100, one 45 px upward step gives 105 and the
        // next stays at 105. The label clears one second after release.
        gainTipsImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        gainStartY = motionEvent.getY();
                        gain = SmartSetting.getGian();
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gainLabel.setText("");
                            }
                        }, 1000);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(motionEvent.getY() - gainStartY) > 40) {
                            if (motionEvent.getY() > gainStartY) {
                                gain -= 5;
                            } else {
                                gain += 5;
                            }

                            if (gain > 105) {
                                gain = 105;
                            } else if (gain < 30) {
                                gain = 30;
                            }

                            SmartSetting.setGain(gain);
                            // Resetting the start point means each further step needs another 40
                            // px of movement.
                            gainStartY = motionEvent.getY();
                            gainLabel.setText("" + gain);
                        }
                        break;
                }
                return false;
            }
        });
        gainLabel = (TextView) rootView.findViewById(R.id.gain_label);

        //患者信息
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent; exportSequence attaches it through OverlayBase.attach for
        // enhanced frames.
        patientView = XMLParseInstrumentation.inflate(inflater, R.layout.patient_view, null);
        patientIdLabel = (TextView)patientView.findViewById(R.id.patient_id_label);

        // Shows the ID from any patient JSON set earlier through setPatientInfo.
        if(patientInfoJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(patientInfoJson);
                if(!jsonObject.isNull("ID")) {
                    patientIdLabel.setText(getResources().getString(R.string.id) + jsonObject.getString("ID"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Recreates the list when releaseResources has left it null.
        if (images == null) {
            images = new ArrayList<>();
        }

        // Created once per instance and reused by every exam popup; examNames is filled on
        // connection.
        if (examAdapter == null) {
            examAdapter = new ExamNameAdapter(hostActivity, examNames);
        }

        if(SmartSetting.getMode() == SmartSetting.MODE_BACK_FAT) {
            selectImageView.setVisibility(View.GONE);

        } else {
            selectImageView.setVisibility(View.VISIBLE);
            reportButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int viewId = seekBar.getId();
        if (viewId == R.id.enhance_seekbar1) {
            ImageSource source = DeviceHub.getInstance(null).getTask();
            if (source != null && source.setting.isDeepMode()) {
                ((EnhanceSession) source).setEnhanceValue(progress, 0);
            }
        } else if (viewId == R.id.enhance_seekbar2) {
            ImageSource source = DeviceHub.getInstance(null).getTask();
            if (source != null && source.setting.isDeepMode()) {
                ((EnhanceSession) source).setEnhanceValue(progress, 1);
            }
        } else if (viewId == R.id.enhance_seekbar3) {
            ImageSource source = DeviceHub.getInstance(null).getTask();
            if (source != null && source.setting.isDeepMode()) {
                ((EnhanceSession) source).setEnhanceValue(progress, 2);
            }
        } else if (viewId == R.id.enhance_seekbar4) {
            ImageSource source = DeviceHub.getInstance(null).getTask();
            if (source != null && source.setting.isDeepMode()) {
                ((EnhanceSession) source).setEnhanceValue(progress, 3);
            }
        } else if (viewId == R.id.enhance_seekbar5) {
            ImageSource source = DeviceHub.getInstance(null).getTask();
            if (source != null && source.setting.isDeepMode()) {
                ((EnhanceSession) source).setEnhanceValue(progress, 4);
            }
        } else if (viewId == R.id.enhance_seekbar6) {
            ImageSource source = DeviceHub.getInstance(null).getTask();
            if (source != null && source.setting.isDeepMode()) {
                ((EnhanceSession) source).setEnhanceValue(progress, 5);
            }
        } else if (viewId == R.id.enhance_seekbar7) {
            ImageSource source = DeviceHub.getInstance(null).getTask();
            if (source != null && source.setting.isDeepMode()) {
                ((EnhanceSession) source).setEnhanceValue(progress, 6);
            }
        } else if (viewId == R.id.enhance_seekbar8) {
            ImageSource source = DeviceHub.getInstance(null).getTask();
            if (source != null && source.setting.isDeepMode()) {
                ((EnhanceSession) source).setEnhanceValue(progress, 7);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_STORAGE:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    saveImage();
                break;
        }
    }

    /**
     * Captures screenFrame and, when storage saving is on, writes it as a timestamped JPEG through
     * ImageSaver and shows a toast. On Android 9 and below it first needs write permission and
     * otherwise requests it and returns.
     */
    private void saveImage() {

        Bitmap snapshot = captureViewImage(screenFrame);

        if(callback != null) {
            MarkManager markers = markView.marks;

            if ((markers != null) && (markers.hasCross)) {
                ((DistanceMeasure) markers.getRightMark()).getDistance();
            }
        }

        if (!storageSaveEnabled) return;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ActivityCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(hostActivity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE);
            return;
        }

        // The name is the current epoch milliseconds, e.g. "1700000000000.jpg".
        String fileName = System.currentTimeMillis() + ".jpg";

        ImageSaver.save(hostActivity, snapshot, fileName);
        Toast toast = Toast.makeText(hostActivity, getString(R.string.image_complete), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Opens the Wi-Fi mode dialog, only for an NT-mode task with a current setting while frozen.
     * The user must type the setting's display name, in any letter case, before the mode choice
     * appears.
     */
    private void showAdvancedSettings() {
        final ImagingSetting setting = DeviceHub.getInstance(null).getCurrentResult();
        ImageSource task = DeviceHub.getInstance(null).getTask();

        if (setting == null || task == null) return;

        if (!task.isNtMode()) return;

        if (live) return;

        ImagingSetting.ProbeInfo info = setting.getInfo();

        View contentView = XMLParseInstrumentation.inflate(hostActivity, R.layout.advanced_settings_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setView(contentView);
        final AlertDialog dialog = builder.create();
        // Not cancelable, so only the close and cancel buttons or a mode change dismiss it.
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setLayout((int) (pxPerDp * 300.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView close = (TextView) contentView.findViewById(R.id.advanced_setting_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MethodInfo.onClickEventEnter(view, SmartFragment.class);
                dialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
            }
        });

        final LinearLayout inputLayout = (LinearLayout) contentView.findViewById(R.id.input_ly);
        final LinearLayout wifiModeLayout = (LinearLayout) contentView.findViewById(R.id.wifi_mode_ly);

        snInput = (EditText) contentView.findViewById(R.id.advanced_setting_input);

        TextView sure = (TextView) contentView.findViewById(R.id.advanced_setting_sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MethodInfo.onClickEventEnter(view, SmartFragment.class);
                String word = snInput.getText().toString().toLowerCase();
                if (setting.displayName.toLowerCase().equals(word)) {
                    inputLayout.setVisibility(View.GONE);
                    wifiModeLayout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(hostActivity, getResources().getString(R.string.sn_error), Toast.LENGTH_SHORT).show();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
            }
        });

        TextView cancel = (TextView) contentView.findViewById(R.id.advanced_setting_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MethodInfo.onClickEventEnter(view, SmartFragment.class);
                dialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
            }
        });

        RadioGroup group = (RadioGroup) contentView.findViewById(R.id.wifi_group);

        RadioButton wifiButton = (RadioButton) contentView.findViewById(R.id.radio_wifi);
        RadioButton p2pButton = (RadioButton) contentView.findViewById(R.id.radio_p2p);

        // The radio button is pre-checked before the group listener is attached, so this initial
        // selection never calls setWifiMode or opens the tips dialog. Only a later user change does.
        if (info != null) {
            if (info.wifiMode == 1) {
                wifiButton.setChecked(true);
            } else {
                p2pButton.setChecked(true);
            }
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The task is cast to ScanController to change the mode; after a change a tips
                // dialog explains how to reconnect.
                ScanController scan = (ScanController) DeviceHub.getInstance(null).getTask();
                if (scan == null) {
                    SensorsDataAutoTrackHelper.trackRadioGroup(radioGroup, checkedId);
                    return;
                }
                if (checkedId == R.id.radio_wifi) {
                    // Angle 1 is Wi-Fi mode and angle 2 is P2P mode, matching how info.wifiMode
                    // preselects the buttons above.
                    scan.setWifiMode(1);
                    showWifiTips(1);
                } else if (checkedId == R.id.radio_p2p) {
                    scan.setWifiMode(2);
                    showWifiTips(2);
                }
                dialog.dismiss();
                SensorsDataAutoTrackHelper.trackRadioGroup(radioGroup, checkedId);
            }
        });
    }

    /**
     * Shows a non-cancelable tip for the chosen mode: 1 is the Wi-Fi settings text and 2 the Wi-Fi
     * P2P text.
     */
    private void showWifiTips(int index) {
        View view = XMLParseInstrumentation.inflate(hostActivity, R.layout.set_wifi_mode_tips, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setLayout((int) (pxPerDp * 300.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView text = (TextView) view.findViewById(R.id.set_wifi_mode_tips_tv);
        if (index == 1) {
            text.setText(getResources().getString(R.string.to_setting_connect_probe));
        } else if (index == 2) {
            text.setText(getResources().getString(R.string.to_wifi_p2p_connect_probe));
        }

        TextView understood = (TextView) view.findViewById(R.id.set_wifi_mode_understood);
        understood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MethodInfo.onClickEventEnter(view, SmartFragment.class);
                dialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
            }
        });
    }

    /**
     * Restarts the blink timer: every 500 ms, starting at once, blinkState flips and a blink
     * message is sent, so freezeView is on for half a second and off for half a second.
     */
    private void startLiveTimer() {

        if (liveTimer != null) {
            liveTimer.cancel();
            liveTimer = null;
        }

        liveTimer = new Timer();
        liveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skips toggling while the fragment is not visible.
                if (isVisible()) {
                    blinkState = !blinkState;
                    Message message = handler.obtainMessage();
                    message.what = MSG_BLINK;
                    AsynchronousInstrumentation.sendMessage(handler, message);
                }
            }
        }, 0, 500);
        freezeLabel.setText(getResources().getString(R.string.live));
    }

    /**
     * Stops blinking and leaves freezeView hidden with the label showing the frozen state.
     */
    private void stopLiveTimer() {
        blinkState = false;
        freezeView.setVisibility(View.GONE);

        if (liveTimer != null) {
            liveTimer.cancel();
            liveTimer = null;
        }
        freezeLabel.setText(getResources().getString(R.string.freeze));
    }

    /**
     * true replaces any running countdown with a new HoldTimer; false cancels it. A cancelled
     * thread exits within about a second, once its sleep ends.
     */
    public void setHoldCountdown(boolean active) {
        if (active) {
            if (holdTimer != null) {
                holdTimer.cancel();
            }

            holdTimer = new HoldTimer();
            AsynchronousInstrumentation.threadStart(holdTimer);
        } else {
            if (holdTimer != null) {
                holdTimer.cancel();
                holdTimer = null;
            }
        }
    }

    /**
     * Exports all records as a video, needing storage permission on Android 9 and below and at
     * least ten records. The screen is covered with a snapshot while each frame is drawn into
     * captureLayout, captured and scaled to the video size.
     */
    public void exportSequence() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ActivityCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(hostActivity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE);
            return;
        }

        if (images.size() < 10) {
            return;
        }

        progressLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        Bitmap screenshot = captureViewImage(captureLayout);
        copyImageView.setImageBitmap(screenshot);
        copyImageView.setVisibility(View.VISIBLE);
        busy = true;
        refreshControls();

        VideoExporter videoExporter = VideoExporter.getInstance();
        videoExporter.setCallback(new RecorderCallback() {
            @Override
            public Bitmap frameAt(int index, int width, int height) {

                // Each frame reuses the overlay for its raw image type, updates the progress
                // shown, e.g. index 24 of 50 gives 25 and "50%", and scales the capture to the
                // requested size.
                RawImage raw = images.get(index).rawImage;
                int total = index + 1;

                if (raw.isEnhanced()) {
                    overlay = EnhanceViewer.getInstance();
                    OverlayBase.attach(captureLayout, overlay, patientView);
                    EnhanceViewer.getInstance().setHandler(handler);

                } else {
                    overlay = GeneralViewer.getInstance();
                    OverlayBase.attach(captureLayout, overlay, patientIdLabel);
                    GeneralViewer.getInstance().setHandler(handler);
                }

                overlay.showFrame(raw);
                overlay.setProgress(total, images.size());
                overlay.setStatus(1);

                //直接截图
                Bitmap current = captureViewImage(captureLayout);
                Matrix matrix = new Matrix();
                matrix.setScale((float) width / current.getWidth(), (float) height / current.getHeight());

                Bitmap snapshot = Bitmap.createBitmap(current, 0, 0, current.getWidth(), current.getHeight(), matrix, false);
                progressLabel.setText(total * 100 / images.size() + "%");

                return snapshot;
            }

            @Override
            public void onRecordingFinished(String result) {
                progressLabel.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                copyImageView.setVisibility(View.INVISIBLE);
                // Leaves the overlay showing the position of the image on screen again, e.g.
                // "5/50".
                overlay.setStatus(0);
                overlay.setProgress(currentIndex + 1, images.size());
                busy = false;
                refreshControls();
            }
        });

        // Rounds each side to the nearest multiple of 16: 1080 becomes 1088 and 1070 becomes 1072.
        int width = (captureLayout.getWidth() + 8) / 16 * 16;
        int height = (captureLayout.getHeight() + 8) / 16 * 16;
        int frameCount = images.size();
        int rate = computeFrameRate();
        videoExporter.exportVideo(hostActivity, frameCount, width, height, rate);
    }

    /**
     * Recomputes button states from probeConnected, live, images, mode and selectedCount. While
     * frozen, the save and information buttons are shown one at a time. Back-fat mode enables save
     * when any image exists; the other modes need at least one selection.
     */
    public void refreshControls() {
        if (probeConnected) {
            freezeButton.setAlpha(1.0f);
            freezeButton.setEnabled(true);
        } else {
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
        }

        if (live) {
            rotateButton.setAlpha(0.5f);
            rotateButton.setEnabled(false);
            saveButton.setVisibility(View.GONE);
            informationButton.setVisibility(View.VISIBLE);
            imageList.setVisibility(View.INVISIBLE);
            gainTipsImage.setVisibility(View.VISIBLE);

        } else {
            rotateButton.setAlpha(1.0f);
            rotateButton.setEnabled(true);
            gainTipsImage.setVisibility(View.GONE);

            if(SmartSetting.getMode() == SmartSetting.MODE_PREGNANCY) {
                if(images.size() > 0) {
                    selectImageView.setVisibility(View.VISIBLE);
                } else {
                    selectImageView.setVisibility(View.GONE);
                }
            } else {
                selectImageView.setVisibility(View.GONE);
            }

            if(images.size() > 0) {
                saveButton.setVisibility(View.VISIBLE);
                informationButton.setVisibility(View.GONE);
            } else {
                informationButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
            }

            imageList.setVisibility(View.VISIBLE);

            if(SmartSetting.getMode() == SmartSetting.MODE_BACK_FAT) {
                if (images.size() > 0) {
                    saveButton.setAlpha(1.0f);
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setAlpha(0.5f);
                    saveButton.setEnabled(false);
                }
            } else {
                if (selectedCount > 0) {
                    saveButton.setAlpha(1.0f);
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setAlpha(0.5f);
                    saveButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Under lock, it releases the processor, freezes a live task, unregisters the listener, drops
     * the image list, stops blinking, clears the marks and nulls markView and hostActivity. Code
     * that reads these fields must not run afterwards.
     */
    private void releaseResources() {

        synchronized (lock) {
            imageProcessor.release();
            if (DeviceHub.getInstance(null) != null) {
                ImageSource task = DeviceHub.getInstance(null).getTask();
                if (task != null && task.isLive()) {
                    // Freezes a still-live task so streaming stops when the view goes away.
                    task.toggleFreeze();
                }
                DeviceHub.getInstance(null).removeHandler(probeListener);
            }

            //释放图像列表占用的内存
            images.clear();
            currentIndex = 0;
            images = null;
            probeConnected = false;
            live = false;
            stopLiveTimer();
            markView.clearMarks();
            markView = null;
            hostActivity = null;
        }
    }

    /**
     * 设置是否保持屏幕常亮
     *
     * @param keepOn 是否保持常亮
     */
    public void keepScreenOn(boolean keepOn) {
        Activity activity = hostActivity;
        // Does nothing once releaseResources has nulled hostActivity.
        if (activity != null) {
            if (keepOn) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private void onOrientationChanged(int OrientationIndex) {
    }

    /**
     * Command handler registered with SmartSetting in onCreateView. disconnect releases and shuts
     * down the hub under lock; onModeChanged resets the screen only once imageView has a size.
     */
    public class ProbeControl implements ProbeCallback {

        @Override
        public void goBack() {
            hostActivity.onBackPressed();
        }

        @Override
        public void exportFromProbe() {
            exportSequence();
        }

        @Override
        public void disconnect() {
            synchronized (lock) {
                if(DeviceHub.getInstance(null) != null) {
                    DeviceHub.getInstance(null).release(); //释放探头
                    DeviceHub.getInstance(null).shutdown();
                }
            }
        }

        @Override
        public void onModeChanged(int smartMode) {
            synchronized (lock) {
                // Acts only after layout, when imageView has a positive size. It sets the mode's
                // visibility, drops all records and thumbnails, shows "0/0" and clears the
                // displayed image and AI data.
                if((imageView != null) && (imageView.getWidth() > 0) && (imageView.getHeight() > 0)) {
                    if (selectImageView != null) {
                        if (smartMode == SmartSetting.MODE_BACK_FAT) {
                            selectImageView.setVisibility(View.GONE);
                            if(markView != null)
                                markView.setVisibility(View.VISIBLE);
                        } else {
                            selectImageView.setVisibility(View.VISIBLE);
                            reportButton.setVisibility(View.GONE);
                            if (markView != null)
                                markView.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (images != null) {
                        images.clear();
                        if (thumbAdapter != null)
                            thumbAdapter.clearItems();
                    }

                    if (imageCountLabel != null)
                        imageCountLabel.setText("0/0");

                    imageView.setRawImage(null, null, false, false);
                    imageView.setAiData(null, null, -1.0F, 0); //更新图像BF特征信息
                }
            }
        }
    }

    /**
     * Receives probe events from DeviceHub after initProbe registers it; each handler works under
     * lock and returns when destroyed is set.
     */
    public class ProbeEventListener extends BaseProbeListener {

        @Override
        public void onProbeChanged(ImagingSetting setting) {
            super.onProbeChanged(setting);
        }

        @Override
        public void onConnectionChanged(boolean isConnected) {
            super.onConnectionChanged(isConnected);
            synchronized (lock) {
                if (destroyed) return;

                probeConnected = isConnected;

                if (isConnected) {
                    ImagingSetting setting = DeviceHub.getInstance(null).getCurrentResult();
                    ImageSource task = DeviceHub.getInstance(null).getTask();
                    if (setting != null) {
                        wifiLabel.setText(setting.rawLine);
                        wifiLabel.setBackground(null);
                    }
                    String selectedExam = setting != null ? ExamConfig.getInstance(null).getSelectedExam(setting.getProbeId()) : null;
                    List<String> exams = setting != null ? ExamConfig.getInstance(null).getExamList(setting.getProbeId()) : null;
                    if (task != null && exams != null && selectedExam != null) {
                        ImageSource currentTask = DeviceHub.getInstance(null).getTask();
                        String modeExam = exams.get(SmartSetting.getMode());
                        ExamConfig.getInstance(null).setSelectedExam(setting.getProbeId(), modeExam);
                        examNames.clear();
                        examNames.addAll(exams);
                        examAdapter.notifyDataSetChanged();
                        // setText with an int uses the value as a string resource id, found by the
                        // exam's name.
                        examLabel.setText(getResources().getIdentifier(modeExam, "string", hostActivity.getPackageName()));
                        currentTask.applyJson(ExamConfig.getInstance(null).getExamJson(setting.getProbeId(), modeExam));
                        // A depth of 0 is reapplied but a gain of 0 is not, because of the
                        // different bounds.
                        int currentDepth = SmartSetting.currentDepth;
                        if (currentDepth >= 0) {
                            task.setZoom(currentDepth);
                        }
                        int currentGain = SmartSetting.currentGain;
                        if (currentGain > 0) {
                            task.setGain(currentGain);
                        }
                    }
                } else {
                    wifiLabel.setText(getResources().getString(R.string.not_connected_probe));
                    wifiLabel.setBackgroundResource(R.drawable.shape_red_bg);
                }
                refreshControls();
            }
        }

        @Override
        public void onRawImage(RawImage image) {
            super.onRawImage(image);

            synchronized (lock) {
                if (destroyed) return;

                imageProcessor.setSize(imageView.getWidth(), imageView.getHeight());
                if (imageProcessor.getWidth() > 0) {

                    // Marks the stream live once more than three records exist, even before
                    // onLiveChanged reports it.
                    if (!live) {
                        if(images.size() > 3)
                            live = true;
                    }

                    //生成原始图像记录
                    SampleRecord imageRecord = new SampleRecord(image);
                    //获取实时显示区域截图
                    Bitmap screenshot = captureViewImage(screenFrame);
                    Bitmap iconImage = imageProcessor.renderFrame(image);

                    //生成缩略图
                    Bitmap thumbImage = null;
                    // Portrait thumbnails are 90 dp high and landscape ones 90 dp wide, keeping
                    // the aspect ratio: with 270 px, a 640x480 frame gives 360x270 or 270x202.
                    int orientation = hostActivity.getRequestedOrientation();
                    if(orientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        float thumbSize = getResources().getDimension(R.dimen.dp_90);
                        float ratio = thumbSize/iconImage.getHeight();
                        thumbImage = BitmapUtils.scaleBitmap(iconImage, (int)(iconImage.getWidth() * ratio), (int)thumbSize);
                    } else {
                        float thumbSize = getResources().getDimension(R.dimen.dp_90);
                        float ratio = thumbSize/iconImage.getWidth();
                        thumbImage = BitmapUtils.scaleBitmap(iconImage, (int)thumbSize, (int)(iconImage.getHeight() * ratio));
                    }

                    imageRecord.thumbnail = thumbImage;
                    imageRecord.selected = false;
                    imageRecord.mode = SmartSetting.getMode();
                    images.add(imageRecord); //添加图像记录
                    if (images.size() > 100) images.remove(0); //最多保存100条记录，避免数据量过大
                    // The newest record becomes current, so the counter reads e.g. "100/100".
                    currentIndex = images.size() - 1;
                    thumbAdapter.notifyDataSetChanged();

                    showImage(imageRecord);

                    if(callback != null) {
                        callback.onRealTimeImage(screenshot);
                    }
                }
            }

        }

        @Override
        public void onLiveChanged(boolean isLive) {
            super.onLiveChanged(isLive);
            synchronized (lock) {
                if (destroyed) return;

                live = isLive;

                if (isLive) {
                    keepScreenOn(true);
                    images.clear();
                    thumbAdapter.notifyDataSetChanged();
                    selectedCount = 0;
                    saveButton.setText(getResources().getString(R.string.sure));
                    setHoldCountdown(true);
                    measureButtonLayout.setVisibility(View.INVISIBLE);
                    startLiveTimer();
                    bfScores.clear();
                    imageView.setRevertMode(1);
                } else {
                    setHoldCountdown(false);
                    thumbAdapter.selectItem(currentIndex);
                    imageList.scrollToPosition(currentIndex);
                    stopLiveTimer();
                    if (SmartSetting.enableBackFat() && (images.size()) > 0) {
                        final List<SampleRecord> list = new ArrayList<>();
                        list.addAll(images);
                        Thread childThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                File file = ModelFileManager.exportRawData(getActivity(), list);
                                if ((file != null) && (callback != null)) {
                                    callback.onDataReport(file.getPath());
                                }
                            }
                        });
                        AsynchronousInstrumentation.threadStart(childThread);
                        // One more detection runs after a manual freeze with too few scores, e.g.
                        // 4 of 10, so the mark is placed; an auto-freeze at 10 skips it because
                        // showImage already did.
                        if((SmartSetting.getMode() == SmartSetting.MODE_BACK_FAT) && (bfScores.size() < freezeFrameCount)) {
                            Bitmap screenshot = ImagePipeline.getInstance().getResult().getBitmap();

                            computeBfPosition(screenshot, freezeScore, bfScores.size());
                            imageView.invalidate();
                        }

                        measureButtonLayout.setVisibility(View.VISIBLE);
                        imageView.setRevertMode(0);
                    }
                }

                refreshControls();
                if (callback != null) {
                    callback.onProbeLive(isLive);
                }
            }

        }
    }

    /**
     * Makes image current and draws it with its AI data, marks, selection state, counter and
     * capture time. In back-fat mode with a ready processor, it first places a default distance
     * mark when none is crossed and runs fat detection, while live with AI back-fat on or while
     * frozen with it off.
     */
    private void showImage(SampleRecord image) {
        currentImage = image;
        if(SmartSetting.getMode() == SmartSetting.MODE_BACK_FAT) {
            if((imageProcessor != null) && (imageProcessor.getWidth() > 0)) {
                markView.marks = currentImage.markers;
                Bitmap bitmap = ImagePipeline.getInstance().getResult().getBitmap();
                imageView.setAiData(null, null, 0.0F, bfScores.size());
                if (live) {
                    float bfScore;
                    if (AiSettings.getAiBackfat()) { //如果开启了脂肪厚度检测，且当前未绘制线，则默认添加
                        if (!markView.marks.hasCross) {
                            final float scaleFactor = imageProcessor.getMinScale(); //单比例因子
                            DistanceMeasure mark = new DistanceMeasure();
                            mark.setScale(scaleFactor);
                            // The default mark starts at the surface under the frame's center
                            // column, e.g. 127 for a frame size of 256, plus the internal bias.
                            // Its second point lies 10/scale/0.98 lower, about 20.41 units at
                            // scale 0.5.
                            PointF centerTop = new PointF(image.rawImage.imagingSetting.tables.frameSize / 2.0F - 1.0F, 0.0F);
                            PointF surface = imageProcessor.mapPoint(centerTop);
                            PointF point = new PointF(0.0F, surface.y + SmartSetting.getInternalBias() / scaleFactor);
                            mark.onPress(point);
                            point.x = 0.0F;
                            point.y = 10.0F / scaleFactor / 0.98F + point.y;
                            mark.onPress(point);
                            markView.addMark(mark);
                            markView.draggedMark = null;
                        }

                        bfScore = computeBfPosition(bitmap, freezeScore, bfScores.size());
                    } else {
                        bfScore = 0.0F;
                    }

                    // A non-positive position clears the scores. With AI freeze on and modeA equal
                    // to modeB, the classifier score is appended and may freeze the stream; with
                    // AI freeze off the scores are cleared.
                    if (bfScore <= 0) { //如果没有计算出有效的脂肪得分，则清空得分列表
                        bfScores.clear();
                    } else if(SmartSetting.isOpenAIFreeze()) {
                        if (modeB == modeA) {
                            freezeScore = MaskClassifier.getInstance(null).classify(bitmap);
                            bfScores.add(freezeScore);
                            float percent = currentImage.bfScore = freezeScore;
                            imageView.setAiData(null, null, percent, bfScores.size());
                            updateFreezeState(false);
                        }
                    } else {
                        bfScores.clear();
                    }
                } else if (!AiSettings.getAiBackfat() && !markView.marks.hasCross) {
                    final float scaleFactor = imageProcessor.getMinScale(); //单比例因子
                    DistanceMeasure mark = new DistanceMeasure();
                    mark.setScale(scaleFactor);
                    PointF centerTop = new PointF(image.rawImage.imagingSetting.tables.frameSize / 2.0F - 1.0F, 0.0F);
                    PointF surface = imageProcessor.mapPoint(centerTop);
                    PointF point = new PointF(0.0F, surface.y + SmartSetting.getInternalBias() / scaleFactor);
                    mark.onPress(point);
                    point.x = 0.0F;
                    point.y = 10.0F / scaleFactor / 0.98F + point.y;
                    mark.onPress(point);
                    markView.addMark(mark);
                    markView.draggedMark = null;

                    computeBfPosition(bitmap, freezeScore, bfScores.size());
                }
            }
        }

        // BF_MARGIN comes from the bundle computeBfPosition stored on the record; records never
        // analysed have no bundle and draw no margin.
        ArrayList bfMargin = null;
        Bundle bundle = currentImage.bundle;

        if(bundle != null)
            bfMargin = bundle.getParcelableArrayList("BF_MARGIN");
        imageView.setAiData(null, bfMargin, currentImage.bfScore, bfScores.size()); //更新图像BF特征信息
        imageView.setRawImage(image.rawImage, imageProcessor, false, false);

        markView.invalidate();

        if(image.selected) selectImageView.setBackgroundResource(R.drawable.ic_baseline_check_circle_24);
        else selectImageView.setBackgroundResource(R.drawable.shape_circle);

        // The counter is 1-based, e.g. index 4 of 10 records shows "5/10".
        imageCountLabel.setText((currentIndex + 1) + "/" + images.size());

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = formatter.format(image.rawImage.captureTime);
        dateLabel.setText(dateStr);
    }

    /**
     * Maps a letter from the A–D list to a channel: "B" to DEFAULT_CHANNEL, "C" to 1, "D" to 6,
     * and "A" or anything else to 40. channelToIndex maps the other way, sending 40 to position 0.
     */
    private int channelFromName(String name) {
        if (name.equals("B")) {
            return DEFAULT_CHANNEL;
        } else if (name.equals("C")) {
            return 1;
        } else if (name.equals("D")) {
            return 6;
        }
        return 40;
    }

    private int channelToIndex(int channelIndex) {
        if (channelIndex == DEFAULT_CHANNEL) {
            return 1;
        } else if (channelIndex == 1) {
            return 2;
        } else if (channelIndex == 6) {
            return 3;
        }
        return 0;
    }

    /**
     * Returns the displayed name at the picker's value offset by its minimum, or null when no
     * names are set.
     */
    private String getSelectedChannel() {
        String[] display = channelPicker.getDisplayedValues();

        return display != null ? display[channelPicker.getValue() - channelPicker.getMinValue()] : null;
    }

    /**
     * Always shows a toast: "not connected" without a task or setting, "in use" for the current
     * channel and "restart" otherwise. It then sends the channel whenever a setting exists,
     * including when it is unchanged.
     */
    private void setChannel(int channel) {
        ImageSource task = DeviceHub.getInstance(null).getTask();
        if (task == null) {
            final Toast toast = Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.not_connected), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        ImagingSetting frame = task.setting;

        if (frame != null) {
            if (frame.channel == channel) {
                Toast toast = Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.channel_using), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Toast toast = Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.restart_probe), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.not_connected), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        if (frame != null) {
            task.setChannel(channel);
        }
    }

    /**
     * Runs the region detector on bmp and stores its bundle on currentImage, so currentImage must
     * already be set. Returns BF_POSITION scaled by the processor, or 0 when there is no positive
     * position or no detector (its model not loaded).
     */
    private float computeBfPosition(Bitmap bmp, float currentScore, int frameCount) {
        float resultScore = 0;
        int imageWidth = bmp.getWidth();
        if (RegionDetector.getInstance(null) == null) {
            return resultScore;
        }

        RegionDetector.getInstance(null).configure(true, imageView.getWidth(), imageView.getHeight());
        Bundle bundle = RegionDetector.getInstance(null).detect(bmp);
        Bitmap maskBitmap = (Bitmap) bundle.getParcelable("BF_MASK");
        ArrayList<PointF> bfMargin = bundle.getParcelableArrayList("BF_MARGIN");
        this.currentImage.bundle = bundle;
        if (bfMargin != null) {
            // Margin points are shifted right by half the width difference between the pipeline
            // result and bmp, e.g. widths 800 and 700 give 50.
            final float padding = (ImagePipeline.getInstance().getResult().getImageWidth() - imageWidth) / 2.0F;
            float yMax = 0;
            for (PointF margin : bfMargin) {
                margin.x += padding; //图像留白
                if(margin.y > yMax)
                    yMax = margin.y;
            }

            if (markView.marks.getRightMark() != null) {
                float bfPosition = bundle.getFloat("BF_POSITION");
                if(bfPosition > 0) {
                    resultScore = bfPosition * imageProcessor.getScaleFactor();
                    bfMarginY = resultScore;
                } else {
                    resultScore = 0;
                }

                markView.marks.getRightMark().moveBy(0.0F, bfMarginY);
            }
        }

        return resultScore;
    }

    private void saveBitmap(Context context, Bitmap mBitmap) {
        File filePic;
        File dirPic = new File(Environment.getExternalStorageDirectory(), "Smart");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            dirPic = new File(context.getExternalFilesDir(null), "Smart");
        }
        if (!dirPic.exists()) {
            dirPic.mkdir();
        }

        String timestamp = System.currentTimeMillis() + ".jpg";
        filePic = new File(dirPic, timestamp);
        try {
            FileOutputStream fos = new FileOutputStream(filePic);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), mBitmap, "title", "description");
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePic.getAbsolutePath())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Countdown thread: up to 900 one-second sleeps, about fifteen minutes, unless cancel clears
     * running first. Only a countdown that was not cancelled posts MSG_TIMEOUT.
     */
    public class HoldTimer extends Thread {
        public boolean running = true;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            int count = 0;

            while (running && count < 900) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                count++;
            }

            if (running) { //如果依然存在，则表明超时
                Message message = new Message();
                message.what = MSG_TIMEOUT;
                AsynchronousInstrumentation.sendMessage(handler, message);
            }
        }
    }

    /**
     * Thumbnail callbacks: a click makes that record current; a check changes selectedCount with
     * the same limit of 3 and label update as the select button.
     */
    public class ThumbnailListener implements ThumbnailAdapter.ItemListener {

        private ThumbnailListener() {
        }

        @Override
        public void onItemClick(int position) {
            SampleRecord image = images.get(position);
            currentIndex = position;
            showImage(image);
            thumbAdapter.selectItem(position);
        }

        @Override
        public void onItemChecked(int position, boolean isChecked) {
            if(isChecked) selectedCount++;
            else selectedCount--;

            if(position == currentIndex) {
                if (isChecked)
                    selectImageView.setBackgroundResource(R.drawable.ic_baseline_check_circle_24);
                else
                    selectImageView.setBackgroundResource(R.drawable.shape_circle);
            }

            // A fourth check is undone on the record and its thumbnail, and the count goes back to
            // 3.
            if(selectedCount > 3) {
                images.get(position).selected = false;
                thumbAdapter.notifyItemChanged(position);
                selectImageView.setBackgroundResource(R.drawable.shape_circle);
                Toast.makeText(hostActivity, getResources().getString(R.string.select_up_image), Toast.LENGTH_SHORT).show();
                selectedCount = 3;
            }

            if(selectedCount >= 1)
                saveButton.setText(getResources().getString(R.string.sure) + "(" + selectedCount + ")");

            refreshControls();
        }
    }

    public static void setCallback(SmartCallback smartCallback) {
        callback = smartCallback;
    }

    /**
     * Stores the JSON for future views and, under lock, updates the visible ID label right away
     * when a view and activity exist.
     */
    public static void setPatientInfo(String patientInfo) {
        synchronized (lock) {
            patientInfoJson = patientInfo;

            if(patientIdLabel != null && (hostActivity != null)) {
                try {
                    JSONObject jsonObject = new JSONObject(patientInfo);
                    if(!jsonObject.isNull("ID")) {
                        patientIdLabel.setText(hostActivity.getResources().getString(R.string.id) + jsonObject.getString("ID"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    /**
     * Read only by saveImage.
     */
    public static void setStorageSaveEnabled(boolean enabled) {
        storageSaveEnabled = enabled;
    }

    public static void setNotice(boolean flag) {
        noticeFlag = flag;
    }

    /**
     * Draws the view's background, or white when there is none, then the view, into an ARGB_8888
     * bitmap of its size. Returns null for a null view or zero width.
     */
    private static Bitmap captureViewImage(View view) {
        if ((view == null) || (view.getWidth() <= 0)) {
            return null;
        }

        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        Drawable bkg = view.getBackground();

        if (bkg != null) bkg.draw(canvas);
        else canvas.drawColor(Color.WHITE);

        view.draw(canvas);

        return shot;
    }

    /**
     * Channel from an SSID prefix: null or any other prefix gives DEFAULT_CHANNEL.
     */
    public static int channelForSsid(String ssid) {
        if (ssid == null) {
            return DEFAULT_CHANNEL;
        }
        if (ssid.startsWith("SF")) {
            return SF_CHANNEL;
        } else if (ssid.startsWith("SU")) {
            return SU_CHANNEL;
        }
        return DEFAULT_CHANNEL;
    }

    /**
     * Frame rate from the median capture interval of the middle half of the records. With 20
     * records, intervals i = 5..14 give ten values and the two middle ones are averaged; a median
     * of 40 ms gives 25 fps. exportSequence's minimum of ten records keeps the list non-empty.
     */
    private int computeFrameRate() {

        List<Integer> list = new ArrayList<>();
        int total = images.size();
        int start = total/4;
        int end = total*3/4;

        for (int i = start; i < end; i++) {
            list.add((int)(images.get(i + 1).rawImage.captureTime.getTime() - images.get(i).rawImage.captureTime.getTime()));
        }

        int index = list.size()/2;
        Collections.sort(list);
        int value = 0;
        if(list.size() % 2 == 0)
            value = (list.get(index) + list.get(index - 1))/2;
        else
            value = list.get(index);

        return 1000/value;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ActivityInfo.startCreateFragment(getActivity(), this);
        super.onCreate(savedInstanceState);
        ActivityInfo.endCreateFragment(getActivity(), this);
    }

    @Override
    public void onResume() {
        ActivityInfo.startOnResumeFragment(getActivity(), this);
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
        ActivityInfo.endOnResumeFragment(getActivity(), this);
    }

    @Override
    public void onStart() {
        ActivityInfo.startOnStartFragment(getActivity(), this);
        super.onStart();
        ActivityInfo.endOnStartFragment(getActivity(), this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        ActivityInfo.startOnHiddenChanged(getActivity(), this, hidden);
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
        ActivityInfo.endOnHiddenChanged(getActivity(), this, hidden);
    }

    @Override
    public void onPause() {
        ActivityInfo.startOnPauseFragment(getActivity(), this);
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
        ActivityInfo.endOnPauseFragment(getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        ActivityInfo.startUserVisibleHint(getActivity(), this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
        ActivityInfo.endUserVisibleHint(getActivity(), this, isVisibleToUser);
    }

}
