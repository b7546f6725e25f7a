package com.caltevo.haieryl.common.device.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.caltevo.haieryl.common.device.recvdata.StaticReceive;

/**
 * 血氧脉搏柱: 绘图线程取StaticReceive.SPOWAVE, 柱高随血氧波形(0~127)变化
 */
public class DrawPC300SPO2Rect extends BaseDrawView {
	private static final int MAX = 128;
	/**
	 * The drawing thread writes this value and the UI thread reads it in onDraw, so it is
	 * volatile.
	 */
	private volatile int mValue = 0;
	private final Paint mPaint = new Paint();

	public DrawPC300SPO2Rect(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GREEN);
	}

	@Override
	protected void takeData() {
		synchronized (StaticReceive.SPOWAVE) {
			if (!StaticReceive.SPOWAVE.isEmpty()) {
				// Only the newest sample is kept and the backlog is cleared, so the bar shows the
				// current level instead of replaying missed ones. postInvalidate is used because
				// this runs off the UI thread.
				mValue = StaticReceive.SPOWAVE.get(StaticReceive.SPOWAVE.size() - 1).data;
				StaticReceive.SPOWAVE.clear();
				postInvalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getHeight();
		// The value is clamped to 0..128 and mapped to a top edge. For example, 64 on a 200-pixel
		// view gives top 100 and fills the lower half.
		int top = h - Math.max(0, Math.min(mValue, MAX)) * h / MAX;
		canvas.drawRect(0, top, getWidth(), h, mPaint);
	}
}
