/*
 * Keeps up to three RGBA buffers of one fan-shaped scan together with the geometry needed to place
 * them in a zoomable view. The constructor fixes pixelSpacing and the apex origin once, and every
 * mapping method depends on both. Forward mapping runs mapPoint then scaleToView, inverse mapping
 * runs toImageCoords then unmapPoint, and the tilted variants chain these same steps. View size
 * lives in viewWidth, viewHeight and zoom, and the overlay, mask and highlight getters crop or pad
 * each buffer row to the even width derived from them.
 */
package com.selvitro.kit;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Scan-converted image that maps scan coordinates (x = line index, y = depth sample) to view
 * pixels and back. probeRadius is the radius at depth zero, and its sign decides which way the fan
 * opens. angle is the total sweep in radians across sliceCount lines.
 */
public class DscImage extends GradientProvider {
    /**
     * Apex of the fan in raw image pixels; x is the horizontal centre and y comes from probeRadius
     * and pixelSpacing in the constructor.
     */
    public FloatPoint origin;
    /**
     * Stays null until setSourceParams, and while it is null getRampBitmap returns the default
     * provider's ramp instead of displayBitmap.
     */
    public DetectionResult sourceParams;
    public float angle;
    public Bitmap displayBitmap;
    public float pixelSpacing;
    /**
     * RGBA bytes, four per pixel, laid out as rows lines of imageWidth pixels, which is how
     * getThumbnail and getOverlay read it.
     */
    public byte[] mainPixels;
    public float spacing;
    public int rows;
    /**
     * Sample count along depth; the constructor multiplies it by spacing to get the depth span
     * added below the arc.
     */
    public float index;
    /**
     * Rewritten by every mapPointScaled call from its tilt angle; tiltSin and tiltCos feed the
     * final rotation there.
     */
    private double tiltSin = Math.sin(0.0d);
    private double tiltCos = Math.cos(0.0d);
    private double tiltTan = Math.tan(0.0d);
    public int imageWidth;
    public float probeRadius;
    public byte[] altPixels;
    public byte[] extraPixels;
    public int sliceCount;
    public int pitch;
    public float viewWidth;
    public String label;
    public float viewHeight;
    /**
     * View pixels per image pixel; it starts at 1, and setScale sets it to viewHeight divided by
     * rows.
     */
    public float zoom;
    private float tiltAngle = 0.0f;
    /**
     * Static, so one pair is shared by all instances; while a field is null, the matching getter
     * falls back to the default provider.
     */
    public static Bitmap fallbackInput = null;
    public static Bitmap fallbackOutput = null;
    /**
     * Constant true, so each "assertionsOff ||" test passes and none of the AssertionError throws
     * below is reached.
     */
    private static final boolean assertionsOff = true;

    /**
     * getDepth, getOffsetX, getSize and getCount each return the row count.
     */
    @Override
    public int getDepth() {
        return this.rows;
    }

    @Override
    public int getOffsetX() {
        return this.rows;
    }

    @Override
    public int getSize() {
        return this.rows;
    }

    /**
     * getLevel, getIndex and getStride return the displayed width in image pixels, rounded to the
     * nearest whole number and then down to an even one. For example, viewWidth 801 at zoom 1
     * gives 801.5, which is cast to 801, halved to 400 and doubled to 800.
     */
    @Override
    public int getLevel() {
        return (((int) ((this.viewWidth / this.zoom) + 0.5d)) / 2) * 2;
    }

    @Override
    public int getIndex() {
        return (((int) ((this.viewWidth / this.zoom) + 0.5d)) / 2) * 2;
    }

    @Override
    public int getStride() {
        return (((int) ((this.viewWidth / this.zoom) + 0.5d)) / 2) * 2;
    }

    /**
     * Stores the arguments as given, then derives pixelSpacing and origin; the view starts at zoom
     * 1 with viewWidth equal to width and viewHeight equal to rows.
     */
    public DscImage(String label, byte[] mainPixels, byte[] altPixels, byte[] extraPixels, int width, int rows, int sliceCount, int pitch, float probeRadius, float angle, int index, float spacing) {
        this.label = label;
        this.mainPixels = mainPixels;
        this.altPixels = altPixels;
        this.extraPixels = extraPixels;
        this.imageWidth = width;
        this.rows = rows;
        this.sliceCount = sliceCount;
        this.pitch = pitch;
        this.probeRadius = probeRadius;
        this.angle = angle;
        this.index = index;
        this.spacing = spacing;
        // pixelSpacing is the total depth divided by rows. For example, probeRadius 40, angle 1.0,
        // spacing 0.1, index 500 gives 40*(1-cos 0.5) ≈ 4.9, plus 50, which is 54.9. With 549 rows
        // that is 0.1 per pixel.
        double arcOffset = probeRadius * (1.0d - Math.cos(angle / 2.0d));
        double depthSpan = this.spacing * this.index;
        // For a negative probeRadius, the arc term uses -probeRadius minus the depth span as its
        // radius.
        double totalDepth = this.probeRadius < 0.0f ? (-this.probeRadius - depthSpan) * (1.0d - Math.cos(this.angle / 2.0d)) + depthSpan : arcOffset + depthSpan;
        // The division is done in double, so a rows value of 0 yields Infinity or NaN instead of
        // throwing.
        this.pixelSpacing = (float) (totalDepth / this.rows);
        FloatPoint pointf = new FloatPoint(0.0f, 0.0f);
        this.origin = pointf;
        // The apex sits on the horizontal centre. For a positive probeRadius its y is negative, so
        // it lies above row 0.
        this.origin.x = (this.imageWidth - 1) / 2.0f;
        float negArc = -probeRadius;
        // For a positive probeRadius, the outermost lines reach depth zero exactly on row 0. With
        // the numbers above, 40·cos 0.5/0.1 ≈ 351, so origin.y ≈ -351 and the centre line's
        // depth-zero point sits near row 49 (-351 + 400).
        this.origin.y = (float) ((negArc * Math.cos(angle / 2.0f)) / this.pixelSpacing);
        // For a negative probeRadius, the apex lies below row 0 at |probeRadius|/pixelSpacing. The
        // centre line's depth-zero point then lands on row 0, and deeper samples move toward the
        // apex.
        if (this.probeRadius < 0.0f) {
            this.origin.y = negArc / this.pixelSpacing;
        }
        this.zoom = 1.0f;
        this.viewWidth = (float) width;
        this.viewHeight = (float) rows;
    }

    @Override
    public float getViewWidth() {
        return this.viewWidth;
    }

    @Override
    public float getAngleSpan() {
        return this.angle;
    }

    @Override
    public float getScaleFactor() {
        return this.zoom;
    }

    @Override
    public float getScale() {
        return this.viewHeight;
    }

    @Override
    public float getViewSpacing() {
        return getScaledSpacing();
    }

    @Override
    public float getSampleSpacing() {
        return getSpacing();
    }

    /**
     * Physical length per view pixel; for example, pixelSpacing 0.1 at zoom 2 gives 0.05.
     */
    public float getScaledSpacing() {
        return this.pixelSpacing / this.zoom;
    }

    public float getSpacing() {
        return this.spacing;
    }

    @Override
    public int getCount() {
        return this.rows;
    }

    /**
     * copyPixelsFromBuffer copies the bytes unchanged into the ARGB_8888 bitmap, so bytes must
     * hold at least width·height·4 bytes in the bitmap's own memory layout.
     */
    public Bitmap bytesToBitmap(byte[] bytes, int width, int height) {
        if (bytes != null) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
            return bitmap;
        }
        return null;
    }

    @Override
    public void setViewWidth(float value) {
        // Because assertionsOff is true, any value is stored, including zero or a negative number.
        if (assertionsOff || value > 0.0f) {
            this.viewWidth = value;
            return;
        }
        throw new AssertionError();
    }

    public void setMainPixels(byte[] data) {
        this.mainPixels = data;
    }

    public void setAltPixels(byte[] data) {
        this.altPixels = data;
    }

    public void setExtraPixels(byte[] data) {
        this.extraPixels = data;
    }

    @Override
    public Bitmap getFillBitmap() {
        if (fallbackInput == null) {
            return GradientProvider.DEFAULT_PROVIDER.getFillBitmap();
        }
        return fallbackInput;
    }

    @Override
    public Bitmap getOutlineBitmap() {
        if (fallbackOutput == null) {
            return GradientProvider.DEFAULT_PROVIDER.getOutlineBitmap();
        }
        return fallbackOutput;
    }

    @Override
    public Bitmap getRampBitmap() {
        // displayBitmap is set together with sourceParams, so it is returned only after
        // setSourceParams has run.
        if (this.sourceParams == null) {
            return GradientProvider.DEFAULT_PROVIDER.getRampBitmap();
        }
        return this.displayBitmap;
    }

    @Override
    public Bitmap getThumbnail() {
        if (this.mainPixels == null) {
            return null;
        }
        // Source and target widths are equal, so padRows hands back mainPixels itself and the
        // bitmap keeps the native imageWidth whatever the zoom.
        return bytesToBitmap(padRows(this.mainPixels, this.rows, this.imageWidth, this.imageWidth), this.imageWidth, this.rows);
    }

    @Override
    public Bitmap getOverlay() {
        if (this.mainPixels == null) {
            return null;
        }
        // Fits each row to the displayed width; for example, imageWidth 600 with viewWidth 800 at
        // zoom 1 adds 100 zero-byte pixels on each side.
        int paddedWidth = (((int) ((this.viewWidth / this.zoom) + 0.5d)) / 2) * 2;
        return bytesToBitmap(padRows(this.mainPixels, this.rows, this.imageWidth, paddedWidth), paddedWidth, this.rows);
    }

    @Override
    public Bitmap getMask() {
        if (this.altPixels == null || this.altPixels.length < 1) {
            return null;
        }
        int paddedWidth = (((int) ((this.viewWidth / this.zoom) + 0.5d)) / 2) * 2;
        // The mask's own width is inferred from its length; for example, 480000 bytes over 400
        // rows is 300 pixels per row.
        return bytesToBitmap(padRows(this.altPixels, this.rows, (this.altPixels.length / this.rows) / 4, paddedWidth), paddedWidth, this.rows);
    }

    @Override
    public Bitmap getHighlight() {
        if (this.extraPixels == null) {
            return null;
        }
        int paddedWidth = (((int) ((this.viewWidth / this.zoom) + 0.5d)) / 2) * 2;
        // Infers the source width the same way as getMask.
        return bytesToBitmap(padRows(this.extraPixels, this.rows, (this.extraPixels.length / this.rows) / 4, paddedWidth), paddedWidth, this.rows);
    }

    /**
     * Adds half a pixel to reach the pixel centre. It then centres the raw width inside the view's
     * aspect width and scales by zoom. For example, 800/600*600 = 800, minus an imageWidth of 600,
     * gives a shift of 100.
     */
    public FloatPoint scaleToView(FloatPoint pnt) {
        FloatPoint point = new FloatPoint();
        point.x = pnt.x + 0.5f;
        point.y = pnt.y + 0.5f;
        point.x = (float) (((double) point.x) + ((((double) (this.viewWidth / this.viewHeight * this.rows)) - ((double) this.imageWidth)) / 2.0d));
        point.x *= this.zoom;
        point.y *= this.zoom;
        return point;
    }

    /**
     * Gives the apex in view terms: x at half the view width, and y as origin.y times zoom,
     * without the half-pixel step and centring shift that scaleToView applies.
     */
    @Override
    public FloatPoint getOffset() {
        FloatPoint point = new FloatPoint();
        point.x = (float) (((double) this.viewWidth) / 2.0d);
        point.y = this.origin.y * this.zoom;
        return point;
    }

    /**
     * res must not be null, since its bitmap is read at once.
     */
    public void setSourceParams(DetectionResult res) {
        this.sourceParams = res;
        this.displayBitmap = res.getBitmap();
    }

    /**
     * Undoes scaleToView in reverse order. For example, with zoom 2 and a centring shift of 100,
     * image x 10 goes to view x 221, and 221 comes back here as 110.5, then 110, then 10.
     */
    public FloatPoint toImageCoords(FloatPoint pnt) {
        FloatPoint outPoint = new FloatPoint();
        outPoint.x = pnt.x;
        outPoint.y = pnt.y;
        outPoint.x /= this.zoom;
        outPoint.y /= this.zoom;
        outPoint.x = (float) (outPoint.x - 0.5d);
        outPoint.y = (float) (outPoint.y - 0.5d);
        outPoint.x = (float) (((double) outPoint.x) - ((((double) (this.viewWidth / this.viewHeight * this.rows)) - ((double) this.imageWidth)) / 2.0d));
        return outPoint;
    }

    /**
     * value is the view height in pixels; for example, 1098 over 549 rows gives zoom 2. viewWidth
     * is left unchanged and needs its own setViewWidth call.
     */
    @Override
    public void setScale(float value) {
        this.viewHeight = value;
        this.zoom = value / ((float) this.rows);
    }

    @Override
    public FloatPoint mapPoint(FloatPoint point) {
        if (assertionsOff || point != null) {
            double lines = this.sliceCount - 1;
            double lineOffset = ((double) point.x) - (lines / 2.0d);
            // The radius is made positive for either sign of probeRadius. The sign is reapplied by
            // flipping y below.
            double radius = (((double) point.y) * ((double) this.spacing) + ((double) this.probeRadius)) * (this.probeRadius < 0.0f ? -1.0d : 1.0d);
            double d = (((double) this.angle) / lines) * lineOffset;
            // The sine gives the sideways offset and the cosine the downward one, so angle 0
            // points straight down from the apex.
            double sin = Math.sin(d) * radius;
            double cos = radius * Math.cos(d);
            FloatPoint pnt = new FloatPoint();
            pnt.x = (float) ((sin / ((double) this.pixelSpacing)) + ((double) this.origin.x));
            pnt.y = (float) ((cos / ((double) this.pixelSpacing)) + ((double) this.origin.y));
            if (this.probeRadius < 0.0f) {
                pnt.y = (float) (((-cos) / ((double) this.pixelSpacing)) + ((double) this.origin.y));
            }
            // The result is in zoomed view pixels, which is the form unmapPoint takes as input.
            return scaleToView(pnt);
        }
        throw new AssertionError();
    }

    // Converts a view point back to (line, depth) coordinates of the scan.
    @Override
    public FloatPoint unmapPoint(FloatPoint point) {
        if (assertionsOff || point != null) {
            FloatPoint point2 = toImageCoords(point);
            // Offsets from the apex in physical units, undoing the division by pixelSpacing in
            // mapPoint.
            double mapX = (point2.x - this.origin.x) * this.pixelSpacing;
            double mapY = (point2.y - this.origin.y) * this.pixelSpacing;
            double distance = Math.sqrt((mapX * mapX) + (mapY * mapY));
            double theta = Math.atan2(mapY, mapX);
            // Undoes the sign flip that mapPoint applies for a negative probeRadius.
            if (this.probeRadius < 0.0f) {
                distance = -distance;
                theta = -theta;
            }
            // atan2 measures from the x axis; subtracting from π/2 gives the angle from the
            // downward axis, which is the same d that mapPoint used.
            double phi = 1.5707963267948966d - theta;
            // Inverts radius = depth·spacing + probeRadius; for example, distance 45 with
            // probeRadius 40 and spacing 0.1 gives depth 50.
            double depth = (distance - this.probeRadius) / this.spacing;
            double line = (this.angle / 2.0d + phi) / (this.angle / (this.sliceCount - 1));
            FloatPoint p = new FloatPoint();
            p.x = (float) line;
            p.y = (float) depth;
            return p;
        }
        throw new AssertionError();
    }

    // Tilts the view point by the given angle in degrees around the probe origin and maps it back to scan coordinates.
    @Override
    public FloatPoint mapPointScaled(FloatPoint point, float f) {
        // Works in image pixels; the result goes back through scaleToView before unmapPoint, so
        // both directions share the view convention.
        FloatPoint point2 = toImageCoords(point);
        double radians = f / 180.0d * Math.PI;
        this.tiltSin = Math.sin(radians);
        this.tiltCos = Math.cos(radians);
        this.tiltTan = Math.tan(radians);
        FloatPoint pnt = new FloatPoint();
        // A probeRadius above 99999 is treated as flat geometry: the tilt becomes a shear, with
        // depth stretched by 1/cos.
        if (((double) this.probeRadius) > 99999.0d) {
            // For example, a tilt of 30° and y of 100 give depth 100/0.866 ≈ 115.5 and a sideways
            // shift of 100·0.577 ≈ 57.7.
            double depth = ((double) point2.y) / Math.cos(radians);
            double shift = ((double) point2.y) * Math.tan(radians);
            pnt.x = (float) (((double) point2.x) + shift);
            pnt.y = (float) depth;
        } else {
            double radius;
            double rotation;
            if (this.probeRadius < 0.0f) {
                // Radius of the depth-zero arc in image pixels; for example, 40/0.1 gives 400 for
                // either sign of probeRadius.
                radius = ((double) -this.probeRadius) / ((double) this.pixelSpacing);
            } else {
                radius = ((double) this.probeRadius) / ((double) this.pixelSpacing);
            }
            double pX = Math.sin(radians) * radius;
            float dx = point2.x - this.origin.x;
            float dy = point2.y - this.origin.y;
            // Distance of the point from the apex in pixels; a point on the apex makes it 0, and
            // the divisions below then give non-finite values.
            double distance = Math.sqrt(dx * dx + dy * dy);
            // The rotation picks where on the depth-zero arc the pivot c2 falls. asin and acos
            // return NaN when |pX| exceeds distance, and that NaN carries into the result.
            if (this.probeRadius < 0.0f) {
                if (radians > 0.0d) {
                    rotation = 1.5707963267948966d - radians - Math.acos(pX / distance);
                } else {
                    rotation = -(1.5707963267948966d - -radians - Math.acos(-pX / distance));
                }
            } else {
                rotation = -(radians >= 0.0d ? radians - Math.asin(pX / distance) : radians + Math.asin(-pX / distance));
            }
            pnt.x = point2.x - this.origin.x;
            pnt.y = point2.y - this.origin.y;
            FloatPoint ptmp = new FloatPoint();
            ptmp.x = (float) ((((double) pnt.x) * Math.cos(rotation)) - (((double) pnt.y) * Math.sin(rotation)));
            ptmp.y = (float) ((((double) pnt.x) * Math.sin(rotation)) + (((double) pnt.y) * Math.cos(rotation)));
            FloatPoint c2 = new FloatPoint();
            // Scaling by radius/distance moves the rotated apex-relative point onto the circle of
            // that radius, which gives the pivot c2 in image pixels.
            c2.x = (float) ((((double) ptmp.x) * radius / distance) + ((double) this.origin.x));
            c2.y = (float) ((((double) ptmp.y) * radius / distance) + ((double) this.origin.y));
            pnt.x = point2.x - c2.x;
            pnt.y = point2.y - c2.y;
            // Rotates the point about c2 by the opposite of the tilt angle, using the cached
            // tiltSin and tiltCos.
            ptmp.x = (float) ((((double) pnt.x) * this.tiltCos) - (((double) pnt.y) * (-this.tiltSin)) + ((double) c2.x));
            ptmp.y = (float) ((((double) pnt.x) * (-this.tiltSin)) + (((double) pnt.y) * this.tiltCos) + ((double) c2.y));
            pnt = ptmp;
        }
        FloatPoint mp = unmapPoint(scaleToView(pnt));
        return mp;
    }

    @Override
    public FloatPoint unmapPointScaled(FloatPoint pnt, float f) {
        // mp is the point's view position, and mp0 is the view position of depth zero on the same
        // line, which serves as the pivot.
        FloatPoint mp = mapPoint(pnt);
        double radians = (((double) f) / 180.0d) * Math.PI;
        // This writes into the caller's object, so the point passed in has y 0 when the method
        // returns.
        pnt.y = 0.0f;
        FloatPoint mp0 = mapPoint(pnt);
        double dx = mp.x - mp0.x;
        double dy = mp.y - mp0.y;
        // Rotates the offset from mp0 by +f degrees with the standard 2D rotation matrix.
        double rotatedX = Math.cos(radians) * dx - Math.sin(radians) * dy;
        double rotatedY = (dx * Math.sin(radians)) + (dy * Math.cos(radians));
        mp.x = (float) (((double) mp0.x) + rotatedX);
        mp.y = (float) (((double) mp0.y) + rotatedY);
        return mp;
    }

    // Crops or centre-pads each RGBA row from srcWidth to dstWidth pixels.
    public byte[] padRows(byte[] data, int rows, int srcWidth, int dstWidth) {
        // Equal widths return the input array itself, not a copy.
        if (srcWidth == dstWidth) {
            return data;
        }
        if (!assertionsOff && (rows <= 0 || srcWidth <= 0 || dstWidth <= 0)) {
            throw new AssertionError();
        } else if (assertionsOff || (srcWidth % 2 == 0 && dstWidth % 2 == 0)) {
            byte[] copy = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                copy[i] = data[i];
            }
            // Padded bytes stay zero. Each row is read as srcWidth·4 bytes, so data shorter than
            // rows·srcWidth·4 makes System.arraycopy throw IndexOutOfBoundsException.
            byte[] padded = new byte[(rows * dstWidth * 4)];
            if (srcWidth > dstWidth) {
                int row = 0;
                // Drops half the excess from the left; for example, going from 600 to 400 skips
                // 100 pixels and copies the next 400 of each row. An odd excess drops the extra
                // pixel on the right.
                int skip = (srcWidth - dstWidth) / 2;
                while (row < rows) {
                    System.arraycopy(copy, skip * 4 + (row * srcWidth * 4), padded, row * dstWidth * 4, dstWidth * 4);
                    row++;
                }
            } else {
                int row = 0;
                // Shifts each row right by half the gap; for example, going from 600 to 800 starts
                // each row 100 pixels (400 bytes) in. An odd gap leaves the extra zero pixel on
                // the right.
                int offset = (dstWidth - srcWidth) / 2;
                while (row < rows) {
                    System.arraycopy(copy, row * srcWidth * 4, padded, (offset * 4) + (row * dstWidth * 4), srcWidth * 4);
                    row++;
                }
            }
            return padded;
        } else {
            throw new AssertionError();
        }
    }
}
