package galnofen.android.core.concurrent;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnboundedThreadpoolExecutorTest {

    @Test
    public void everyTaskAShutDownPoolRejectedRunsOnTheNextPool() throws Exception {
        UnboundedThreadpoolExecutor old = new UnboundedThreadpoolExecutor(1, 1, 1, TimeUnit.SECONDS);
        old.shutdown();
        CountDownLatch ran = new CountDownLatch(5);
        for (int i = 0; i < 4; i++) {
            old.execute(ran::countDown);
        }
        UnboundedThreadpoolExecutor next = new UnboundedThreadpoolExecutor(1, 1, 1, TimeUnit.SECONDS);
        next.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        next.shutdown();
    }
}
