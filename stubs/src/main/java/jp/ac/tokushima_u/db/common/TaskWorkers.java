// Part of the stand-in replacement of the missing jp.ac.tokushima_u library.
package jp.ac.tokushima_u.db.common;

import java.util.List;
import java.util.concurrent.*;
import java.util.function.BiConsumer;

public class TaskWorkers {
	public interface Consumer3<A, B, C> {
		void accept(A a, B b, C c);
	}

	public static class WorkerTask {
		private final CountDownLatch done = new CountDownLatch(1);
	}

	private final ThreadPoolExecutor pool;
	private volatile boolean daemon;
	private int pending;

	public TaskWorkers(int workers) {
		pool = new ThreadPoolExecutor(workers, workers, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
			Thread t = new Thread(r);
			t.setDaemon(daemon);
			return t;
		});
		pool.allowCoreThreadTimeOut(true);
	}

	public void setWorkerKeepAlive(boolean keepAlive) { pool.allowCoreThreadTimeOut(!keepAlive); }

	public void setWorkerAsDaemon(boolean daemon) { this.daemon = daemon; }

	public WorkerTask startWorker(Runnable task, int arg) {
		WorkerTask w = new WorkerTask();
		synchronized (this) { pending++; }
		pool.execute(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				w.done.countDown();
				synchronized (this) {
					pending--;
					notifyAll();
				}
			}
		});
		return w;
	}

	public <A, B> WorkerTask startWorker(BiConsumer<A, B> task, A a, B b) { return startWorker(() -> task.accept(a, b), 0); }

	public <A, B, C> WorkerTask startWorker(Consumer3<A, B, C> task, A a, B b, C c) { return startWorker(() -> task.accept(a, b, c), 0); }

	public synchronized void waitForWorkers() {
		try {
			while (pending > 0) wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void waitForTasks(List<WorkerTask> tasks, boolean flag) {
		try {
			for (WorkerTask t : tasks) t.done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
