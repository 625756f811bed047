/*
 * Wraps java.util.Timer so callers pass plain Runnables with times in seconds, choosing per task
 * whether it runs on the timer thread or is handed to the thread pool.
 */
package galnofen.android.core;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskScheduler extends Timer {
    private ThreadPoolExecutor executor;
    private TimeUnit unit;

    public TaskScheduler(ThreadPoolExecutor executor) {
        this.unit = TimeUnit.SECONDS;
        this.executor = executor;
    }

    /**
     * With useExecutor the timer thread only submits the runnable, so a slow task does not hold up
     * the timer's other tasks.
     */
    private TimerTask createTask(final Runnable runnable, final boolean useExecutor) {
        return new TimerTask() {
            public void run() {
                if (useExecutor) {
                    TaskScheduler.this.executor.execute(runnable);
                } else {
                    runnable.run();
                }
            }
        };
    }

    public TimerTask schedule(Runnable runnable, long delay, boolean useExecutor) {
        TimerTask task = createTask(runnable, useExecutor);
        // A delay of 5 becomes 5000 milliseconds.
        schedule(task, this.unit.toMillis(delay));
        return task;
    }

    public TimerTask scheduleAtFixedRate(Runnable runnable, long period, boolean useExecutor) {
        TimerTask task = createTask(runnable, useExecutor);
        // The first run happens immediately; the returned TimerTask can be cancelled to stop the
        // repeats.
        scheduleAtFixedRate(task, 0, this.unit.toMillis(period));
        return task;
    }
}
