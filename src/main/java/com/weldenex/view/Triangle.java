/*
 * Draws one string whose size and position follow the view's size, and repaints on each setText.
 */
package com.weldenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** 绘制一段文字的视图*/
public class Triangle extends View {
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int textSizeOffset = 0;
	private int textColor;
	private String text;

	public Triangle(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textColor = Color.WHITE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until setText supplies non-null text.
		if (text != null) {
			textPaint.setColor(textColor);
			// Text size is a quarter of the width minus half the offset, so width 200 with offset
			// 0 gives 50. Then x is the center plus the size (150), and y is a quarter of the
			// height plus half the size.
			textPaint.setTextSize(getWidth() / 4 - textSizeOffset / 2);
			canvas.drawText(text, getWidth() / 2 + textPaint.getTextSize(), getHeight() / 4 + textPaint.getTextSize() / 2, textPaint);
		}
	}

	/** 设置要显示的文字并重绘*/
	public void setText(String newContent) {
		text = newContent;
		invalidate();
	}
}
