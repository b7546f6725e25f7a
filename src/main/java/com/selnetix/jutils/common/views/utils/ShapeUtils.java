/*
 * Builds white rounded-rectangle backgrounds in code: a plain one and one with a light grey
 * outline.
 */
package com.selnetix.jutils.common.views.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * 代码生成的背景形状
 */
public class ShapeUtils {

	/**
	 * 白色圆角矩形，用作对话框主体背景
	 */
	public static Drawable getRoundRectShape() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(Color.WHITE);
		// Radius is in pixels, not dp, so the corners look smaller on denser screens.
		drawable.setCornerRadius(20);
		return drawable;
	}

	/**
	 * 浅灰描边的白色圆角矩形，用作对话框中的文本框背景
	 */
	public static Drawable get2RoundRectShape() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(Color.WHITE);
		// Outline is 2 pixels wide; the radius of 10 is half that of the plain shape.
		drawable.setStroke(2, Color.LTGRAY);
		drawable.setCornerRadius(10);
		return drawable;
	}
}
