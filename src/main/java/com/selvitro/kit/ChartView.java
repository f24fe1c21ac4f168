package com.selvitro.kit;

/**
 * A setting shown as a chart: split into three steer levels or not, and its values by row.
 */
public interface ChartView {

    boolean isSplit();

    float[] getValues(int row);

    float[] getRowValues(int row);
}
