/*
 * Draws a hue wheel and turns touches into colours. onSizeChanged builds the shaders for the new
 * size, and onDraw paints a full-hue sweep with a white fade from the centre over it. onTouchEvent
 * takes a touch's angle as the hue and its distance over the radius as the saturation, at full
 * value, and hands the colour to the listener.
 */
package com.sydator.tintlink;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 取色盘
 * A colour wheel: the angle around the centre is the hue, the distance from it the saturation.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private OnColorChangedListener listener = null;
	private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	private float getRadius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The stops sit at 0, 60 and so on up to 360 degrees. The last one is red again, so the
		// sweep closes without a seam.
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
		}
		huePaint.setShader(new SweepGradient(w / 2f, h / 2f, hues, null));
		// The radius is at least 1 because RadialGradient rejects a zero radius, which a
		// zero-sized view would give.
		whitePaint.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(getRadius(), 1f),
				Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getRadius(), huePaint);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getRadius(), whitePaint);
	}

	/**
	 * A touch outside the wheel takes the colour at its rim, in the touch's direction.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			// Screen y grows downward. A touch straight below the centre gives atan2 90 degrees,
			// hue 90, between yellow and green. A touch straight above gives -90, which becomes
			// 270.
			float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
			if (hue < 0) {
				hue += 360f;
			}
			float saturation = Math.min((float) Math.hypot(dx, dy) / getRadius(), 1f);
			if (listener != null) {
				listener.onColorChanged(Color.HSVToColor(new float[] { hue, saturation, 1f }));
			}
		}
		// Returning true keeps the gesture's MOVE events coming.
		return true;
	}
}
