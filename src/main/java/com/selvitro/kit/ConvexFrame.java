package com.selvitro.kit;

/**
 * A sample frame for a convex probe.
 */
public class ConvexFrame extends SampleFrame {
}
