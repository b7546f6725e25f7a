package com.caltevo.haieryl.common.device.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.caltevo.haieryl.common.device.recvdata.StaticReceive;

/**
 * 血氧脉搏柱: 绘图线程取StaticReceive.SPOWAVE, 柱高随血氧波形(0~127)变化
 */
public class DrawPC300SPO2Rect extends View implements Runnable {
	private static final int MAX = 128;
	private volatile int mValue = 0;
	private final Paint mPaint = new Paint();
	private volatile boolean pause = false;
	private volatile boolean stop = false;

	public DrawPC300SPO2Rect(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GREEN);
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				synchronized (this) {
					while (pause && !stop) {
						wait();
					}
				}
				synchronized (StaticReceive.SPOWAVE) {
					if (!StaticReceive.SPOWAVE.isEmpty()) {
						mValue = StaticReceive.SPOWAVE.get(StaticReceive.SPOWAVE.size() - 1).data;
						StaticReceive.SPOWAVE.clear();
						postInvalidate();
					}
				}
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getHeight();
		int top = h - Math.max(0, Math.min(mValue, MAX)) * h / MAX;
		canvas.drawRect(0, top, getWidth(), h, mPaint);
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
