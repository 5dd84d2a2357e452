/*
 * Describes one camera movement request in one of two forms: an x/y position or a rotation matrix,
 * with the base delta fixed at 0.
 */
package com.syvonex.player.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CameraMovement extends Movement {

    public final double x;
    public final double y;
    public final double [] rotationMatrix;

    public CameraMovement(@CameraMovementType int type, double x, double y ) {
        super(type, 0);
        this.x = x;
        this.y = y;
        // Position movements carry no matrix, so consumers must check which form they received.
        this.rotationMatrix = null;
    }

    public CameraMovement(int type, double []  rotationMatrix) {
        super(type, 0);
        this.x = 0;
        this.y = 0;
        // Keeps the caller's array reference, so later changes to that array show through.
        this.rotationMatrix = rotationMatrix;
    }

    @Override
    public String toString() {
        // The rotation matrix is left out of the text.
        return "CameraMovement{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }


    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraMovementType { }
}
