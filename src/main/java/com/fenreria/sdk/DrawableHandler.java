/*
 * Delivers frame messages to a FrameDrawable on the main thread. The next-frame code makes the
 * drawable invalidate itself, and any other code is passed to each of its frame listeners.
 */
package com.fenreria.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

class DrawableHandler extends Handler {
    /**
     * Held weakly so that queued messages do not keep the drawable reachable. Once it has been
     * collected, messages are ignored.
     */
    private final WeakReference<FrameDrawable> drawableRef;

    DrawableHandler(FrameDrawable drawable) {
        super(Looper.getMainLooper());
        this.drawableRef = new WeakReference<FrameDrawable>(drawable);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        final FrameDrawable drawable = drawableRef.get();
        if (drawable == null) {
            return;
        }
        // 绘制消息
        if (msg.what == FrameDrawable.MSG_NEXT_FRAME) {
            drawable.invalidateSelf();
        } else {
            for (FrameListener l : drawable.frameListeners) {
                l.onMessage(msg.what);
            }
        }
    }
}
