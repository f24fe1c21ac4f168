// Stand-in for HMS Scan Kit's HmsScan (Huawei's repository is not served here): one decoded code,
// its text, its type bit (see HmsScanAnalyzer) and the zoom the decoder asks for (1.0: none).
package com.huawei.hms.ml.scan;

import android.os.Parcel;
import android.os.Parcelable;

public class HmsScan implements Parcelable {
    private final String originalValue;
    private final int scanType;
    private final double zoomValue;

    HmsScan(String originalValue, int scanType, double zoomValue) {
        this.originalValue = originalValue;
        this.scanType = scanType;
        this.zoomValue = zoomValue;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public int getScanType() {
        return scanType;
    }

    public double getZoomValue() {
        return zoomValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalValue);
        dest.writeInt(scanType);
        dest.writeDouble(zoomValue);
    }

    public static final Creator<HmsScan> CREATOR = new Creator<HmsScan>() {
        @Override
        public HmsScan createFromParcel(Parcel in) {
            return new HmsScan(in.readString(), in.readInt(), in.readDouble());
        }

        @Override
        public HmsScan[] newArray(int size) {
            return new HmsScan[size];
        }
    };
}
