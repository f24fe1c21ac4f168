package com.selvitro.kit;

/**
 * The geometry a frame is converted in; frames of one key share a converter (ModelCache).
 */
public abstract class RegionParams {

    public abstract String getKey();
}
