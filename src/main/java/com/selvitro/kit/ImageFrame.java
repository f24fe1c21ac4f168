package com.selvitro.kit;

/**
 * Raw pixels to display: rawData with width and height.
 */
public class ImageFrame extends RawImage {
}
