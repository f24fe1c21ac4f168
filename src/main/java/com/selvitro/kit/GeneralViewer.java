/*
 * Singleton overlay that inflates its own layout, draws each RawImage through an ImageViewer into
 * image, scale and gray-bar views with time, gain and zoom labels, and lets the user place, select
 * and drag annotation marks on a USMarkView. Flings on the root view become swipe messages for a
 * Handler, or zoom steps on the live ImageSource task. attachActivity must run before showFrame,
 * setMarks, addMark or clearMarks, because it assigns rootView, markView and the labels those
 * methods dereference. Mark placement state is shared between addMark and its touch listener
 * through markView's draggedMark, selectedMark, selectedLine and focusedLine fields.
 */
package com.selvitro.kit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilio.sdk.agent.engine.external.AsynchronousInstrumentation;
import com.welvilio.sdk.agent.engine.external.MethodInfo;
import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.mimero.smartkit.R;
import com.mimero.smartkit.open.SmartSetting;
import com.mimero.smartkit.view.SmartFragment;
import com.mimero.smartkit.view.measure.USMarkView;
import com.mimero.smartkit.view.usview.USImageView;
import com.mimero.smartkit.view.usview.USScaleView;

import java.text.SimpleDateFormat;

public class GeneralViewer extends OverlayBase implements View.OnClickListener {
    public static final String VIEW_DSCOR = "GENERAL_VIEW_DSCOR";
    public static final String VIEW_DSCOR_LOIN = "GENERAL_VIEW_DSCOR_LOIN";
    public static final String LINE_VIEW_DSCOR = "GENERAL_LINE_VIEW_DSCOR";
    public static final String VIEW_DSCOR_PHONE_PORTRAIT = "GENERAL_VIEW_DSCOR_PHONE_PORTRAIT";
    public static final String VIEW_DSCOR_PHONE_LANDSCAPE = "GENERAL_VIEW_DSCOR_PHONE_LANDSCAPE";

    /**
     * Assigned lazily by getInstance and cleared by release, so the next getInstance after a
     * release builds a fresh viewer that needs attachActivity again.
     */
    public static GeneralViewer sInstance;
    public TextView timeLabel;
    public TextView gainLabel;
    public TextView zoomLabel;
    public float screenHeight;
    public USMarkView markView;
    /**
     * Touch handling shifts points up and left by 0.7 times this value; with the default 0 the
     * shifted point equals the raw touch point.
     */
    public float scaleFactor;
    private int zoomOffset;
    /**
     * Imaging setting of the last drawn frame; showFrame assigns it before passing it to
     * getProcessedBitmap for the gray bars.
     */
    public ImagingSetting frameData;
    /**
     * Last frame drawn by showFrame; updateScale reads its minimum index, so it has to be set
     * before updateScale is called.
     */
    public RawImage lastRawImage;
    public boolean layoutReady;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public Handler handler;
    public String infoText;
    /**
     * When true, the mark view's touch listener sends events to handleCustomTouch, which returns
     * false and changes nothing.
     */
    public boolean customTouch = false;
    /**
     * Set while a closed shape is moved during placement; cleared by clearMarks and when addMark
     * replaces the cross mark.
     */
    public boolean markDragged = false;
    private int pendingIndex;
    private final float paddingLeft = 0.0F;
    private final float paddingTop = 0.0F;
    private final float paddingRight = 0.0F;
    private final float paddingBottom = 0.0F;
    /**
     * True from ACTION_DOWN until ACTION_UP, or until a move starts dragging a selected mark's
     * handle.
     */
    public boolean markDragging = false;
    public GestureDetector gestureDetector;
    /**
     * Message codes posted by horizontal flings: the left code when the finger moved right to
     * left, the right code otherwise.
     */
    public static final int MSG_SWIPE_LEFT = 8193;
    public static final int MSG_SWIPE_RIGHT = 8194;

    public static synchronized GeneralViewer getInstance() {
        if (sInstance == null) {
            sInstance = new GeneralViewer();
        }
        return sInstance;
    }

    @Override
    public void release() {
        // Super runs first, then the singleton and view references are dropped; after this the
        // instance cannot be drawn to, since showFrame and the mark methods dereference these
        // fields.
        super.release();
        sInstance = null;
        rootView = null;
        activity = null;
        imageView = null;
        scaleView = null;
        grayBarsView = null;
        handler = null;
    }

    public GeneralViewer() {
    }

    public void clearMarks() {
        // With no MarkManager set on the view the call does nothing, and markDragged keeps its
        // value.
        if (markView.marks != null) {
            markView.marks.clearMarks();
            markView.invalidate();
            markDragged = false;
        }
    }

    public void initGestures() {
        gestureDetector = new GestureDetector(activity, new GestureListener());
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch reaches the detector and then focuses the root; returning true
                // consumes the event, so the detector receives the whole down, move and up
                // sequence it needs to recognize a fling.
                gestureDetector.onTouchEvent(event);
                rootView.setFocusable(true);
                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();
                return true;
            }
        });
        rootView.setClickable(true);
        rootView.setLongClickable(true);
    }

    @Override
    public void attachActivity(Activity act) {
        super.attachActivity(act);
        // Uses the activity field, so it relies on super.attachActivity having stored the
        // Activity.
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        int layoutId = R.layout.general_viewer;
        View inflate = null;
        if (!(layoutInflater instanceof LayoutInflater)) {
            inflate = layoutInflater.inflate(layoutId, null);
        } else {
            inflate = XMLParseInstrumentation.inflate(layoutInflater, layoutId, null);
        }
        rootView = inflate;
        // Both counters restart at zero on every attach.
        zoomOffset = 0;
        pendingIndex = 0;
        scaleView = ((USScaleView) rootView.findViewById(R.id.general_scale));
        imageView = ((USImageView) rootView.findViewById(R.id.general_image));
        grayBarsView = ((ImageView) rootView.findViewById(R.id.general_grayBars));
        timeLabel = ((TextView) rootView.findViewById(R.id.general_timelabel));
        gainLabel = ((TextView) rootView.findViewById(R.id.general_gainlabel));
        zoomLabel = ((TextView) rootView.findViewById(R.id.general_zoomlabel));
        patientLayout = ((LinearLayout) rootView.findViewById(R.id.general_patient_view));
        liveLabel = ((TextView) rootView.findViewById(R.id.general_live_label));
        countLabel = ((TextView) rootView.findViewById(R.id.general_count_label));
        ((TextView) rootView.findViewById(R.id.kit_version_name)).setText("V " + SmartSetting.getVersion());

        informationLayout = ((LinearLayout) rootView.findViewById(R.id.general_information));
        markView = ((USMarkView) rootView.findViewById(R.id.general_mark_view));
        // Gestures are wired only after rootView exists, because initGestures installs a touch
        // listener on it.
        initGestures();
        screenHeight = (float) act.getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public void showFrame(RawImage data) {
        // The descriptor is chosen from screenOrientation: PORTRAIT selects portrait, any other value
        // landscape.
        if (SmartFragment.screenOrientation == SmartSetting.PORTRAIT) {
            imageViewer = ImageViewer.getInstance(VIEW_DSCOR_PHONE_PORTRAIT);
        } else {
            imageViewer = ImageViewer.getInstance(VIEW_DSCOR_PHONE_LANDSCAPE);
        }
        // Nothing is drawn unless setSize accepts the root view's current width and height; a null
        // frame then returns without updating infoText.
        if (imageViewer.setSize(rootView.getWidth(), rootView.getHeight())) {
            if (data == null) {
                return;
            }
            // Order matters: lastRawImage is set before updateScale, which reads it, and frameData
            // before getProcessedBitmap uses it.
            imageViewer.renderFrame(data);
            lastRawImage = data;
            frameData = data.imagingSetting;
            updateScale(data, imageViewer);
            imageView.setRawImage(data, imageViewer, useRevert, reversed);
            Bitmap bitmap = imageViewer.getProcessedBitmap(frameData);
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();

            float barsWidth = grayBarsView.getWidth();
            float barsHeight = grayBarsView.getHeight();
            // Stretch the gray bar bitmap to the size of its view
            if (barsHeight > 0.0F && barsWidth > 0.0F) {
                Matrix matrix = new Matrix();
                // Example: a 256 by 512 bitmap in a 64 by 1024 view scales by 0.25 across and 2
                // down, so the copy fills the view exactly.
                matrix.setScale(barsWidth / width, barsHeight / height);
                Bitmap stretched = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                grayBarsView.setImageBitmap(stretched);
            }

            // A new formatter per frame, using the default locale and time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeLabel.setText(simpleDateFormat.format(data.captureTime));
            gainLabel.setText(activity.getString(R.string.smartvus_gain) + data.gain + "dB");
            // The zoom text is the gain table's fine step at the frame index, so that index must
            // lie inside fineSteps.
            zoomLabel.setText(activity.getString(R.string.smartvus_zoom) + data.imagingSetting.gainTable.fineSteps[data.index] + "mm");
        }
        // Runs even when setSize rejected the size, for a frame that is not null.
        if (data != null) {
            infoText = data.imagingSetting.getProbeId();
        }
    }

    public void setMarks(MarkManager markManager) {
        int height = markView.getHeight();
        // The bounds are set through a static on PointMarkList, so they apply beyond this view;
        // the second value is half the mark view's height, e.g. 300 for a 600-pixel view, and 0
        // before the view is measured.
        PointMarkList.setBounds(new AnnotationShape.Bounds(40.0F, ((float) height) / 2.0F, 420.0F, 160.0F));
        markView.setMarks(markManager);
    }

    public void updateScale(RawImage data, ImageViewer viewer) {
        float minScale = imageViewer.getMinScale();
        // The scale starts at the mapped image point for x = minIndex / 2 - 1 and y = 0, then
        // moves down by the internal bias over minScale; e.g. minIndex 10 gives x 4, and a bias of
        // 20 at minScale 0.5 adds 40 to y.
        PointF pointF = new PointF(lastRawImage.imagingSetting.getMinIndex() / 2.0F - 1.0F, 0.0F);
        PointF mapPoint = imageViewer.mapPoint(pointF);

        PointF startPoint = new PointF(mapPoint.x, mapPoint.y + (SmartSetting.getInternalBias() / minScale));
        scaleView.setStartPoint(startPoint);
        scaleView.setScale(minScale);
    }

    /**
     * Receiver of swipe messages; while it is null, horizontal flings post nothing.
     */
    public void setHandler(Handler hand) {
        handler = hand;
    }

    public void addMark(Handle handle) {
        if (markView == null) {
            return;
        }
        // A new mark is refused while a line is selected or a mark is still being placed, so only
        // one placement runs at a time.
        if (markView.selectedLine != null) {
            return;
        }
        if (markView.draggedMark != null) {
            return;
        }
        // At most four marks of type 1
        if (handle.getHandleType() == 1 && markView.marks.countMarks(1) >= 4) {
            return;
        }
        // A fixed type-1 mark replaces the cross: the right mark is removed and hasCross cleared
        // before the new mark is added.
        if (handle.getHandleType() == 1 && markView.marks.hasCross && ((AnnotationShape) handle).isFixed()) {
            markView.marks.removeMark(markView.marks.getRightMark());
            markView.marks.hasCross = false;
            markDragged = false;
        }
        markView.marks.update();
        markView.marks.addMark(handle);
        markView.setVisibility(View.VISIBLE);
        // A type-1 mark becomes the mark under placement, scaled to the viewer's minimum scale,
        // and clears the selection; a type-2 mark becomes the selected line and drops the focused
        // one; other types are only added.
        if (handle.getHandleType() == 1) {
            markView.draggedMark = (AnnotationShape) handle;
            float minScale = imageViewer.getMinScale();
            markView.draggedMark.setScale(minScale);
            markView.draggedMark.setAnchorType(anchorType);
            markView.selectedMark = null;
        } else if (handle.getHandleType() == 2) {
            markView.selectedLine = (TextAnnotation) handle;
            markView.selectedLine.select();
            markView.focusedLine = null;
        }
        markView.invalidate();
        markView.setClickable(true);
        // Each addMark installs a fresh listener that replaces the previous one; touchStartY
        // belongs to that listener.
        markView.setOnTouchListener(new View.OnTouchListener() {
            public float touchStartY;

            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                if (customTouch) {
                    return handleCustomTouch(view, event);
                }
                return handleTouch(view, event);
            }

            // Returns false for every action, so the view's own touch handling still runs after
            // this one.
            public boolean handleTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                PointF point = new PointF(x, y);
                // Touch point shifted up and left by 0.7 * scaleFactor
                PointF point2 = new PointF((float) (((double) x) - (0.7d * ((double) scaleFactor))), (float) (((double) y) - (0.7d * ((double) scaleFactor))));
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        markDragging = true;
                        touchStartY = event.getY();
                        // A mark still under placement and not yet visible gets the press: closed
                        // shapes take the raw point, open ones the shifted point, and once the
                        // press makes an open mark visible its placement ends.
                        if (markView.draggedMark != null && !markView.draggedMark.isVisible()) {
                            if (markView.draggedMark.isClosed()) {
                                markView.draggedMark.onPress(point);
                            } else {
                                markView.draggedMark.onPress(point2);
                                markView.invalidate();
                                if (markView.draggedMark.isVisible()) {
                                    markView.draggedMark = null;
                                }
                                Handle hit = markView.marks.hitTest(point2);
                                if (hit != null && hit.getHandleType() == 1) {
                                    markView.selectedMark = (AnnotationShape) hit;
                                }
                            }
                        } else {
                            // Otherwise the press selects the type-1 mark, or focuses the type-2
                            // line, found under the raw point.
                            markView.marks.update();
                            markView.selectedMark = null;
                            Handle hitTest = markView.marks.hitTest(point);
                            if (hitTest != null) {
                                if (hitTest.getHandleType() == 1) {
                                    markView.selectedMark = (AnnotationShape) hitTest;
                                } else if (hitTest.getHandleType() == 2) {
                                    markView.focusedLine = (TextAnnotation) hitTest;
                                }
                            } else if (!markDragged) {
                                markView.selectedMark = null;
                            }
                        }
                        markView.invalidate();
                        // With no selected mark the view turns non-clickable, unless a closed shape
                        // is still being placed: that one keeps the gesture to follow the finger.
                        if (markView.selectedMark == null) {
                            if (markView.draggedMark != null) {
                                if (markView.draggedMark.isClosed() && ((ClosedShape) markView.draggedMark).isFinished()) {
                                    markView.setClickable(false);
                                }
                            } else {
                                markView.setClickable(false);
                            }
                            break;
                        }
                        markView.setClickable(true);
                        break;
                    // Lifting the finger completes a closed shape: the last point is pressed, the
                    // shape finished and placement ended.
                    case MotionEvent.ACTION_UP:
                        markDragging = false;
                        if (markView.draggedMark == null || !markView.draggedMark.isClosed())
                            break;
                        markView.draggedMark.onPress(new PointF(event.getX(), event.getY()));
                        ((ClosedShape) markView.draggedMark).finish();
                        markView.draggedMark = null;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A closed shape under placement follows the finger; otherwise a selected
                        // mark's handle moves once the finger is more than 10 pixels vertically
                        // from the press, e.g. press at y 100 and move to 111, while horizontal
                        // motion alone never starts a drag.
                        if (markView.draggedMark != null && markView.draggedMark.isClosed()) {
                            markView.draggedMark.onPress(new PointF(event.getX(), event.getY()));
                            markView.invalidate();
                            markDragged = true;
                            break;
                        } else if (markView.selectedMark != null && markView.selectedMark.getHandle() != null && Math.abs(touchStartY - event.getY()) > 10.0F) {
                            markDragging = false;
                            markView.selectedMark.getHandle().centerX = (float) (((double) event.getX()) - (0.7d * ((double) scaleFactor)));
                            markView.selectedMark.getHandle().centerY = (float) (((double) event.getY()) - (0.7d * ((double) scaleFactor)));
                            markView.invalidate();
                            break;
                        }
                        break;
                }
                return false;
            }

            public boolean handleCustomTouch(View view, MotionEvent event) {
                return false;
            }
        });
    }

    @Override
    public void setFrozen(int i) {
        super.setFrozen(i);
    }

    @Override
    public boolean isFreezable() {
        return true;
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Start minus end, so a positive x means the finger moved left and a positive y means
            // it moved up.
            float x = e1.getX() - e2.getX();
            float y = e1.getY() - e2.getY();
            float absX = Math.abs(x);
            float absY = Math.abs(y);
            ImageSource task = DeviceHub.getInstance(activity).getTask();

            // Horizontal fling posts a swipe message, vertical fling steps the live source
            if (absX > absY) {
                // Swipes are posted only when a task exists, is not live and a handler is set.
                if (!(task == null || task.isLive() || handler == null)) {
                    // A new Message is built for each swipe, because a sent Message belongs to the
                    // handler's queue.
                    if (x > 0.0F) {
                        Message message = new Message();
                        message.what = MSG_SWIPE_LEFT;
                        Handler handler = GeneralViewer.this.handler;
                        if (!(handler instanceof Handler)) {
                            handler.sendMessage(message);
                        } else {
                            AsynchronousInstrumentation.sendMessage(handler, message);
                        }
                    } else {
                        Message message = new Message();
                        message.what = MSG_SWIPE_RIGHT;
                        Handler handler = GeneralViewer.this.handler;
                        if (!(handler instanceof Handler)) {
                            handler.sendMessage(message);
                        } else {
                            AsynchronousInstrumentation.sendMessage(handler, message);
                        }
                    }
                }
            } else if (task != null && task.isLive()) {
                if (y > 0.0F) {
                    if (reversed) {
                        task.decreaseZoom();
                    } else {
                        task.increaseZoom();
                    }
                } else if (reversed) {
                    task.increaseZoom();
                } else {
                    task.decreaseZoom();
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    @Override
    public void onClick(View view) {
        // Does no work of its own beyond reporting the click to the two tracking helpers.
        MethodInfo.onClickEventEnter(view, GeneralViewer.class);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
        MethodInfo.onClickEventEnd();
    }

}
