package norvetix.tools;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * This class allows to measure elapsed times in milliseconds: the wall clock time and the CPU time (of the current thread when
 * the virtual machine can measure it, of the process otherwise). A stopwatch runs from its construction; start() resets it and
 * stop() freezes it.
 */
public class Stopwatch {

	private static final ThreadMXBean THREAD_BEAN = ManagementFactory.getThreadMXBean();

	/**
	 * This is tested once per class. CPU time comes from the calling thread, so start and stop
	 * must run on the same thread for the difference to mean anything.
	 */
	private static final boolean THREAD_CPU_TIME = THREAD_BEAN.isCurrentThreadCpuTimeSupported();

	/** The wall clock time (in ms) when the stopwatch was (re)started. */
	private long startWallClockTime;

	/** The CPU time (in ms) when the stopwatch was (re)started. */
	private long startCpuTime;

	/** The elapsed times (in ms) recorded when the stopwatch was stopped. */
	private long stopWallClockTime, stopCpuTime;

	private boolean running;

	public Stopwatch() {
		start();
	}

	/**
	 * Returns the CPU time (in ms) of the current thread, or of the whole process if the thread CPU time is not available.
	 */
	private static long getCpuTime() {
		if (THREAD_CPU_TIME) {
			long time = THREAD_BEAN.getCurrentThreadCpuTime();
			// A negative value means thread CPU measurement is disabled, so the process CPU time
			// is used instead. Nanoseconds are converted to ms.
			if (time >= 0)
				return time / 1000000;
		}
		java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
		// The process CPU time is only available when the platform bean is the com.sun.management
		// extension.
		if (bean instanceof com.sun.management.OperatingSystemMXBean)
			return ((com.sun.management.OperatingSystemMXBean) bean).getProcessCpuTime() / 1000000;
		// As a last resort the wall clock is used, so the CPU time then equals the elapsed wall
		// time.
		return System.currentTimeMillis();
	}

	/**
	 * Resets the stopwatch and starts it.
	 */
	public void start() {
		startWallClockTime = System.currentTimeMillis();
		startCpuTime = getCpuTime();
		running = true;
	}

	/**
	 * Stops the stopwatch: the current times are frozen until the next call to start().
	 */
	public void stop() {
		// A second stop keeps the times recorded by the first one.
		if (!running)
			return;
		stopWallClockTime = System.currentTimeMillis() - startWallClockTime;
		stopCpuTime = getCpuTime() - startCpuTime;
		running = false;
	}

	/**
	 * @return the wall clock time (in ms) elapsed since the last start (up to the stop if the stopwatch is stopped)
	 */
	public long getCurrentWallClockTime() {
		return running ? System.currentTimeMillis() - startWallClockTime : stopWallClockTime;
	}

	/**
	 * @return the CPU time (in ms) elapsed since the last start (up to the stop if the stopwatch is stopped)
	 */
	public long getCurrentCpuTime() {
		return running ? getCpuTime() - startCpuTime : stopCpuTime;
	}
}
