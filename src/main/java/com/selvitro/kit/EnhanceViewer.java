/*
 * Displays enhanced ultrasound frames through one shared viewer that getInstance creates on first
 * use. attachActivity must run before anything else: it inflates the enhance_viewer layout, binds
 * the inherited views and labels plus three extra labels, shows the kit version, computes
 * scaleFactor and sets up gestures. showFrame lets the base class handle each frame, then fills
 * the ENH, DR and F labels from the frame and its ScanDevice setting. updateScale passes the
 * frame's focus positions to the scale view before the base scale update runs.
 */
package com.selvitro.kit;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.mimero.smartkit.R;
import com.mimero.smartkit.open.SmartSetting;
import com.mimero.smartkit.view.measure.USMarkView;
import com.mimero.smartkit.view.usview.USImageView;
import com.mimero.smartkit.view.usview.USScaleView;

public class EnhanceViewer extends GeneralViewer {
    private static final String TAG = "ENHANCE_VIEW_DSCOR";
    public EnhancedImage enhancedImage;
    public ScanDevice device;
    public TextView enhLabel;
    public TextView drLabel;
    public TextView fLabel;


    public static EnhanceViewer instance;

    /**
     * Synchronized, so concurrent first calls all get the same object. The label fields stay null
     * until attachActivity runs on it, so showFrame needs that call first.
     */
    public static synchronized EnhanceViewer getInstance() {
        if (instance == null) {
            instance = new EnhanceViewer();
        }
        return instance;
    }

    @Override
    public void attachActivity(Activity activity) {
        this.activity = activity;

        // Every lookup below searches rootView, so the inflate has to come before them.
        this.rootView = XMLParseInstrumentation.inflate(activity.getLayoutInflater(), R.layout.enhance_viewer, null);
        this.imageView = (USImageView) this.rootView.findViewById(R.id.enhance_image);
        this.scaleView = (USScaleView) this.rootView.findViewById(R.id.enhance_scale);
        this.grayBarsView = (ImageView) this.rootView.findViewById(R.id.enhance_grayBars);
        this.informationLayout = (LinearLayout) this.rootView.findViewById(R.id.enhance_image_information_layout);


        this.timeLabel = (TextView) this.rootView.findViewById(R.id.enhance_timelabel);
        this.gainLabel = (TextView) this.rootView.findViewById(R.id.enhance_gainlabel);
        this.zoomLabel = (TextView) this.rootView.findViewById(R.id.enhance_zoomlabel);

        this.patientLayout = (LinearLayout) this.rootView.findViewById(R.id.enhance_patient_view);

        TextView name = (TextView) this.rootView.findViewById(R.id.kit_version_name);
        name.setText("V " + SmartSetting.getVersion());

        this.enhLabel = (TextView) this.rootView.findViewById(R.id.enhance_enh);
        this.drLabel = (TextView) this.rootView.findViewById(R.id.enhance_dr);
        this.fLabel = (TextView) this.rootView.findViewById(R.id.enhance_f);

        this.liveLabel = (TextView) this.rootView.findViewById(R.id.enhance_live_label);
        this.countLabel = (TextView) this.rootView.findViewById(R.id.enhance_count_label);

        this.markView = (USMarkView) this.rootView.findViewById(R.id.enhance_mark_view);
        // 7 mm in pixels for this display.
        this.scaleFactor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 7.0f, activity.getResources().getDisplayMetrics());

        // Called only after all views above are bound; the override simply defers to the base
        // class.
        initGestures();

    }

    @Override
    public void initGestures() {
        super.initGestures();
    }

    @Override
    public void showFrame(RawImage frame) {
        // The base class receives the frame even when it is null; only the label updates are
        // skipped, so the labels keep the previous frame's text.
        super.showFrame(frame);
        if (frame == null) {
            return;
        }
        // Both casts require an EnhancedImage whose imagingSetting is a ScanDevice; any other type
        // throws ClassCastException. Both are also kept in public fields.
        this.enhancedImage = (EnhancedImage) frame;
        this.device = (ScanDevice) frame.imagingSetting;
        this.enhLabel.setText("ENH: " + this.enhancedImage.enhanceLevel);
        this.drLabel.setText("DR: " + this.enhancedImage.drValue);
        // Harmonic frames show the probe's harmonicFrequency prefixed with H, others the plain
        // frequency, both followed by MHz.
        if (this.enhancedImage.harmonic) {
            this.fLabel.setText("F: H" + this.device.probe.harmonicFrequency + " MHz");
        } else {
            this.fLabel.setText("F: " + this.device.probe.frequency + " MHz");
        }

    }

    @Override
    public void updateScale(RawImage frame, ImageViewer scanView) {
        EnhancedImage enhancedImage = (EnhancedImage) frame;
        // The frame must be an EnhancedImage. Its focus positions reach the scale view before the
        // base class update runs.
        scaleView.setFocus(enhancedImage.getFocusPositions(), -1);
        super.updateScale(frame, scanView);
    }
}
