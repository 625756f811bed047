/*
 * Logs the given throwable at error level under the handler's TAG from its own thread, after
 * preparing a Looper there. Looper.loop() then blocks, so the thread keeps running after the log
 * call.
 */
package com.velnorix.gameplugin.app;

import android.os.Looper;
import android.util.Log;

/**
 * 在新线程中准备Looper并输出异常日志
 * 
 * 
 */
final class CrashLogThread extends Thread
{

    private ExceptionHandler  exceptionHandler;

    private final Throwable   throwable;

    CrashLogThread(ExceptionHandler exceptionHandler,
            Throwable throwable)
    {
        super();
        this.exceptionHandler = exceptionHandler;
        this.throwable = throwable;
    }

    @Override
    public final void run()
    {
        Looper.prepare();
        Log.e(exceptionHandler.TAG, "", throwable);
        Looper.loop();
    }

}
