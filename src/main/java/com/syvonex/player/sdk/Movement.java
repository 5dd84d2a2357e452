/*
 * Immutable record of one movement: a type code and a delta, with readable text for logging.
 */
package com.syvonex.player.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class Movement {

    public final int move;
    public final double delta;


    /**
     * The annotation is kept only in source and limits no values, so any int is stored as move.
     */
    public Movement(@MovementType int type, double delta) {
        this.move = type;
        this.delta = delta;
    }

    @Override
    public String toString() {
        return "Movement{" +
                "move=" + move +
                ", delta=" + delta +
                '}';
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface MovementType { }
}
