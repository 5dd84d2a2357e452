// Stand-in for the Cardboard SDK's HeadTransform: the head's view matrix for the current frame.
package com.google.vrtoolkit.cardboard;

public class HeadTransform {
    private final float[] headView;

    /** The viewer's head tracker keeps headView (column-major, world to head) up to date. */
    public HeadTransform(float[] headView) {
        this.headView = headView;
    }

    public void getHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }
}
