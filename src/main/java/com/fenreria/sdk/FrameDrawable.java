/*
 * Animates an array of bitmaps: start resets to the first frame and posts a timed message to the
 * handler, and each invalidateSelf after the frame's delay steps to the next frame and posts the
 * next message, wrapping around. Stop cancels the pending step, leaving the current frame shown.
 * Both also post their own message for the handler.
 */
package com.fenreria.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays Bitmap frames in a loop, each for its own delay, drawing the current one into its bounds.
 * Its DrawableHandler redraws it on message -1 and hands start and stop to frameListeners.
 */
public class FrameDrawable extends Drawable {
    public static final int MSG_START = 0;
    public static final int MSG_STOP = 1;
    /**
     * Negative, so it never collides with the public start and stop codes.
     */
    static final int MSG_NEXT_FRAME = -1;

    /**
     * Copy-on-write, so adding a listener never disturbs an iteration already in progress.
     */
    final List<FrameListener> frameListeners = new CopyOnWriteArrayList<>();

    private final Bitmap[] frames;
    private final int[] delays;
    private final DrawableHandler handler;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int index;
    private boolean running;
    /**
     * Uptime at which the current frame's delay ends; invalidateSelf only advances once it is
     * reached.
     */
    private long nextFrameTime;

    /**
     * @param delays how long each frame shows, in milliseconds
     */
    public FrameDrawable(Bitmap[] frames, int[] delays) {
        this.frames = frames;
        this.delays = delays;
        this.handler = new DrawableHandler(this);
    }

    public void addFrameListener(FrameListener listener) {
        frameListeners.add(listener);
    }

    public void start() {
        // With no frames the drawable never runs, which keeps delays[index] and the modulo in
        // invalidateSelf from failing.
        if (running || frames.length == 0) {
            return;
        }
        running = true;
        index = 0;
        // Scheduled before invalidateSelf so nextFrameTime lies in the future and the first redraw
        // shows frame 0 instead of skipping it.
        scheduleNextFrame();
        handler.sendEmptyMessage(MSG_START);
        invalidateSelf();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Only the pending step is dropped; index keeps the frame that was showing.
        handler.removeMessages(MSG_NEXT_FRAME);
        handler.sendEmptyMessage(MSG_STOP);
    }

    private void scheduleNextFrame() {
        // For delays {100, 50} started at uptime 1000, frame 0 shows until 1100, then frame 1
        // until 1150.
        nextFrameTime = SystemClock.uptimeMillis() + delays[index];
        handler.sendEmptyMessageAtTime(MSG_NEXT_FRAME, nextFrameTime);
    }

    /**
     * Moves to the next frame once the current one's delay is over, then redraws.
     */
    @Override
    public void invalidateSelf() {
        // Calls before the deadline, such as from setAlpha, only redraw.
        if (running && SystemClock.uptimeMillis() >= nextFrameTime) {
            // With three frames, index 2 wraps to 0.
            index = (index + 1) % frames.length;
            scheduleNextFrame();
        }
        super.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (frames.length > 0) {
            // A null source rectangle draws the whole bitmap scaled to the bounds.
            canvas.drawBitmap(frames[index], null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells Drawable callers there is no intrinsic size.
        return frames.length > 0 ? frames[0].getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return frames.length > 0 ? frames[0].getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
