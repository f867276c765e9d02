/*
 * Runs Runnables either on worker threads fed by a blocking deque or through a Handler on the
 * thread that created the runner. A single static instance is created by init and fetched with
 * getDefault. With zero workers, as initDefault sets up, and for every post call, tasks go to the
 * handler.
 */
package com.jalnovia.android.support;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class ThreadRunner {

    private int threadCount = 0;
    private boolean stopped = false;
    /**
     * The no-argument Handler binds to the creating thread's Looper, so the runner must be built
     * on a thread that has one.
     */
    private Handler mainHandler = new MainHandler();
    private LinkedBlockingDeque<Runnable> taskQueue = new LinkedBlockingDeque<>();
    private static ThreadRunner instance;

    private ThreadRunner(int threadCount) {
        // Negative counts are treated as zero, which routes every task to the handler.
        if (threadCount < 0) {
            threadCount = 0;
        }
        for (int i = 0; i < threadCount; ++i) {
            new WorkerThread("ThreadRunner-" + i).start();
        }
        this.threadCount = threadCount;
    }

    public static void initDefault() {
        init(0);
    }

    public static void init(int threadCount) {
        if (instance == null) {
            synchronized (ThreadRunner.class) {
                instance = new ThreadRunner(threadCount);
            }
        }
    }

    // Tasks go to the worker queue when workers exist, otherwise to the handler.
    private void dispatch(Runnable task, boolean isHigh) {
        if (this.stopped) {
            throw new IllegalStateException("Current thread runner unavailable");
        }
        if (this.threadCount > 0 && !isHigh) {
            this.taskQueue.add(task);
        } else {
            Message msg = new Message();
            msg.obj = task;
            this.mainHandler.sendMessage(msg);
        }
    }

    public static ThreadRunner getDefault() throws IllegalStateException {
        ThreadRunner runner = instance;
        if (runner == null) {
            throw new IllegalStateException("Default thread runner unavailable");
        }
        return runner;
    }

    public void post(Runnable task) {
        this.dispatch(task, true);
    }

    public class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null || !(msg.obj instanceof Runnable)) return;
            Runnable task = (Runnable)msg.obj;
            try {
                task.run();
            } catch (Throwable ex) {
                Logger.error(Thread.currentThread().getName(), ex, "Main Thread runner un-handle exception");
            }
        }
    }

    // A worker thread exits when it takes this task from the queue.
    public class PoisonPill implements Runnable {
        @Override
        public void run() {
        }
    }

    public class WorkerThread extends Thread {

        public WorkerThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            Runnable task;
            while (true) {
                try {
                    while ((task = taskQueue.poll(60, TimeUnit.SECONDS)) == null);
                    // Breaks out of the loop, ending the thread; a PoisonPill is never run.
                    if (task instanceof PoisonPill) break;
                    task.run();
                    continue;
                } catch (Throwable ex) {
                    // The exception is logged and the loop continues with the next task.
                    Logger.error(Thread.currentThread().getName(), ex, "Thread runner un-handle exception");
                }
            }
        }
    }

}
