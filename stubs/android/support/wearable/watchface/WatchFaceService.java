// Stand-in for the Wear support library's WatchFaceService, which no registry here serves: the
// watch face's engine state (visibility, ambient mode) that the watch's system would drive.
package android.support.wearable.watchface;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

public abstract class WatchFaceService extends WallpaperService {

    /** Keys of the Bundle that the system hands to onPropertiesChanged. */
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    public class Engine extends WallpaperService.Engine {

        private boolean mVisible;
        private boolean mAmbient;

        /** The system UI that would apply the style is not here, so it is only accepted. */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        /** The watch's system changes the engine's ambient state first, then tells the face. */
        public void dispatchAmbientModeChanged(boolean inAmbientMode) {
            mAmbient = inAmbientMode;
            onAmbientModeChanged(inAmbientMode);
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public final boolean isInAmbientMode() {
            return mAmbient;
        }

        /** WallpaperService.Engine only turns visible through the system's binding, so the
         *  visibility is kept as it is told here. */
        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }
    }
}
