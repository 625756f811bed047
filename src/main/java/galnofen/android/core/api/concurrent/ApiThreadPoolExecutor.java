/*
 * Runs tasks on a thread pool with a ten-slot work queue and keeps any rejected Api task in a side
 * buffer instead of dropping it. A timer started in the constructor periodically moves buffered
 * tasks back into the pool while the work queue has room. A task rejected again goes back to the
 * buffer through the same handler.
 */
package galnofen.android.core.api.concurrent;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.Api;
import galnofen.android.util.Logger;

@Deprecated
public class ApiThreadPoolExecutor extends ThreadPoolExecutor implements
        RejectedExecutionHandler {

    private static Logger log = new Logger(ApiThreadPoolExecutor.class);

    private ConcurrentLinkedQueue<Runnable> bufferedList = new ConcurrentLinkedQueue<Runnable>();

    private long retryInterval;

    private Timer timer = new Timer();

    public ApiThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                                 long keepAliveTime, long retryPeriod, TimeUnit unit) {
        // Once the core threads are busy, up to ten tasks wait in the queue, then threads grow to
        // the maximum, and tasks are rejected only beyond that.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
                new ArrayBlockingQueue<Runnable>(10));

        // Uses the same unit as the keep-alive time; for example, 5 with SECONDS gives a 5000 ms
        // timer period, and scheduleAtFixedRate requires the period to be positive.
        retryInterval = unit.toMillis(retryPeriod);

        // start timer
        timer.scheduleAtFixedRate(new RetryTimerTask(), 0, retryInterval);

        // set rejected execution handler
        setRejectedExecutionHandler(this);
    }

    private boolean addToRetryQueue(Api api) {
        return bufferedList.add(api);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        try {
            Api api = (Api) r;
            if (addToRetryQueue(api)) {
                log.i("HTTP REJECTED %s but added back to the buffered list",
                        r.toString());
            }
        } catch (ClassCastException ce) {
            log.e("HTTP IGNORE Runnable not a class of API ", ce);
        }
    }

    private class RetryTimerTask extends TimerTask {

        @Override
        public void run() {

            // if there is room in the executor, submit the buffered list
            if (getQueue().remainingCapacity() > 0
                    && bufferedList.size() > 0) {

                // Capacity is checked once, then each task buffered now is tried once; one rejected
                // again goes back to the end of the buffer and waits for the next run.
                Iterator<Runnable> itr = bufferedList.iterator();
                int count = bufferedList.size();

                while (itr.hasNext() && count-- > 0) {
                    Runnable task = itr.next();

                    if (task != null) {
                        try {
                            itr.remove();
                            // submit
                            execute(task);
                        } catch (Exception e) {
                            // Rejections never reach this catch because the handler above absorbs
                            // them. Only other exceptions from execute end up here, and they fail
                            // the Api through its callback.
                            if (task instanceof Api) {
                                ((Api) task)
                                        .failCallback(new GalnofenException(e));
                            } else {
                                log.d(e);
                            }
                        }
                    }
                }
            }
        }

    }

}
