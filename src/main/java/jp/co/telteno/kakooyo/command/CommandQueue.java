package jp.co.telteno.kakooyo.command;

/**
 * A command queue with its own thread, which calls process() every interval milliseconds while
 * it is active and not paused. It starts inactive: its owner activates it once what process()
 * reads is set.
 */
public class CommandQueue extends BaseSession implements Runnable {
	public int interval = 16;
	public int threadPriority = Thread.NORM_PRIORITY;
	private volatile boolean running;
	private volatile boolean paused;
	private volatile boolean active;
	private Thread thread;

	public void startThread(String name) {
		running = true;
		thread = new Thread(this, name);
		thread.start();
	}

	/**
	 * The thread ends after its current pass; this does not wait for it.
	 */
	public void stopThread() {
		running = false;
		thread = null;
	}

	public void pauseThread() {
		paused = true;
	}

	public void resumeThread() {
		paused = false;
	}

	public void activate() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}

	@Override
	public void run() {
		while (running) {
			if (active && !paused) {
				if (Thread.currentThread().getPriority() != threadPriority) {
					Thread.currentThread().setPriority(threadPriority);
				}
				process();
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
