// Stand-in for the Bukkit API (not the real server): async tasks on a thread pool, 50 ms a tick.
package org.bukkit.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

	private final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(4);

	public BukkitScheduler() {
		pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
	}

	public void scheduleAsyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		pool.schedule(() -> {
			run(task);
			if (!pool.isShutdown()) {
				pool.scheduleAtFixedRate(() -> run(task), period * 50, period * 50, TimeUnit.MILLISECONDS);
			}
		}, delay * 50, TimeUnit.MILLISECONDS);
	}

	public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
		pool.execute(() -> run(task));
	}

	/** Lets the tasks that are due or under way finish; later runs are dropped. */
	public void stop() throws InterruptedException {
		pool.shutdown();
		pool.awaitTermination(1, TimeUnit.HOURS);
	}

	private static void run(Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
