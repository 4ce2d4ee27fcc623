package com.fenreria.sdk;

/**
 * Hears a FrameDrawable's messages other than redraws: FrameDrawable.MSG_START and MSG_STOP.
 */
public interface FrameListener {
    /**
     * what is FrameDrawable.MSG_START or MSG_STOP; compare it with those constants.
     */
    void onMessage(int what);
}
