package com.selvitro.kit;

/**
 * An imaging mode of the register-protocol probe (ProbeDataParser.primaryMode/secondaryMode).
 */
public class ImagingMode {
}
