// Stand-in for libGDX Cardboard backend's CardBoardApplicationListener: the viewer's per-frame and per-eye calls.
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.ApplicationListener;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

public interface CardBoardApplicationListener extends ApplicationListener {
    void onNewFrame(HeadTransform headTransform);

    void onDrawEye(Eye eye);

    void onFinishFrame(Viewport viewport);

    void onRendererShutdown();

    void onCardboardTrigger();
}
