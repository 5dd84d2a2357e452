/*
 * Chooses whether movements are applied with or without camera calibration.
 */
package com.syvonex.player.sdk;

public enum MovementsMode {
    WITH_CAMERA_CALIBRATION,
    WITHOUT_CAMERA_CALIBRATION
}
