package com.selvitro.kit;

/**
 * The probe family DeviceHub.parseSsid recognises by its SSID line: frames of tables.frameSize
 * lines of 512 samples, a convex array of 20 mm radius spanning 60 degrees, sampled at 40 MHz
 * divided per zoom index so that 512 samples reach 40, 60, 80 or 100 mm, shown in gray.
 */
public class CinemaSeries extends DefaultLayer {

    public CinemaSeries(String ssid) {
        super(ssid);
        gainTable.count = tables.frameSize;
        gainTable.itemSize = 512;
        gainTable.lowIndex = gainTable.count;
        gainTable.highIndex = gainTable.itemSize;
        gainTable.sensitivity = 20.0f;
        gainTable.offset = (float) Math.toRadians(60);
        gainTable.gainScale = 40000000.0f;
        for (int i = 0; i < 4; i++) {
            gainTable.divisors[i] = 4 + 2 * i;
            gainTable.coarseSteps[i] = gainTable.itemSize;
            gainTable.fineSteps[i] = 40 + 20 * i;
        }
        // Packed as the converters read it: red in the low byte, alpha in the high byte.
        for (int v = 0; v < 256; v++) {
            gainTable.curveLut[v] = 0xFF000000 | v << 16 | v << 8 | v;
        }
    }
}
