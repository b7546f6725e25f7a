/*
 * Blood-pressure bar. setNIBP rewrites the six result labels that Gauging holds statically and
 * stores the pressure, which onDraw turns into a red bar growing from the left. In result mode the
 * bar empties and only the label for the reported grade shows text.
 */
package com.caltevo.haieryl.common.device.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.caltevo.haieryl.common.Gauging;

/**
 * 血压柱: 测量中显示袖带压力, 测量完成在对应的血压等级处显示结果
 */
public class DrawPC300NIBPRect extends View {
	/** 柱满格压力(mmHg) */
	private static final int MAX = 300;
	/** 血压等级1~6, 对应Gauging.nibpresult1~6 */
	private static final String[] GRADES = { "理想血压", "正常血压", "正常高值", "轻度高血压", "中度高血压", "重度高血压" };
	private int mPressure = 0;
	private final Paint mPaint = new Paint();

	public DrawPC300NIBPRect(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.RED);
	}

	/**
	 * @param nibp
	 *            测量中为袖带压力, 有结果时为血压等级(1~6)
	 * @param isResult
	 *            是否测量结果
	 */
	public void setNIBP(int nibp, boolean isResult) {
		// Every label is rewritten on each call, so a new pressure reading or a new grade clears
		// the old grade text.
		TextView[] results = { Gauging.nibpresult1, Gauging.nibpresult2, Gauging.nibpresult3, Gauging.nibpresult4, Gauging.nibpresult5, Gauging.nibpresult6 };
		for (int i = 0; i < results.length; i++) {
			results[i].setText(isResult && nibp == i + 1 ? GRADES[i] : "");
		}
		// Set to zero in result mode, so a grade number 1 to 6 is never drawn as a pressure.
		mPressure = isResult ? 0 : nibp;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bar width is the pressure clamped to 0..300, times the view width, divided by 300.
		// For example, 150 mmHg on a 600-pixel view draws 300 pixels.
		super.onDraw(canvas);
		// 从左往右的压力条
		canvas.drawRect(0, 0, Math.max(0, Math.min(mPressure, MAX)) * getWidth() / MAX, getHeight(), mPaint);
	}
}
