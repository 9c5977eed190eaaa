/*
 * Draws a Wear watch face whose single hand angle advances with the weekday and hour, with the
 * time and date printed as text over a background image. The service only creates the engine. The
 * engine loads bitmaps and paints once in onCreate. Each onDraw then refreshes the shared Time,
 * scales the background and hand to the screen bounds, rotates the hand and centers the two
 * strings. While visible and interactive, a Handler requests a redraw at each minute boundary, and
 * in ambient mode onTimeTick takes over. A time-zone receiver is registered only while visible and
 * resets the Time when the zone changes.
 */
package com.garvero.weekly.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;

import com.garvero.R;
import com.garvero.weekly.model.OriginPosition;
import com.garvero.weekly.utils.StringUtils;

import java.util.TimeZone;

public class WeeklyWatchFaceService extends CanvasWatchFaceService {

    @Override
    public Engine onCreateEngine() {
        return new WeeklyWatchFaceEngine();
    }

    private class WeeklyWatchFaceEngine extends Engine {

        /**
         * Degrees per weekday: seven steps of 51.5 cover 360.5, so weekDay 6 starts at 309
         * degrees.
         */
        private static final double DAY_ANGLE_CONST = 51.5;
        /**
         * Degrees per hour within a day: hour 23 adds (int) 49.45 = 49, which stays inside the
         * 51.5-degree day step.
         */
        private static final double HOUR_ANGLE_CONST = 2.15;
        /**
         * Reference screen width in pixels. Narrower screens shrink the text in onDraw, while
         * equal or wider ones leave it at its base size.
         */
        private static final int SCREEN_SIZE_BASE_LINE = 320;

        private static final int MSG_UPDATE_TIME = 0;
        /**
         * One minute, used both as the redraw period and as the boundary the delay aligns to.
         */
        private static final long UPDATE_RATE_DELAY_MS = 1000 * 60;

        /**
         * Tracks registration so the register and unregister helpers act at most once per state
         * change.
         */
        private boolean mRegisteredTimeZoneReceiver = false;
        private boolean mLowBitAmbient;
        private boolean mBurnInProtection;
        private boolean mAmbient;

        private Paint mHandPaint;
        private Time mTime;

        private final TextPaint mTimeTextPaint = new TextPaint();
        /**
         * Base sizes read from resources. onDraw always derives the drawn size from these, so the
         * shrinking does not compound across frames.
         */
        private float timeTextSize;

        private final TextPaint mDateTextPaint = new TextPaint();
        private float dateTextSize;

        private Bitmap mBackgroundBitmap;
        /**
         * Scaled copies are cached across frames and rebuilt only when the bounds size changes.
         */
        private Bitmap mBackgroundScaledBitmap;
        private Bitmap mHandBitmap;
        private Bitmap mHandScaledBitmap;


        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        // The chain reschedules itself only while visible and interactive, so it
                        // stops once the face goes ambient or hidden.
                        if(shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Waits until the next whole minute: at 15000 ms past a minute, the
                            // delay is 60000 - 15000 = 45000.
                            long delayMs = UPDATE_RATE_DELAY_MS - (timeMs % UPDATE_RATE_DELAY_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                    default:
                }
            }
        };

        /**
         * Restarts the update timer if it should be running
         */
        private void updateTimer() {
            // Dropping pending messages first keeps repeated calls from running two
            // self-rescheduling chains at once.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if(shouldTimerBeRunning()) {
                // Sent with no delay so the face redraws at once, and the handler then aligns
                // later redraws to the minute.
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * @return true if the timer should be running
         */
        private boolean shouldTimerBeRunning() {
            // In ambient mode redraws come from onTimeTick instead of this timer.
            return isVisible() && !isInAmbientMode();
        }

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets the Time to the zone named in the broadcast extra before reading the
                // clock, so hour and weekDay follow the new zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
                invalidate();
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // The system clock is hidden because the face draws its own time, and notification
            // cards peek in short, translucent form.
            setWatchFaceStyle(new WatchFaceStyle.Builder(WeeklyWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setShowSystemUiTime(false)
                    .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setHotwordIndicatorGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                    .build());

            Resources resources = WeeklyWatchFaceService.this.getResources();

            timeTextSize = resources.getDimension(R.dimen.time_text_size);
            dateTextSize = resources.getDimension(R.dimen.date_text_size);

            Drawable fillDrawable;

            // The device model string selects a separate background image for the Moto 360.
            if (Build.MODEL.contains("Moto 360")) {
                fillDrawable = resources.getDrawable(R.drawable.bg360);
                Log.v("ERC", "IT's a 360");
            } else {
                fillDrawable = resources.getDrawable(R.drawable.bg);
            }

            // The cast requires bitmap resources; any other drawable type throws
            // ClassCastException here.
            mBackgroundBitmap = ((BitmapDrawable) fillDrawable).getBitmap();

            Drawable handDrawable = resources.getDrawable(R.drawable.hand);

            mHandBitmap = ((BitmapDrawable) handDrawable).getBitmap();

            mHandPaint = new Paint();
            mHandPaint.setAntiAlias(true);
            // Filtering smooths the hand bitmap when the rotation matrix resamples it.
            mHandPaint.setFilterBitmap(true);

            mTime = new Time();

            Typeface typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
            mTimeTextPaint.setColor(resources.getColor(R.color.time_color));
            mTimeTextPaint.setTextSize(timeTextSize);
            mTimeTextPaint.setTypeface(typeface);
            mTimeTextPaint.setAntiAlias(true);

            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
            mDateTextPaint.setColor(resources.getColor(R.color.date_color));
            mDateTextPaint.setTextSize(dateTextSize);
            mDateTextPaint.setTypeface(typeface);
            mDateTextPaint.setAntiAlias(true);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            // Both flags default to false when the platform omits them.
            mLowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            // isInAmbientMode() already holds the new mode here, so the last mode seen is kept in
            // mAmbient for the comparison.
            boolean wasInAmbientMode = mAmbient;
            mAmbient = inAmbientMode;
            super.onAmbientModeChanged(inAmbientMode);
            if (inAmbientMode != wasInAmbientMode) {
                // On low-bit ambient screens, the hand and time text are drawn aliased while
                // ambient and anti-aliased again on return.
                if (mLowBitAmbient) {
                    boolean antiAlias = !inAmbientMode;
                    mHandPaint.setAntiAlias(antiAlias);
                    mTimeTextPaint.setAntiAlias(antiAlias);
                }
                invalidate();
                // Starts or stops the minute timer to match the new mode.
                updateTimer();
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            super.onDraw(canvas, bounds);
            // The Time is refreshed on every frame, so the hand and strings follow the clock
            // whatever triggered the redraw.
            mTime.setToNow();
            int screenShapeWidth = bounds.width();
            int screenShapeHeight = bounds.height();
            int widthDiff = SCREEN_SIZE_BASE_LINE - screenShapeWidth;
            int widthSum = screenShapeWidth + SCREEN_SIZE_BASE_LINE;
            Log.v("DIFF", "Width: " + screenShapeWidth);
            // Example for a 280-pixel width: diff 40, sum 600, ratio 0.0667, modifier 0.0333 plus
            // 0.1 = 0.1333, so text is drawn at about 86.7% of its base size.
            float sizeRatio = ((float)widthDiff)/widthSum;
            float sizeModifier = sizeRatio / 2;
            // Widths of 320 or more give a modifier of zero or less and skip resizing, while any
            // narrower width shrinks the text by at least 10% because of the added 0.1.
            if(sizeModifier > 0) {
                sizeModifier += 0.1f;
                float newTextSize = (timeTextSize * sizeModifier);
                Log.v("DIFF", "New Size: " + newTextSize);
                mTimeTextPaint.setTextSize(timeTextSize - newTextSize);
                newTextSize = (dateTextSize * sizeModifier);
                mDateTextPaint.setTextSize(dateTextSize - newTextSize);
            }

            // The background is stretched to the full bounds and drawn at the origin without a
            // paint.
            mBackgroundScaledBitmap = createScaledBitmap(screenShapeWidth, screenShapeHeight, mBackgroundBitmap, mBackgroundScaledBitmap);
            canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);

            // The hand is scaled to the full bounds, so its center lands on the screen center
            // before rotation.
            mHandScaledBitmap = createScaledBitmap(screenShapeWidth, screenShapeHeight, mHandBitmap, mHandScaledBitmap);

            Matrix matrix = getHandRotationMatrix(mTime, mHandScaledBitmap, bounds);

            canvas.drawBitmap(mHandScaledBitmap, matrix, mHandPaint);

            // Both strings are built from the same millisecond value, so the time and date agree
            // within one frame.
            String timeString = StringUtils.getFormattedTimeString(mTime.toMillis(false), StringUtils.Type.WEEKLY);

            OriginPosition timeStartPosition = calculateStringCenterOriginPosition(bounds, timeString, mTimeTextPaint);
            // The time baseline sits 30 pixels above center and the date's sits 60 below. These
            // offsets are fixed pixels and do not scale with the text.
            canvas.drawText(timeString, timeStartPosition.startX, timeStartPosition.startY - 30.0f, mTimeTextPaint);

            String dateString = StringUtils.getFormattedDateString(mTime.toMillis(false), StringUtils.Type.WEEKLY);

            OriginPosition dateStartPosition = calculateStringCenterOriginPosition(bounds, dateString, mDateTextPaint);
            canvas.drawText(dateString, dateStartPosition.startX, dateStartPosition.startY + 60.0f, mDateTextPaint);
        }

        private Matrix getHandRotationMatrix(Time time, Bitmap handScaledBitmap, Rect bounds) {
            int day = time.weekDay;

            int hour = time.hour;

            // Each product is truncated separately: weekDay 3 at hour 15 gives (int) 154.5 + (int)
            // 32.25 = 154 + 32 = 186 degrees. weekDay counts from Sunday as 0, so Sunday at hour 0
            // is 0 degrees.
            int angle = (int) (day * DAY_ANGLE_CONST) + (int) (hour * HOUR_ANGLE_CONST);

            Log.v("ERC", "Day: " + day + " Hour: " + hour + " Angle: " + angle);

            Matrix matrix = new Matrix();

            // The pivot is the bitmap's center, and integer division drops the half pixel on odd
            // sizes.
            float originalHandX = handScaledBitmap.getWidth()/2;
            float originalHandY = handScaledBitmap.getHeight()/2;
            float center_x = bounds.width()/2;
            float center_y = bounds.height()/2;

            // setRotate replaces any earlier transform. The shift below is added only when both
            // width and height differ from the bounds, so a hand already scaled to the bounds is
            // only rotated.
            matrix.setRotate(angle, originalHandX, originalHandY);

            // If the hand bitmap doesn't match the screen size, shift it to the center
            if(handScaledBitmap.getWidth() != bounds.width() && handScaledBitmap.getHeight() != bounds.height()) {
                Log.v("ERC", "Not scaled so make up the difference");
                // Moves the bitmap's center onto the screen center: a 200-pixel hand on a
                // 320-pixel screen shifts by 160 - 100 = 60 on each axis.
                matrix.postTranslate(center_x - originalHandX, center_y - originalHandY);
            }

            return matrix;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();
                // The receiver was not registered while hidden, so the zone is reset from the
                // system default in case it changed meanwhile.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
            }

            // Runs after both branches so the timer starts on becoming visible and stops on
            // hiding.
            updateTimer();
        }

        private void registerReceiver() {
            // Skips when already registered, so repeated visibility events register the receiver
            // once.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            WeeklyWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which this flag check avoids.
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            WeeklyWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Calculates the start position that horizontally centers a string on the canvas,
         * with its baseline at the vertical center
         */
        private OriginPosition calculateStringCenterOriginPosition(Rect bounds, String string, TextPaint paint) {
            OriginPosition position = new OriginPosition();

            Rect rect = new Rect();

            // getTextBounds measures the inked glyph box rather than the advance width, so
            // centering follows the visible pixels.
            paint.getTextBounds(string, 0, string.length(), rect);

            int halfTextWidth = rect.width() / 2;
            int half_width = bounds.width() / 2;

            Log.v("ERC", "Text Width: " + halfTextWidth + " Half Screen Width: " + half_width);

            // Example: 320-pixel bounds and text 101 pixels wide give 160 - 50 = 110.
            position.startX = half_width - halfTextWidth;
            // The baseline sits at the vertical center, and callers add their own vertical
            // offsets.
            position.startY = (bounds.height() / 2);

            return position;
        }

        /**
         * Returns a bitmap scaled to the screen size, reusing the scaled bitmap if it already fits
         */
        private Bitmap createScaledBitmap(int screenShapeWidth, int screenShapeHeight, Bitmap originalBitmap, Bitmap scaledBitmap) {
            // A null cache or a size mismatch triggers a filtered rescale of the original;
            // otherwise the cached bitmap is returned unchanged.
            if (scaledBitmap == null || scaledBitmap.getWidth() != screenShapeWidth || scaledBitmap.getHeight() != screenShapeHeight) {

                return Bitmap.createScaledBitmap(originalBitmap, screenShapeWidth, screenShapeHeight, true);
            }
            return scaledBitmap;
        }
    }
}
