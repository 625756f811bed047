/*
 * Tests two executor behaviours. Tasks rejected by a shut-down UnboundedThreadpoolExecutor are
 * later run by the next pool created. ApiThreadPoolExecutor retries its buffered calls at a
 * bounded rate while its queue stays full. Count-down latches let each test wait until every task
 * has run.
 */
package galnofen.android.core.concurrent;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.concurrent.ApiThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnboundedThreadpoolExecutorTest {

    @Test
    public void everyTaskAShutDownPoolRejectedRunsOnTheNextPool() throws Exception {
        // The pool is shut down before any execute, so all four tasks are rejected; the latch of 5
        // counts those four plus the one given to next.
        UnboundedThreadpoolExecutor old = new UnboundedThreadpoolExecutor(1, 1, 1, TimeUnit.SECONDS);
        old.shutdown();
        CountDownLatch ran = new CountDownLatch(5);
        for (int i = 0; i < 4; i++) {
            old.execute(ran::countDown);
        }
        UnboundedThreadpoolExecutor next = new UnboundedThreadpoolExecutor(1, 1, 1, TimeUnit.SECONDS);
        next.execute(ran::countDown);
        // Passing within five seconds means next ran all five tasks.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        next.shutdown();
    }

    /** An Api call that only waits for its latch, then counts itself done. */
    static Api call(CountDownLatch wait, CountDownLatch done) {
        return new Api() {
            public void run() {
                try {
                    wait.await();
                } catch (InterruptedException e) {
                    return;
                }
                done.countDown();
            }
        };
    }

    @Test
    public void theApiPoolTriesEachBufferedCallOncePerRunWhileItsQueueIsFull() throws Exception {
        AtomicInteger rejections = new AtomicInteger();
        // Counts each rejection before passing it on to the pool's own handling.
        ApiThreadPoolExecutor pool = new ApiThreadPoolExecutor(1, 1, 1, 100, TimeUnit.MILLISECONDS) {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                rejections.incrementAndGet();
                super.rejectedExecution(r, executor);
            }
        };
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        // 22 is the two blocking calls plus the 20 calls that finish at once.
        CountDownLatch done = new CountDownLatch(22);
        // The first call holds the only worker and the second fills the queue, so the 20 calls
        // after them are rejected and buffered.
        pool.execute(call(first, done));
        pool.execute(call(second, done));
        for (int i = 0; i < 20; i++) {
            pool.execute(call(new CountDownLatch(0), done));
        }
        // The worker takes the second call, which leaves the queue room for one buffered call.
        first.countDown();
        // The queue is full again for 500 ms; fewer than 100 rejections in that time means the
        // buffered calls are not retried in a tight loop.
        Thread.sleep(500);
        assertTrue(rejections.get() < 100);
        // Releasing the second call lets the queue drain, and every buffered call must then run.
        second.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        pool.shutdown();
    }
}
