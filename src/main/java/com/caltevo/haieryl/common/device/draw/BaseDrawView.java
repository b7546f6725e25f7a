/*
 * Base for views whose run() loop, started on a thread the caller supplies, calls takeData about
 * every 40 ms. Pause and Continue change a flag under the view's monitor. While paused the loop
 * waits; Continue or Stop wakes it through notifyAll. Interrupting the thread ends run at once.
 */
package com.caltevo.haieryl.common.device.draw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 绘图View的线程部分: 每40ms取一次数据(takeData), 可暂停、继续、停止
 */
public abstract class BaseDrawView extends View implements Runnable {
	private volatile boolean pause = false;
	private volatile boolean stop = false;

	public BaseDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 取新数据, 有新数据时刷新 */
	protected abstract void takeData();

	@Override
	public void run() {
		while (!stop) {
			try {
				synchronized (this) {
					// The loop rechecks stop, so Stop also releases a paused loop.
					while (pause && !stop) {
						wait();
					}
				}
				takeData();
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public synchronized void Pause() {
		pause = true;
	}

	public synchronized void Continue() {
		pause = false;
		notifyAll();
	}

	public boolean isPause() {
		return pause;
	}

	public synchronized void Stop() {
		stop = true;
		notifyAll();
	}

	public boolean isStop() {
		return stop;
	}
}
