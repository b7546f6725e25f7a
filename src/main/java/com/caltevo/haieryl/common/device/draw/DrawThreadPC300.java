/*
 * Wave trace kept in a 500-point ring buffer. takeData runs on the drawing thread, drains the
 * shared StaticReceive.DRAWDATA list and writes each sample at mPos, wrapping around. onDraw reads
 * the same buffer on the UI thread. Both sides lock mData, so a frame never sees half-updated
 * positions. A sample with flag 1 also sends a message to the optional Handler.
 */
package com.caltevo.haieryl.common.device.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;

import com.caltevo.haieryl.common.device.recvdata.StaticReceive;
import com.creative.base.BaseDate;

import java.util.ArrayList;
import java.util.List;

/**
 * 波形图(心电/血氧): 绘图线程取StaticReceive.DRAWDATA, 从左往右扫描刷新
 */
public class DrawThreadPC300 extends BaseDrawView {
	/** 一屏的点数 */
	private static final int POINTS = 500;
	private final int[] mData = new int[POINTS];
	/** 已有点数, 下一个点的位置 */
	private int mCount = 0;
	private int mPos = 0;
	private final Paint mPaint = new Paint();
	private Handler mHandler;

	public DrawThreadPC300(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GREEN);
		mPaint.setStrokeWidth(2);
		mPaint.setAntiAlias(true);
	}

	public void setmHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	protected void takeData() {
		List<BaseDate.Wave> waves;
		synchronized (StaticReceive.DRAWDATA) {
			// Copies the list and clears it under the list's own lock, so the receiving side can
			// keep appending while these samples are processed.
			waves = new ArrayList<BaseDate.Wave>(StaticReceive.DRAWDATA);
			StaticReceive.DRAWDATA.clear();
		}
		boolean beat = false;
		synchronized (mData) {
			for (BaseDate.Wave w : waves) {
				mData[mPos] = w.data;
				mPos = (mPos + 1) % POINTS;
				// mCount stops at 500 once the buffer is full. After that, each new sample
				// overwrites the oldest one at mPos.
				mCount = Math.min(mCount + 1, POINTS);
				beat |= w.flag == 1;
			}
		}
		// 心跳灯亮
		if (beat && mHandler != null) {
			mHandler.sendEmptyMessage(527);
		}
		if (!waves.isEmpty()) {
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (mData) {
			if (mCount < 2) {
				return;
			}
			int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
			for (int i = 0; i < mCount; i++) {
				min = Math.min(min, mData[i]);
				max = Math.max(max, mData[i]);
			}
			float h = getHeight(), dx = (float) getWidth() / POINTS;
			// Scales the min..max range into the height, leaving a 2-pixel margin at top and
			// bottom. For example, values 100..300 on a 204-pixel view give scale 1, drawing y
			// from 202 down to 2. A flat trace gets scale 0 and lies along the bottom.
			float scale = max > min ? (h - 4) / (max - min) : 0;
			for (int i = 1; i < mCount; i++) {
				// 扫描线处断开
				if (i == mPos) {
					continue;
				}
				canvas.drawLine((i - 1) * dx, h - 2 - (mData[i - 1] - min) * scale, i * dx, h - 2 - (mData[i] - min) * scale, mPaint);
			}
		}
	}

	/** 清除波形 */
	public void cleanWaveData() {
		synchronized (StaticReceive.DRAWDATA) {
			StaticReceive.DRAWDATA.clear();
		}
		synchronized (mData) {
			// Resetting the count and position is enough: old array values are ignored until they
			// are overwritten.
			mCount = 0;
			mPos = 0;
		}
		postInvalidate();
	}
}
