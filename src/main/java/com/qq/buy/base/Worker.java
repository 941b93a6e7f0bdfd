/*
 * Runs work() once, or for RUN_MUL repeatedly until cancle is called; the volatile stop flag is
 * what the loop and cancle share.
 */
package com.qq.buy.base;

/**
 * 工作线程
 *
 */
public abstract class Worker extends Thread {

	public static final int RUN_MUL = 0;// 多次运行
	public static final int RUN_ONCE = 1;// 运行一次

	private volatile boolean stop = false;// 是否运行结束

	private int type = RUN_ONCE;// 默认运行一次

	public Worker() {
	}

	public Worker(int type) {
		this.type = type;
	}

	@Override
	public void run() {
		while (!stop) {
			work();
			if (type == RUN_ONCE) { // 如果是运行一次的类型，就等于取消..
				stop = true;
			}
		}
	}

	/**
	 * Sets stop only while the thread is alive, so a call before start returns false. A work()
	 * call already running finishes before the loop exits.
	 */
	public boolean cancle() {
		if (this.isAlive()) {
			stop = true;
		}
		return stop;
	}

	protected abstract void work();
}
