// Stand-in for the Wear support library's WatchFaceStyle, which no registry here serves: the
// style that a watch face asks of the watch's system UI. That UI is not here, so the builder
// only takes the calls that the face makes.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static final int PEEK_MODE_SHORT = 1;
    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;

    public static class Builder {

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            return this;
        }

        public Builder setPeekOpacityMode(int peekOpacityMode) {
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
