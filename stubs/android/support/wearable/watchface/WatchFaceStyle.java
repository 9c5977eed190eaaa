// Stand-in for the Wear support library's WatchFaceStyle, which no registry here serves: the
// style that a watch face asks of the system UI.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static final int PEEK_MODE_SHORT = 1;
    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;

    public final int cardPeekMode;
    public final boolean showSystemUiTime;
    public final int peekOpacityMode;
    public final int hotwordIndicatorGravity;

    private WatchFaceStyle(Builder builder) {
        cardPeekMode = builder.mCardPeekMode;
        showSystemUiTime = builder.mShowSystemUiTime;
        peekOpacityMode = builder.mPeekOpacityMode;
        hotwordIndicatorGravity = builder.mHotwordIndicatorGravity;
    }

    public static class Builder {

        private int mCardPeekMode;
        private boolean mShowSystemUiTime = true;
        private int mPeekOpacityMode;
        private int mHotwordIndicatorGravity;

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            mCardPeekMode = peekMode;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            mShowSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setPeekOpacityMode(int peekOpacityMode) {
            mPeekOpacityMode = peekOpacityMode;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            mHotwordIndicatorGravity = gravity;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
