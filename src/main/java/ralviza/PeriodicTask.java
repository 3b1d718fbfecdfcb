package ralviza;

import android.os.Handler;
import android.os.Looper;

/**
 * Work repeated on the main thread: once at start() and then every interval until stop().
 */
public abstract class PeriodicTask implements Runnable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long intervalMillis;
    private boolean running;

    protected PeriodicTask(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * Restarts the cycle: a running task runs again at once.
     */
    public void start() {
        handler.removeCallbacks(this);
        running = true;
        handler.post(this);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public final void run() {
        if (!running) {
            return;
        }
        try {
            onTick();
        } finally {
            if (running) {
                handler.postDelayed(this, intervalMillis);
            }
        }
    }

    protected abstract void onTick();
}
