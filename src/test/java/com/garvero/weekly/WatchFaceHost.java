/*
 * Hosts the weekly watch face inside a Robolectric test the way a watch would. A bitmap-backed
 * Screen acts as the engine's surface, and bind creates the service's engine and makes it visible.
 * setClock, changeZone and nextMinute then move the clock and the zone, while idle and idleFor run
 * the main looper. run reads watch.* system properties, replays those steps in a fixed order,
 * saves the last frame as a PNG and prints the captured log. WeeklyWatchFaceTest imports these
 * static helpers, so the same call order applies there.
 */
package com.garvero.weekly;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.garvero.weekly.services.WeeklyWatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

/**
 * Does the watch's part: Robolectric starts the application from the manifest, and this binds
 * the watch face, hands its engine a screen and drives it. Run by the README's start command;
 * the tests reuse its steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost {

    /** A square screen: the SurfaceHolder whose canvas draws into one bitmap. */
    static class Screen implements SurfaceHolder {
        /**
         * Every canvas handed out draws into this one bitmap, so after a redraw it holds the
         * latest frame.
         */
        final Bitmap bitmap;
        /**
         * Counts posted frames, one per unlockCanvasAndPost, so tests can tell whether a redraw
         * happened.
         */
        int frames;

        Screen(int size) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        /**
         * Each lock makes a new Canvas over the same bitmap, and nothing clears the bitmap between
         * frames, so each draw paints over the previous one.
         */
        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        /**
         * The dirty rectangle is ignored and the whole bitmap is given.
         */
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
        /**
         * The engine's onDraw receives these bounds, so the face lays itself out to the Screen's
         * size.
         */
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Surface getSurface() { return null; }
    }

    /**
     * The time is read in the JVM's default zone, so the same text gives a different instant after
     * TimeZone.setDefault.
     */
    static void setClock(LocalDateTime time) {
        SystemClock.setCurrentTimeMillis(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /** Binds the service and shows its engine on a screen, as a watch does when the face is picked. */
    static CanvasWatchFaceService.Engine bind(Screen screen, boolean lowBitAmbient) {
        CanvasWatchFaceService.Engine engine = Robolectric.setupService(WeeklyWatchFaceService.class).onCreateEngine();
        // The holder is handed over before anything else, because every later draw locks its
        // canvas.
        engine.onCreate(screen);
        Bundle properties = new Bundle();
        properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBitAmbient);
        properties.putBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false);
        engine.onPropertiesChanged(properties);
        engine.onVisibilityChanged(true);
        // Runs posted main-looper work so the first frame is drawn before returning; the tests
        // count it as frame 1.
        idle();
        return engine;
    }

    /** Changes the zone as the system does. */
    static void changeZone(String zone) {
        // The default zone changes before the broadcast, so a receiver that reads the default zone
        // already sees the new one.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        // Broadcasts are delivered through the main looper, so without this no receiver would run.
        idle();
    }

    /** Lets the clock run to the next minute, ticking there in ambient mode as the system does. */
    static void nextMinute(CanvasWatchFaceService.Engine engine) {
        // Idles up to the next whole minute: at 42,500 ms past the minute it waits 17,500 ms, and
        // exactly on a minute it waits a full 60,000.
        idleFor(60_000 - ShadowSystem.currentTimeMillis() % 60_000);
        // Interactive redraws come from the engine's own posted work, but in ambient mode only an
        // explicit onTimeTick draws.
        if (engine.isInAmbientMode()) {
            engine.onTimeTick();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() throws Exception {
        String time = System.getProperty("watch.time", LocalDateTime.now().toString());
        String model = System.getProperty("watch.model", android.os.Build.MODEL);
        int size = Integer.getInteger("watch.size", 320);
        // Boolean.getBoolean is true only when the property holds "true", so an unset property
        // means false.
        boolean lowBit = Boolean.getBoolean("watch.lowbit");
        String zone = System.getProperty("watch.zone");
        boolean ambient = Boolean.getBoolean("watch.ambient");
        int minutes = Integer.getInteger("watch.minutes", 0);

        // Clock and model are set before bind, because the first frame is drawn during bind.
        setClock(LocalDateTime.parse(time));
        ShadowBuild.setModel(model);
        Screen screen = new Screen(size);
        CanvasWatchFaceService.Engine engine = bind(screen, lowBit);
        if (zone != null) {
            changeZone(zone);
        }
        // Ambient mode is entered after any zone change, so the minutes below then tick through
        // onTimeTick.
        if (ambient) {
            engine.dispatchAmbientModeChanged(true);
        }
        for (int i = 0; i < minutes; i++) {
            nextMinute(engine);
        }

        // The path is relative to the working directory, and mkdirs creates target/watch if it is
        // missing; each run overwrites the file.
        File frame = new File("target/watch/frame.png");
        frame.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(frame)) {
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Prints every line Robolectric captured, including the crash reporter's start line.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        System.out.printf("time=%s model=%s size=%d lowbit=%s zone=%s ambient=%s minutes=%d%n",
                time, model, size, lowBit, zone, ambient, minutes);
        System.out.println("frames drawn: " + screen.frames + "; last frame: " + frame.getAbsolutePath());
    }
}
