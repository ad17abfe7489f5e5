/*
 * Delays an action by delayMillis and drops any earlier pending one, so only the last call in a
 * quick burst runs.
 */
package calnevio.truckaccess.tools;

import android.os.Handler;

public class Debouncer {
    private final Handler handler = new Handler();
    private final long delayMillis;

    public Debouncer(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void postDebounced(Runnable action) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(action, delayMillis);
    }
}
