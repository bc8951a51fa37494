/*
 * Draws the current progress value as white text centered over a standard progress bar.
 * setProgress stores the number as text before passing it on, and onDraw paints that text after
 * the bar itself.
 */
package com.weldenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {

	private Paint textPaint;
	private String progressText = "0";

	public TextProgressBar(Context context) {
		this(context, null);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaint();
	}

	@Override
	public synchronized void setProgress(int progress) {
		// Stored before calling super so the text is ready whenever the bar redraws.
		progressText = String.valueOf(progress);
		super.setProgress(progress);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect bounds = new Rect();
		textPaint.getTextBounds(progressText, 0, progressText.length(), bounds);
		// Subtracting the center of the text bounds centers the glyphs: width 200 with a bounds
		// center of 15 gives x=85. y works the same way with the height.
		int x = getWidth() / 2 - bounds.centerX();
		int y = getHeight() / 2 - bounds.centerY();
		canvas.drawText(progressText, x, y, textPaint);
	}

	private void initPaint() {
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
	}
}
