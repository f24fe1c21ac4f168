/*
 * Draws an ultrasound frame as a scaled bitmap and overlays a reference dot, a depth ruler and
 * lesion markers, plus back-fat guides when that mode is active. setRawImage renders a RawImage
 * through an ImageViewer and derives what onDraw needs: the bitmap and its scale, the pixel
 * spacing, the dot position and the probe point where the back-fat ruler starts. setAiData
 * supplies the margin curve and grade used by the back-fat overlays, and onSizeChanged supplies
 * the width and height the ruler and markers are laid out against. onDraw paints the image first
 * and the overlays over it in a fixed order.
 */
package com.mimero.smartkit.view.usview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.selvitro.kit.AiSettings;
import com.selvitro.kit.EnhancedImage;
import com.selvitro.kit.ImageViewer;
import com.selvitro.kit.RawImage;
import com.mimero.smartkit.open.SmartSetting;
import com.mimero.smartkit.view.SmartFragment;

import java.util.ArrayList;

/**
 * class implements view of ultrasound image ,
 * It also draws a depth scale and markers over the image.
 */
public class USImageView extends View {

    private Bitmap image;   //原始输入图像
    /**
     * Stays null until setImage runs; while it is null and an image is set, onDraw paints the
     * bitmap unscaled and returns before drawing any overlay.
     */
    private Matrix scaleMatrix = null;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);  //抗锯齿 + 双线性滤波
    public RawImage currentImage;

    // Flag of revert mode
    public boolean revertMode;
    public float density;
    public float scaledSp;
    public float scaledMm;
    public float viewWidth;
    public float viewHeight;
    /**
     * Divisor that turns depths into pixels for the ruler ticks and lesion markers.
     */
    public double pixelSpacing = 0.1;
    /**
     * Multiplies the margin points so the curve lines up with the scaled bitmap.
     */
    private float imageScale;
    private PointF greenPoint;
    private Bitmap aiImage;
    private ArrayList<PointF> marginPoints;
    public PointF probePoint;
    private float aiGrade;
    private float aiGradeCount;
    public int sampleCount = 200;


    /**
     * Only this constructor sets density, scaledSp and scaledMm. With the others they stay 0,
     * giving zero-width ticks, zero-size text and a zero-size grade circle.
     */
    public USImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        scaledSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        scaledMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
    }

    public USImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public USImageView(Context context) {
        super(context);
    }

    public void setImage(Bitmap image, float scale, boolean isBiopsyR, boolean isRevert){

        if(this.image != null && this.image.isRecycled()){
            this.image.recycle();
            this.image = null;
            System.gc();
        }
        this.image = image;

        // Uniform scale on both axes, also kept in imageScale for the margin curve.
        scaleMatrix = new Matrix();
        scaleMatrix.setScale(scale, scale);
        imageScale = scale;
    }



    //绘图
    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        paint.setAntiAlias(true); //启动抗锯齿
        if(image != null){
            if(scaleMatrix == null) {
                canvas.drawBitmap(image, 0, 0, paint);//原始图像无放缩画在屏幕上
                return;
            }
            else
                canvas.drawBitmap(image, scaleMatrix, paint);//原始图像放缩后画在屏幕上
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#009966"));

        // The dot's radius is half of SmartFragment.pxPerSp.
        float r = SmartFragment.pxPerSp * 0.5f;
        if(greenPoint != null)
            canvas.drawCircle(greenPoint.x, greenPoint.y, r, paint);

        float minor = 5; // 刻度尺刻度间隔

        // Pixels between ticks: 5 / 0.1 = 50 with the default spacing.
        float gap =(float) (minor / pixelSpacing);
        float start = 0;

        if(SmartSetting.getMode() == SmartSetting.MODE_BACK_FAT)
        {
            if(image != null){
                DashPathEffect dashPathEffect = new DashPathEffect(new float[]{15, 20, 15, 20}, 2);
                paint.setColor(Color.parseColor("#ffcc00"));
                paint.setPathEffect(dashPathEffect);
                paint.setStrokeWidth(5);
                canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), paint);
            }
            // Back-fat mode stretches the spacing by 1 / 0.98, so 50 px becomes about 51.02, and
            // starts the ruler at the probe depth instead of the top edge.
            gap /= 0.98f;
            float probeY = 0;
            if(probePoint != null)
                probeY = probePoint.y;
            start = probeY;
            // The path starts from the first margin point, so the list must not be empty; each
            // point is multiplied by imageScale to match the bitmap.
            if(AiSettings.getBackfatLine() && marginPoints != null){
                Path mPath = new Path();
                PointF startPoint = marginPoints.get(0);
                mPath.moveTo(startPoint.x * imageScale, startPoint.y * imageScale);
                for (int xSample = 0; xSample < marginPoints.size(); xSample++) {
                    PointF pt = marginPoints.get(xSample);
                    mPath.lineTo(pt.x * imageScale, pt.y * imageScale);
                }
                paint.setStrokeWidth(4);
                paint.setColor(Color.RED);
                paint.setStyle(Paint.Style.STROKE);
                DashPathEffect dashPathEffect = new DashPathEffect(new float[]{15, 20, 15, 20}, 2);
                paint.setPathEffect(dashPathEffect);
                canvas.drawPath(mPath, paint);
            }

            if(AiSettings.getAiFreeze()){
                paint.setStrokeWidth(5);
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.STROKE);
                // Grade bands: above 0.8 green, strictly between 0.5 and 0.8 yellow, anything else
                // red, so exactly 0.5 or 0.8 draws red.
                float aigrade = aiGrade;
                if(aigrade > 0.5f && aigrade < 0.8f) paint.setColor(Color.YELLOW);
                else if(aigrade > 0.8f) paint.setColor(Color.GREEN);
                else paint.setColor(Color.RED);
                float width = getWidth() - 160 * density;
                float dw = scaledMm * 10;
                float dh = scaledMm * 10;
                float x = width;
                float y = (int) (10 * density);
                // Half the difference between the ring box's diagonal and its side, about 0.207 ×
                // dw.
                float border = (float) (Math.sqrt(dw * dw * 2) - dw) / 2;
                if(greenPoint != null) {
                    // The ring's left edge is the smaller of getWidth() minus 160 dp and the dot's
                    // distance from the right edge plus border / 2.
                    float ww = getWidth() - greenPoint.x + border / 2;
                    if (ww < width) x = ww;
                }
                canvas.drawCircle(x + dw / 2, y + dh / 2, dw / 2 - 3.5f, paint);

                RectF oval1 = new RectF(x, y, x + dw, y + dh);

                // Filled with useCenter false, the arc paints the segment between arc and chord;
                // circle splits the 10 mm diameter into freezeFrameCount steps, so the filled
                // level grows with aiGradeCount.
                if(aiGrade > 0.8f){
                    paint.setStyle(Paint.Style.FILL);
                    float circle = 10 * scaledMm / SmartFragment.freezeFrameCount;
                    float startAngle;
                    float sweepAngle;
                    // Up to the midpoint the segment is centred on 90 degrees, straight down on
                    // the canvas, with half-angle asin(offset / radius), so a count of 0 fills
                    // nothing; past it the sweep covers the whole lower half plus twice the angle
                    // above the horizontal.
                    if(aiGradeCount > (SmartFragment.freezeFrameCount - 1) / 2){
                        startAngle = (float)(Math.asin((int) (aiGradeCount - (SmartFragment.freezeFrameCount - 1) / 2) * circle / (dw / 2)) / Math.PI * 180) ;
                        sweepAngle = 180 + startAngle * 2;
                        startAngle = 360 - startAngle;
                    }else{
                        startAngle = (float)(Math.asin(aiGradeCount * circle / (dw / 2)) / Math.PI * 180) ;
                        sweepAngle = startAngle * 2;
                        startAngle = 90 - startAngle;
                    }
                    canvas.drawArc(oval1, startAngle, sweepAngle, false, paint);
                }
            }
        }

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2.0f);
        float width = 5 * density;
        float height = 2 * density;
        paint.setTextSize(scaledSp * 6);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        int gapCount = 0;
        // Even ticks are long and labelled 5 × gapCount, so ticks 0, 2 and 4 read 0, 10 and 20;
        // odd ticks are short, and all hug the right edge at viewWidth.
        while(start <= viewHeight){
            if(gapCount % 2 == 0){
                canvas.drawLine(viewWidth - width, start, viewWidth, start, paint);
                String scale = (5 * gapCount) + "";
                canvas.drawText(scale, viewWidth - 3 * width, start + density + 3, paint);
            }else{
                canvas.drawLine(viewWidth - height, start, viewWidth, start, paint);
            }
            start += gap;
            gapCount ++;
        }

        // Draw markers
        if (currentImage!=null && currentImage.isEnhanced()) {
            // isEnhanced() is only true for EnhancedImage instances, or this cast throws.
            float[] lesions = ((EnhancedImage) currentImage).getMarkers();
            for (int i = 0; i < lesions.length; i++) {
                Path path = new Path();
                // Each marker is a triangle with its tip on the right edge at the lesion depth in
                // pixels, 20 px wide and 30 px tall, filled with the white paint set for the
                // ruler.
                path.moveTo(viewWidth, (float) (lesions[i] / pixelSpacing));
                path.lineTo(viewWidth - 20, (float) (lesions[i] / pixelSpacing - 15));
                path.lineTo(viewWidth - 20, (float) (lesions[i] / pixelSpacing + 15));
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before the first size change both are 0, so the ruler then draws at most one tick.
        viewWidth = w;
        viewHeight = h;
    }

    public void setRevertMode(int mode) {
        // Only mode 1 turns revert mode on; any other value turns it off.
        if (mode == 1){
            revertMode = true;
        } else {
            revertMode = false;
        }
    }

    public void setGreenPoint(PointF greenPoint) {
        this.greenPoint = greenPoint;
        // Adjusts the caller's PointF in place: 70 px left but no further left than 40, then 15 px
        // down; an input x of 100 ends at 40.
        this.greenPoint.x -= 70;
        if(this.greenPoint.x < 40)
            this.greenPoint.x = 40;
        this.greenPoint.y += 15;
    }

    public void setAiData(Bitmap aiImage, ArrayList<PointF> marginPoints, float aiGrade, int aiGradeCount) {
        // Stores the references only; nothing is redrawn until the next invalidate.
        this.aiImage = aiImage;
        this.marginPoints = marginPoints;
        this.aiGrade = aiGrade;
        this.aiGradeCount = aiGradeCount;
    }

    public void setRawImage(RawImage ri, ImageViewer viewer, boolean isBiopsyR, boolean isRevert){
        if (ri == null){
            // Without a frame the view gets a blank bitmap of its own size, which createBitmap
            // rejects if the width or height is 0, so this needs a laid-out view; currentImage and
            // the other derived values keep their previous contents.
            image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            return;
        }
        currentImage = ri;
        Bitmap bitmap = viewer.renderFrame(ri);

        setImage(bitmap, viewer.getScaleFactor(), isBiopsyR, isRevert);
        // The viewer's minimum scale becomes the spacing that converts depths to pixels.
        pixelSpacing = viewer.getMinScale();
        // gainTable.coarseSteps must have an entry at ri.index.
        this.sampleCount = ri.imagingSetting.gainTable.coarseSteps[ri.index];
        PointF point = new PointF();
        point.x = 0;
        point.y = 0;
        setGreenPoint(viewer.mapPoint(point));
        float scale = viewer.getMinScale();
        // Horizontal centre of the frame's top row: a frameSize of 256 gives x = 127.
        PointF pointF = new PointF(ri.imagingSetting.tables.frameSize / 2f - 1, 0);

        PointF centerTop = viewer.mapPoint(pointF);
        // The internal bias is divided by the same scale to become a pixel offset below the mapped
        // top centre.
        float depth = SmartSetting.getInternalBias() / scale;
        this.probePoint = new PointF(centerTop.x, centerTop.y + depth);
        this.invalidate();
    }

}
