// Stand-in for Audioboo's fm.audioboo.widget.PieProgressView: a disc (light_gray) with a pie slice,
// clockwise from twelve o'clock, for progress out of max in the pie colour (redAlert unless set).
package fm.audioboo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalbedor.frontline._3dparty.R;

public class PieProgressView extends View {

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress;
	private int max = 100;

	public PieProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundPaint.setColor(context.getResources().getColor(R.color.light_gray));
		piePaint.setColor(context.getResources().getColor(R.color.redAlert));
		setContentDescription(context.getString(R.string.timerDescription));
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setPieColorResource(int colorResource) {
		piePaint.setColor(getResources().getColor(colorResource));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		bounds.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + size, getPaddingTop() + size);
		canvas.drawOval(bounds, backgroundPaint);
		if (max > 0 && progress > 0) {
			canvas.drawArc(bounds, -90, 360f * Math.min(progress, max) / max, true, piePaint);
		}
	}
}
