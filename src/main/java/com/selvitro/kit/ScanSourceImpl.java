package com.selvitro.kit;

/**
 * The scan session a ScanSource creates.
 */
public class ScanSourceImpl extends ScanController {
}
