/**
 * On its own thread, sends "Tick" with a running count every delay / Main.timerSpeed milliseconds
 * until stopped.
 */
public final class TickTimer implements Runnable {
    /**
     * The thread a loop must match to keep running; start replaces it, so an older loop ends after
     * its current sleep.
     */
    private Thread  thread;
    private int   ticks     = 0;
    private int   delay;
    private boolean running;
    private int priority;
    public CallbackList timerClient;

    public TickTimer() {
        delay    = 1;
        running  = false;
        priority = 5;
        timerClient = new CallbackList("TimerClient");
    }

    public synchronized final void release() {
        stop();
        if (timerClient != null) {
            timerClient.clear();
            timerClient = null;
        }
    }

    /**
     * Does nothing while running; otherwise resets the count and starts a new loop.
     */
    public synchronized final void start() {
        if (!running) {
            running = true;
            ticks   = 0;
            thread  = new Thread(this);
            thread.setPriority(priority);
            thread.start();
        }
    }

    /**
     * Only clears the flag; the loop sees it after its current callback or sleep and exits.
     */
    public synchronized final void stop() {
        running = false;
    }

    public synchronized final boolean isRunning() {
        return running;
    }

    public synchronized final void resetTicks(int value) {
        ticks = 0;
    }

    public synchronized final void setDelay(int value) {
        delay = value;
    }

    public final void run() {
        Thread current = Thread.currentThread();
        while (thread == current && running) {
            // The count wraps to 0 after 10000000, so clients see 0 again instead of an
            // overflowing value.
            if (ticks == 10000000) {
                ticks = 0;
            } else {
                ticks++;
            }
            // Callbacks run on this timer thread, outside the lock.
            timerClient.invokeIntCallbacks("Tick", ticks);
            try {
                // Integer division: a delay of 500 with Main.timerSpeed 2 sleeps 250 ms.
                Thread.sleep(delay / Main.timerSpeed);
            } catch (Exception e) {
            }
        }
        // a retired loop leaves the thread of a later start alone
        synchronized (this) {
            if (thread == current) {
                thread = null;
            }
        }
    }
}
