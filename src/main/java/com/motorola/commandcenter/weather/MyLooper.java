/*
 * Starts one background-priority HandlerThread on the first request and hands its Looper to every
 * caller.
 */
package com.motorola.commandcenter.weather;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

public class MyLooper {
    private static Looper sLooper;

    /**
     * Being synchronized, concurrent first calls still create only one thread.
     */
    public static synchronized Looper singleton() {
        if (sLooper == null) {
            HandlerThread thread = new HandlerThread(MyLooper.class.getName(),
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sLooper = thread.getLooper();
        }
        return sLooper;
    }
}
