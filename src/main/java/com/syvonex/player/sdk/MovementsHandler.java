/*
 * Contract for components that move a view in response to gestures or sensors: drags, per-axis
 * shifts, zoom, roll and rotation-matrix updates, plus a readiness check.
 */
package com.syvonex.player.sdk;

interface MovementsHandler {

    boolean isInitiated();

    void moveFrom(double x, double y);

    void moveTo(double x, double y);

    void moveX(double deltaX);

    void moveY(double deltaY);

    void zoom(double scale, float focusX, float focusY);

    void zoom(double scale);

    void roll(double angle);

    void move(double x, double y);

    void move(double[] rotationMatrix, boolean reset);

}
