package com.fenteren.imageControl;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Same contract as android.os.AsyncTask: onPreExecute runs on the calling thread,
 * doInBackground on a worker thread, then onPostExecute, or onCancelled for a cancelled task, on
 * the main thread. execute runs tasks one after another; executeOnExecutor runs on the given
 * executor. A task can be executed only once.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	/**
	 * Daemon threads, so pool threads left running never keep the process alive.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
			thread.setDaemon(true);
			return thread;
		}
	};

	/**
	 * Five core threads. New work queues up to 10 tasks; only then are more threads started, up to
	 * 128. Past that, execute throws RejectedExecutionException.
	 */
	private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(10), sThreadFactory);

	/**
	 * Runs one task at a time, in the order they were executed.
	 */
	private static final Executor SERIAL_EXECUTOR = new Executor() {
		private final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
		private Runnable mActive;

		public synchronized void execute(final Runnable r) {
			mTasks.offer(new Runnable() {
				public void run() {
					try {
						r.run();
					} finally {
						// In finally, so the next queued task starts even when this one throws.
						scheduleNext();
					}
				}
			});
			// Only a call that finds nothing active starts the chain. Otherwise the running task's
			// finally picks up the new one.
			if (mActive == null) {
				scheduleNext();
			}
		}

		private synchronized void scheduleNext() {
			// mActive becomes null when the queue is empty, so the next execute starts the chain
			// again.
			if ((mActive = mTasks.poll()) != null) {
				THREAD_POOL_EXECUTOR.execute(mActive);
			}
		}
	};

	private static Handler sHandler;

	private final FutureTask<Result> mFuture;
	private volatile boolean mStarted;
	private volatile boolean mCancelled;
	private Params[] mParams;

	public AsyncTask() {
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			public Result call() throws Exception {
				return doInBackground(mParams);
			}
		}) {
			@Override
			protected void done() {
				Result result = null;
				try {
					// The future is already done here, so get() returns at once. Cancellation
					// shows up as CancellationException.
					result = get();
				} catch (InterruptedException e) {
					// cancelled while waiting: reported as cancelled below
				} catch (CancellationException e) {
					// reported as cancelled below
				} catch (ExecutionException e) {
					// Thrown on the thread that completed the future, so neither onPostExecute nor
					// onCancelled is posted.
					throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
				}
				postResult(result);
			}
		};
	}

	/**
	 * Created lazily on the main looper. Synchronized because done() may run on several worker
	 * threads at once.
	 */
	private static synchronized Handler getHandler() {
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	private void postResult(final Result result) {
		getHandler().post(new Runnable() {
			public void run() {
				// Read on the main thread when the result is delivered. A cancel after
				// doInBackground returned but before delivery still gives onCancelled.
				if (mCancelled) {
					onCancelled();
				} else {
					onPostExecute(result);
				}
			}
		});
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(SERIAL_EXECUTOR, params);
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		if (mStarted) {
			throw new IllegalStateException("Cannot execute task: a task can be executed only once");
		}
		mStarted = true;
		onPreExecute();
		// Set before the future is handed to the executor, since the callable reads it on the
		// worker thread.
		mParams = params;
		exec.execute(mFuture);
		return this;
	}

	/**
	 * Marks the task cancelled, so onCancelled runs instead of onPostExecute; with
	 * mayInterruptIfRunning a running doInBackground is interrupted.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// Set even when the future has already finished and cancel returns false. A result not yet
		// delivered then goes to onCancelled.
		mCancelled = true;
		return mFuture.cancel(mayInterruptIfRunning);
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}
}
