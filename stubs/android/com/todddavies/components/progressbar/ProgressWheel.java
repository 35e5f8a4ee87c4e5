// Stand-in for Todd Davies' com.todddavies.components.progressbar.ProgressWheel: a ring (rimColor,
// rimWidth) with an arc (barColor, barWidth) of progress degrees, 0..360, from twelve o'clock, an
// optional inner disc (circleColor) and centred text; attributes from the ProgressWheel styleable.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalbedor.frontline._3dparty.R;

public class ProgressWheel extends View {

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	/**
	 * Taken once from the layout here; the library's setText can change the text later.
	 */
	private final String text;
	private int progress;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		barPaint.setColor(a.getColor(R.styleable.ProgressWheel_barColor, 0xAA000000));
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_barWidth, 20));
		rimPaint.setColor(a.getColor(R.styleable.ProgressWheel_rimColor, 0xAADDDDDD));
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_rimWidth, 20));
		circlePaint.setColor(a.getColor(R.styleable.ProgressWheel_circleColor, 0x00000000));
		textPaint.setColor(a.getColor(R.styleable.ProgressWheel_textColor, 0xFF000000));
		textPaint.setTextSize(a.getDimension(R.styleable.ProgressWheel_textSize, 20));
		textPaint.setTextAlign(Paint.Align.CENTER);
		text = a.getString(R.styleable.ProgressWheel_text);
		a.recycle();
	}

	/**
	 * Degrees of the arc, 0..360.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	/**
	 * Only the still arc is drawn here; the library can also spin the bar through spin().
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float inset = Math.max(barPaint.getStrokeWidth(), rimPaint.getStrokeWidth()) / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset, getPaddingLeft() + size - inset, getPaddingTop() + size - inset);
		canvas.drawOval(bounds, circlePaint);
		canvas.drawOval(bounds, rimPaint);
		canvas.drawArc(bounds, -90, Math.max(0, Math.min(360, progress)), false, barPaint);
		if (text != null) {
			canvas.drawText(text, bounds.centerX(), bounds.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		}
	}
}
