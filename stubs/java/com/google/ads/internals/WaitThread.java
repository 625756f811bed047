// Stand-in for the banner-ad SDK's wait thread (com.google.ads.internals.WaitThread): checks its
// waiter every interval until it need not wait, then calls it back; past the time-out (if one is set)
// it gives up with printTimeOut.
package com.google.ads.internals;

public class WaitThread extends Thread {
    private final Wait4 waiter;
    private final int interval;
    private int timeOut;

    public WaitThread(Wait4 waiter, int interval) {
        this.waiter = waiter;
        this.interval = interval;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    @Override
    public void run() {
        int waited = 0;
        while (waiter.ShouldWait()) {
            if (timeOut > 0 && waited >= timeOut) {
                waiter.printTimeOut();
                return;
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            waited += interval;
        }
        waiter.callback();
    }
}
