/*
 * Lazily creates one shared holder of a Handler bound to the main looper, so work posted from any
 * thread runs on the UI thread.
 */
package fenvarix;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {
    public Handler handler;
    public static volatile MainHandler instance;

    public MainHandler() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        // Double-checked locking on the volatile field: the fast path skips the lock once the
        // instance exists.
        if (instance != null) {
            return instance;
        }
        synchronized (MainHandler.class) {
            if (instance == null) {
                instance = new MainHandler();
            }
            return instance;
        }
    }

    public Handler getHandler() {
        return handler;
    }
}
