/*
 * Drives FrameDrawable on Robolectric's paused main looper. Two frames with delays of 100 and 200
 * ms are played, the looper clock is moved forward by each delay, and a recording Canvas shows
 * which bitmap draw picked. The test also counts invalidateDrawable calls and checks that frame
 * listeners hear only start and stop.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameDrawableTest {
    private Bitmap drawn;
    private int invalidations;

    /**
     * A Canvas that only remembers the last bitmap passed to drawBitmap, so the frame draw chose
     * can be compared by identity.
     */
    private final Canvas canvas = new Canvas() {
        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            drawn = bitmap;
        }
    };

    @Test
    public void playsEachFrameForItsDelayAndTellsListeners() {
        Bitmap first = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        FrameDrawable drawable = new FrameDrawable(new Bitmap[]{first, second}, new int[]{100, 200});
        List<Integer> messages = new ArrayList<>();
        // Listeners get message codes; only MSG_START and MSG_STOP are expected, not one message
        // per frame.
        drawable.addFrameListener(messages::add);
        drawable.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidations++;
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });

        drawable.start();
        // idle runs the tasks that start posted and that are due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        drawable.draw(canvas);
        assertSame(first, drawn);
        int before = invalidations;

        // Moving forward by the first frame's 100 ms must switch to the second frame and
        // invalidate exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drawable.draw(canvas);
        assertSame(second, drawn);
        assertEquals(before + 1, invalidations);

        // After the second frame's 200 ms the animation wraps back to the first frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        drawable.draw(canvas);
        assertSame(first, drawn);

        drawable.stop();
        // A full second after stop the frame no longer changes, which shows that no more frame
        // switches were scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        drawable.draw(canvas);
        assertSame(first, drawn);
        assertEquals(2, messages.size());
        assertEquals(FrameDrawable.MSG_START, (int) messages.get(0));
        assertEquals(FrameDrawable.MSG_STOP, (int) messages.get(1));
    }
}
