package com.obtazo.swiftlink.coreprocess;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * One background worker thread of the core process that runs the submitted tasks in order.
 * start makes the worker, stop drops it along with the tasks still waiting.
 */
public class AsyncWorkRunner {
    private final Logger mLogger = Logger.getLogger(AsyncWorkRunner.class);
    private static volatile AsyncWorkRunner _instance;
    private ExecutorService mMajorExecutor;

    public static AsyncWorkRunner getInstance() {
        if (_instance == null) {
            synchronized (AsyncWorkRunner.class) {
                if (_instance == null) {
                    _instance = new AsyncWorkRunner();
                }
            }
        }
        return _instance;
    }

    private AsyncWorkRunner() {
    }

    public synchronized void start() {
        if (mMajorExecutor == null) {
            mMajorExecutor = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void stop() {
        if (mMajorExecutor != null) {
            mMajorExecutor.shutdownNow();
            mMajorExecutor = null;
        }
    }

    /**
     * Queues the task behind the earlier ones; dropped with a log line when the runner is stopped.
     */
    public synchronized void submitMajorWork(Runnable task) {
        if (mMajorExecutor == null) {
            mLogger.warn("Runner stopped, task dropped");
            return;
        }
        mMajorExecutor.execute(task);
    }
}
