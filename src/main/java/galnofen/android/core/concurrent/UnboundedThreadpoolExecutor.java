/*
 * Runs tasks on a thread pool with an unbounded work queue. Tasks the pool rejects are parked in a
 * list instead of raising an exception. Each later execute call first resubmits the parked tasks,
 * oldest first, and then submits its own task.
 */
package galnofen.android.core.concurrent;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class UnboundedThreadpoolExecutor extends ThreadPoolExecutor implements RejectedExecutionHandler {

    /**
     * This field is static, so every instance shares one list. Tasks parked by one executor are
     * resubmitted by whichever instance calls execute next.
     */
    private static final AtomicReference<ArrayList<Runnable>> rejectedList = new AtomicReference<ArrayList<Runnable>>(new ArrayList<Runnable>());

    public UnboundedThreadpoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
        this.setRejectedExecutionHandler(this);
        this.prestartCoreThread();
    }

    @Override
    public void execute(Runnable task) {
        // Each task held now is resubmitted once; one this executor rejects again is held again.
        for (int n = rejectedList.get().size(); n > 0; n--) {
            super.execute(rejectedList.get().remove(0));
        }
        super.execute(task);
    }

    public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        rejectedList.get().add(task);
    }
}
