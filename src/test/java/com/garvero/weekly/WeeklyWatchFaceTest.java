/*
 * Checks the weekly face's drawing and timing by reading pixels from a WatchFaceHost.Screen. start
 * pins the clock and binds a fresh engine, and the helpers find colours, count anti-aliased pixels
 * and read the hand's angle. Colours are compared against the app's colour resources and against
 * sample pixels of its drawables, with a per-channel tolerance. Scheduled main-looper tasks show
 * whether a minute timer is running, and receivers registered on the application show whether zone
 * changes are followed.
 */
package com.garvero.weekly;

import static com.garvero.weekly.WatchFaceHost.bind;
import static com.garvero.weekly.WatchFaceHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.garvero.R;
import com.garvero.weekly.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeeklyWatchFaceTest {

    /**
     * Wednesday 15:00 is 87 hours after Sunday midnight, and 87 of the week's 168 hours is 186.4°.
     */
    private static final String WEDNESDAY_3PM = "2026-12-16T15:00";
    /**
     * Used only to look up receivers on the application; it is never sent.
     */
    private static final Intent ZONE_CHANGED = new Intent(Intent.ACTION_TIMEZONE_CHANGED);

    private final Application app = RuntimeEnvironment.getApplication();
    private WatchFaceHost.Screen screen;

    @Before
    public void setUp() {
        // setClock reads times in the default zone, so UTC makes each time string here a UTC
        // instant.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        // Null restores the JVM's startup default zone, so no test leaves UTC or Tokyo behind for
        // the next one.
        TimeZone.setDefault(null);
    }

    /**
     * Replaces screen on each call, so the helpers below read the most recently bound engine's
     * bitmap.
     */
    private CanvasWatchFaceService.Engine start(String time, int size, boolean lowBitAmbient) {
        WatchFaceHost.setClock(LocalDateTime.parse(time));
        screen = new WatchFaceHost.Screen(size);
        return bind(screen, lowBitAmbient);
    }

    /**
     * handTip picks the drawable's top-centre pixel, otherwise its top-left pixel; the cast
     * requires the resource to load as a BitmapDrawable.
     */
    private int pixelOf(int drawable, boolean handTip) {
        Bitmap bitmap = ((BitmapDrawable) app.getDrawable(drawable)).getBitmap();
        return bitmap.getPixel(handTip ? bitmap.getWidth() / 2 : 0, 0);
    }

    /**
     * Compares only the three low bytes (blue, green, red), each within 24; alpha in the top byte
     * is not checked.
     */
    private static boolean near(int pixel, int color) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((pixel >> shift & 0xFF) - (color >> shift & 0xFF)) > 24) {
                return false;
            }
        }
        return true;
    }

    /** The first and last rows holding the colour, and how many pixels have it. */
    private int[] rowsOf(int color) {
        // Starts as {MAX_VALUE, -1, 0}, which is also the result when nothing matches; rows are
        // scanned top-down, so the last match sets rows[1].
        int[] rows = {Integer.MAX_VALUE, -1, 0};
        for (int y = 0; y < screen.bitmap.getHeight(); y++) {
            for (int x = 0; x < screen.bitmap.getWidth(); x++) {
                if (near(screen.bitmap.getPixel(x, y), color)) {
                    rows[0] = Math.min(rows[0], y);
                    rows[1] = y;
                    rows[2]++;
                }
            }
        }
        return rows;
    }

    /** Pixels above the time's baseline that are neither background nor time colour. */
    private int blendedTimePixels() {
        // The background is the bitmap's top-left pixel, and the match is exact, so every
        // anti-aliased edge pixel counts as blended.
        int time = app.getColor(R.color.time_color), background = screen.bitmap.getPixel(0, 0), blended = 0;
        // Only rows above height/2 - 30 are scanned, which is row 130 on a 320 screen, so the date
        // below is left out.
        for (int y = 0; y < screen.bitmap.getHeight() / 2 - 30; y++) {
            for (int x = 0; x < screen.bitmap.getWidth(); x++) {
                int pixel = screen.bitmap.getPixel(x, y);
                blended += pixel == time || pixel == background ? 0 : 1;
            }
        }
        return blended;
    }

    /** The hand's direction, in degrees clockwise from 12 o'clock, read on a circle about the centre. */
    private double handAngle() {
        int hand = pixelOf(R.drawable.hand, true), centre = screen.bitmap.getWidth() / 2;
        double x = 0, y = 0;
        // Samples 3600 points, one every 0.1°, on a circle at 0.85 of the radius, and sums the
        // unit vectors of the points that match the hand colour.
        for (int i = 0; i < 3600; i++) {
            double a = Math.toRadians(i / 10.0);
            // Screen y grows downward, hence centre minus cos: angle 0 points straight up and 90°
            // points right.
            if (near(screen.bitmap.getPixel((int) (centre + 0.85 * centre * Math.sin(a)),
                    (int) (centre - 0.85 * centre * Math.cos(a))), hand)) {
                x += Math.sin(a);
                y += Math.cos(a);
            }
        }
        // atan2(x, y) with x taken from sin gives clockwise degrees from 12, and +360 then % 360
        // turns -90 into 270. With no match both sums are 0 and the result is 0.
        return (Math.toDegrees(Math.atan2(x, y)) + 360) % 360;
    }

    private static boolean timerPending() {
        // A zero next-task time means nothing is scheduled on the main looper, so no minute timer
        // is pending.
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    }

    @Test
    public void crashReportingStartsWithTheProcess() {
        // The application starts before each test, so its start line is already in the log.
        assertTrue(ShadowLog.getLogsForTag("Crittercism").stream()
                .anyMatch(item -> item.msg.contains("YOUR_CRITTERCISM_APP_ID")));
    }

    @Test
    public void drawsBackgroundWeekHandTimeAndDate() {
        start(WEDNESDAY_3PM, 320, false);
        assertEquals(pixelOf(R.drawable.bg, false), screen.bitmap.getPixel(5, 5));
        assertEquals(186, handAngle(), 1);
        int[] time = rowsOf(app.getColor(R.color.time_color));
        int[] date = rowsOf(app.getColor(R.color.date_color));
        // The time must end at or above row 130 (centre 160 minus 30), and the date must lie
        // between the centre and row 220.
        assertTrue(time[2] > 0 && time[1] <= 160 - 30);
        assertTrue(date[2] > 0 && date[0] > 160 && date[1] <= 160 + 60);
    }

    @Test
    public void ambientModeRedrawsStopsTheTimerAndDropsAntiAliasOnLowBitScreens() {
        CanvasWatchFaceService.Engine engine = start(WEDNESDAY_3PM, 320, true);
        // Interactive drawing keeps anti-aliasing even on a low-bit screen.
        assertTrue(blendedTimePixels() > 0);
        int frames = screen.frames;
        engine.dispatchAmbientModeChanged(true);
        assertEquals(frames + 1, screen.frames);
        assertFalse(timerPending());
        assertEquals(0, blendedTimePixels());
        // Two minutes pass without a frame, because no timer runs in ambient mode; only the tick
        // below draws.
        idleFor(120_000);
        engine.onTimeTick();
        assertEquals(frames + 2, screen.frames);
        engine.dispatchAmbientModeChanged(false);
        assertEquals(frames + 3, screen.frames);
        assertTrue(timerPending());
        assertTrue(blendedTimePixels() > 0);
    }

    @Test
    public void redrawsAtEachMinuteWhileVisibleAndInteractive() {
        // Starting 42.5 s into the minute puts the next minute 17,500 ms away, so 17,499 ms leaves
        // one frame and 1 ms more draws the second.
        CanvasWatchFaceService.Engine engine = start("2026-12-16T15:00:42.500", 320, false);
        assertEquals(1, screen.frames);
        idleFor(17_499);
        assertEquals(1, screen.frames);
        idleFor(1);
        assertEquals(2, screen.frames);
        idleFor(60_000);
        assertEquals(3, screen.frames);
        // Once hidden, the timer stops, and two minutes draw nothing.
        engine.onVisibilityChanged(false);
        idleFor(120_000);
        assertEquals(3, screen.frames);
    }

    @Test
    public void followsTimeZoneChangesAndRereadsTheZoneWhenShownAgain() {
        CanvasWatchFaceService.Engine engine = start(WEDNESDAY_3PM, 320, false);
        WatchFaceHost.changeZone("Asia/Tokyo");
        // 15:00 UTC is 9 hours later in Tokyo, which is 96 of 168 hours, or 205.7°.
        assertEquals(206, handAngle(), 1); // Thursday 0:00 in Tokyo
        engine.onVisibilityChanged(false);
        assertFalse(shadowOf(app).hasReceiverForIntent(ZONE_CHANGED));
        // The zone changes while hidden and no broadcast is sent, so only re-reading the default
        // on show moves the hand: 82 hours gives 175.7°.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        engine.onVisibilityChanged(true);
        WatchFaceHost.idle();
        assertEquals(175, handAngle(), 1); // Wednesday 10:00 in New York
    }

    @Test
    public void registersTheZoneReceiverOnceWhileShown() {
        CanvasWatchFaceService.Engine engine = start(WEDNESDAY_3PM, 320, false);
        // A second visible call while already shown must not add a second receiver.
        engine.onVisibilityChanged(true);
        assertEquals(1, shadowOf(app).getReceiversForIntent(ZONE_CHANGED).size());
        engine.onVisibilityChanged(false);
        // Hiding twice must not fail, even though the receiver is already gone.
        engine.onVisibilityChanged(false);
        assertFalse(shadowOf(app).hasReceiverForIntent(ZONE_CHANGED));
    }

    @Test
    public void moto360GetsItsOwnBackground() {
        ShadowBuild.setModel("Moto 360 2nd Gen");
        start(WEDNESDAY_3PM, 320, false);
        assertEquals(pixelOf(R.drawable.bg360, false), screen.bitmap.getPixel(5, 5));
    }

    @Test
    public void textShrinksOnlyOnScreensNarrowerThan320() {
        int time = app.getColor(R.color.time_color);
        start(WEDNESDAY_3PM, 320, false);
        int[] base = rowsOf(time);
        start(WEDNESDAY_3PM, 400, false);
        int[] wide = rowsOf(time);
        start(WEDNESDAY_3PM, 200, false);
        int[] narrow = rowsOf(time);
        assertEquals(base[1] - base[0], wide[1] - wide[0]);
        // At 200 px the expected height is 1 - 120/520/2 - 0.1, about 0.785 of the 320 height,
        // within 2 px.
        assertEquals((base[1] - base[0]) * (1 - 120f / 520 / 2 - 0.1f), narrow[1] - narrow[0], 2);
    }

    @Test
    public void handSpansTheWeekFromSundayMidnightToSaturday11pm() {
        start("2026-12-13T00:00", 320, false);
        assertEquals(0, handAngle(), 1);
        // Saturday 23:00 is 167 of 168 hours, or 357.9°, so the hand stops one hour short of a
        // full turn.
        start("2026-12-19T23:00", 320, false);
        assertEquals(358, handAngle(), 1);
    }

    @Test
    public void formatsTimeWithoutLeadingZeroAndDateUpperCased() {
        // The millis are built in UTC to match setUp; 15:05 must show as 3:05, with no leading
        // zero.
        long millis = LocalDateTime.parse("2026-12-16T15:05").toInstant(ZoneOffset.UTC).toEpochMilli();
        assertEquals("3:05", StringUtils.getFormattedTimeString(millis, StringUtils.Type.WEEKLY));
        assertEquals("WED DEC 16", StringUtils.getFormattedDateString(millis, StringUtils.Type.WEEKLY));
    }
}
