// Stand-in for the Wear support library's CanvasWatchFaceService, which no registry here serves:
// invalidate() draws a frame on the canvas of the SurfaceHolder that onCreate was given.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {

        private SurfaceHolder mHolder;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        /** Draws a frame now and posts it. */
        public void invalidate() {
            Canvas canvas = mHolder.lockCanvas();
            try {
                onDraw(canvas, mHolder.getSurfaceFrame());
            } finally {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
