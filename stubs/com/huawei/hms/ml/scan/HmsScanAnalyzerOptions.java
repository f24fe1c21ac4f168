// Stand-in for HMS Scan Kit's HmsScanAnalyzerOptions (Huawei's repository is not served here): the
// code types to look for (type bits, OR-ed) and photo mode (a still picture: decode harder).
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    final int types;
    final boolean photoMode;

    private HmsScanAnalyzerOptions(int types, boolean photoMode) {
        this.types = types;
        this.photoMode = photoMode;
    }

    public static class Creator {
        private int types;
        private boolean photoMode;

        public Creator setHmsScanTypes(int... types) {
            this.types = 0;
            for (int type : types) {
                this.types |= type;
            }
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(types, photoMode);
        }
    }
}
