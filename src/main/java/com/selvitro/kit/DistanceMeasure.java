/*
 * Measures the vertical gap between two horizontal dashed lines placed by two presses on an
 * annotation shape. The first and second presses create the two handles. Later drags and nudges
 * move only the second handle, and only while it stays more than 2 scaled units below the first.
 * The draw method renders both lines across the full canvas width and a label showing the
 * distance.
 */
package com.selvitro.kit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.mimero.smartkit.R;
import com.mimero.smartkit.view.SmartFragment;

import java.text.DecimalFormat;

public class DistanceMeasure extends AnnotationShape {
	
	public AnchorHandle firstHandle = null;
	public AnchorHandle secondHandle = null;
	public AnchorHandle selectedHandle = null;
	/**
	 * Set when a drag reaches y <= 0 and the second line is snapped. The draw method then paints
	 * that line red, and the next accepted move clears the flag.
	 */
	public boolean handleClampedToTop = false;
	

	private void drawLabel(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setTextSize(size);
		paint.setPathEffect(new DashPathEffect(new float[]{5, 15, 5, 15}, 2));
		
		// The pattern keeps one decimal, so 12.34 becomes "12.3".
		DecimalFormat format = new DecimalFormat("##0.0");
		if(firstHandle != null && secondHandle != null) {
			float distance = getDistance();
			String d = appContext.getResources().getString(R.string.BackFact) + format.format(distance) + "mm";
			canvas.drawText(d, bounds.left + Handle.defaultSize / 2.0f, (float) (bounds.top + radius * 0.7), paint);
		}
		else {
			String d = appContext.getResources().getString(R.string.BackFact) + "--mm";
			canvas.drawText(d, bounds.left + Handle.defaultSize / 2.0f, (float) (bounds.top + radius * 0.7), paint);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if(selected) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			// ARGB value for a semi-transparent green fill over the bounds.
			paint.setColor(0x7000FF00);
			canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);	
		}
		
		Paint paint = new Paint();
		paint.setStrokeWidth(2 * SmartFragment.pxPerDp);
		paint.setColor(Color.parseColor("#ffcc00"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setPathEffect(new DashPathEffect(new float[]{15, 20, 15, 20}, 2));
		if(firstHandle != null) {
			Path path = new Path();
			path.moveTo(0, firstHandle.centerY);
			path.lineTo(canvas.getWidth(), firstHandle.centerY);
			canvas.drawPath(path, paint);
			
			if(secondHandle != null) {
				// One Paint serves both lines, so the width and colour changes made here reach
				// only the second line, because the first is already drawn.
				if(selectedHandle == secondHandle) {
					paint.setStrokeWidth(3 * SmartFragment.pxPerDp);
				}
				
				if(handleClampedToTop) {
					paint.setColor(Color.RED);
				}
				
				path = new Path();
				path.moveTo(0, secondHandle.centerY);
				path.lineTo(canvas.getWidth(), secondHandle.centerY);
				canvas.drawPath(path, paint);
			}
		}	
		drawLabel(canvas);
	}

	@Override
	public AnchorHandle getHandle() {
		return selectedHandle;
	}

	@Override
	public void nudgeDown() {
		if(secondHandle != null) {
			// A step of 0.1 scaled units, for example 0.2 px when scale is 0.5. Callers assume
			// firstHandle exists, which holds once onPress has created the second handle.
			float y = secondHandle.centerY + 0.1f / scale;
			if((y - firstHandle.centerY) * scale > 2 ) {
				secondHandle.centerY = y;
			}	
		}
	}
	
	@Override
	public void nudgeUp() {
		if(secondHandle != null) {
			float y = secondHandle.centerY - 0.1f / scale;
			if((y - firstHandle.centerY) * scale > 2 ) {
				secondHandle.centerY = y;
			}
		}
	}
	
	/**
	 * Get distance between two anchor handles
	 * @return Distance between, rounded to one decimal. 
	 */
	public float getDistance() {
		// Worked example: a 100 px gap at scale 0.5 gives 100 × 0.5 × 0.98 = 49. Then 12.34 rounds
		// as (int)(123.4 + 0.5) = 123, giving 12.3.
		float x = Math.abs(secondHandle.centerY - firstHandle.centerY) * scale * 0.98f;
		return ((int)(x * 10.0f + 0.5f)) / 10.0f;
	}	

	@Override
	public void onPress(PointF point) {	
		// The first press sets the first line and the second press sets the second. Any further
		// presses are ignored.
		if(firstHandle == null) {
			firstHandle = new AnchorHandle(point.x, point.y, anchorType);	
			selectedHandle = null;
		} else {
			if(secondHandle == null) {
				secondHandle = new AnchorHandle(point.x, point.y, anchorType);	
				selectedHandle = null;
			}
		}
	}

	@Override
	public boolean isVisible() {
		return firstHandle != null && secondHandle != null;
	}

	@Override
	public boolean isFixed() {
		return true;
	}	
	
	@Override
	public Handle hitTest(PointF point) {
		if(secondHandle != null) {
			// Only the y distance counts, with an 80 px tolerance, so a press anywhere along the
			// line selects it.
			if(Math.abs(point.y - secondHandle.centerY) < 80.0f) {
				selectedHandle = secondHandle;
			}
			else {
				selectedHandle = null;
			}
			
			if(selectedHandle != null) {
				return this;
			}
		}
	
		// Reached when no second line exists or the press missed it. This clears the shape's
		// selection too.
		selectedHandle = null;
		selected = false;
		return null;
	}

	@Override
	public void update() {
		selectedHandle = null;
		selected = false;
	}
	
	@Override
	public void setBitmaps(Bitmap anchor1, Bitmap anchor2) {
		super.setBitmaps(anchor1, anchor2);
	}

	@Override
	public void moveBy(float x, float y) {	
		if(selectedHandle != null) {
			// A move that would leave less than 2 scaled units below the first line is dropped.
			// The handle and the clamp flag then stay as they were.
			if((y - firstHandle.centerY) * scale > 2) {
				selectedHandle.centerX = x;
				selectedHandle.centerY = y;
				handleClampedToTop = false;
			}
			
		}
		else {
			if(secondHandle != null) {
				if(y <= 0) {
					// Dragged off the top: snap the second line to a fixed distance below the first
					handleClampedToTop = true;
					secondHandle.centerX = firstHandle.centerX;
					// The offset 30 / scale / 0.98 makes getDistance return exactly 30.0.
					secondHandle.centerY = firstHandle.centerY + 30 / scale / 0.98f;
				}
				else if((y - firstHandle.centerY) * scale > 2) {
					secondHandle.centerX = x;
					secondHandle.centerY = y;
					handleClampedToTop = false;
				}
			}
		}
	}
}
