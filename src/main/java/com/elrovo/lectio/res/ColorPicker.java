/*
 * A horizontal hue slider that draws a strip of hues at the current saturation and value, with a
 * round indicator at the current hue. Horizontal drags map the touch x to a hue. setHue clamps it,
 * recolors the paint, notifies the listener and redraws. The strip is cached as a bitmap in
 * huebar; changing the size, saturation or value clears it so that onDraw rebuilds it.
 */
package com.elrovo.lectio.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View{

	private int paddingT;
	private int paddingB;
	private int paddingL;
	private int paddingR;
	
	private static final int TOUCH_NOTOUCH	= 0;
	private static final int TOUCH_DRAG 	= 1;
	private static final int TOUCH_DOWN 	= 2;


	private float x_down;
	private float y_down;
	private int touchMode;

	private int widthSize;
	private int heightSize;

	private Paint 	mColor;
	private Context context;
	private ColorPicker thisView;

	//Hue bar
	private float seekBarEnd;
	private float seekBarStart;
	private float seekBarLen;

	private Bitmap huebar;
	private Rect huebarDstRect;
	private Rect huebarSrcRect;

	//Pref
	private float saturation = (float) (121.0 / 255.0);
	private float value = 0.9f;
	private float hue;

	private float dp;
	private OnColorChangeListener colorChangeListener;

	public void setOnColorChangeListener(OnColorChangeListener onColorChangeListener) {
		colorChangeListener = onColorChangeListener;
	}

	public interface OnColorChangeListener{
		public void onColorChange(float hsv[]);
	}

	public ColorPicker(Context context) {
		super(context);
		dp = StaticData.getDp(context);
		this.context = context;
		thisView = this;
		init(null, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		dp = StaticData.getDp(context);
		this.context = context;
		thisView = this;
		init(attrs, 0);
	}

	/**
	 * Sets all three components without notifying the listener. It clears the strip because the
	 * strip's colors depend on saturation and value.
	 */
	public void initColor(int color){
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		this.hue = hsv[0];
		this.saturation = hsv[1];
		this.value = hsv[2];
		huebar = null;
		mColor.setColor(color);
		invalidate();
	}
	
	public void setHSV(float[] hsv) {
		if (hsv.length >= 3) {
			// Saturation and value are clamped to 0..1 before setHue, which does the notifying.
			saturation = hsv[1] < 0 ? 0 : hsv[1] > 1 ? 1 : hsv[1];
			value = hsv[2] < 0 ? 0 : hsv[2] > 1 ? 1 : hsv[2];
			setHue(hsv[0]);
			huebar = null;
			invalidate();
		}
	}

	public float[] getHSV(){
		return new float[]{hue, saturation, value};
	}
	
	public void setHue(float f) {
		// Clamped to 0..360, so a drag past either end pins the indicator at that end.
		hue = f < 0? 0 : f > 360? 360 : f;
		float hsv[] = getHSV();
		int c = Color.HSVToColor(hsv);
		mColor.setColor(c);
		if (colorChangeListener != null)
			colorChangeListener.onColorChange(hsv);
		invalidate();
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {    super.onSizeChanged(w, h, oldw, oldh);

	// The ends are inset by half the height so the indicator fits. For example, width 400, height
	// 60 and paddingL and paddingR 10 give start 40, end 360 and length 320.
	seekBarEnd = widthSize - paddingR - heightSize/2;
	// The sizes come from the fields that onMeasure stored, not from w and h.
	seekBarStart = paddingL + heightSize/2;
	seekBarLen = seekBarEnd - seekBarStart;

	huebar = null;
	}

	private void init(AttributeSet attrs, int defStyle) {
		paddingT = getPaddingTop();
		paddingB = getPaddingBottom();
		paddingL = getPaddingLeft();
		paddingR = getPaddingRight();

		mColor = new Paint();
		// The stroke width is used by the ring drawn while touching.
		mColor.setStrokeWidth(2*dp);
		mColor.setAntiAlias(true);
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			touchMode = TOUCH_DOWN;
			x_down = event.getX();
			y_down = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			touchMode = TOUCH_NOTOUCH;	
			break;
		case MotionEvent.ACTION_MOVE:
			// Only mostly-horizontal moves count: dx 20 and dy 5 gives 20 - 10 = 10, which passes,
			// while dx 10 and dy 5 gives 0, which does not.
			if((Math.abs(event.getX() - x_down) - 2*Math.abs(event.getY() - y_down)) > 5) {
				//mostly horizontal drag: keep the parent from taking over the gesture
				thisView.getParent().requestDisallowInterceptTouchEvent(true);
				// Inverse of the indicator position. With start 40 and length 320, x 200 gives 160
				// * 1.125 = 180.
				hue = (event.getX() - seekBarStart) * (360f/seekBarLen);
				setHue(hue);
			}
			// Any move sets drag mode, even a vertical one, so the indicator shows its ring until
			// the touch lifts.
			touchMode = TOUCH_DRAG;	
			break;
		}
		// Returning true keeps the move and up events coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = heightSize / 2;

		//draw the hue bar
		if(huebar == null) {
			// One pixel per step along the strip: with a length of 320, pixel i gets hue i * 360 /
			// 320, so pixel 160 is hue 180.
			int[] colors = new int[(int) seekBarLen];
			final float scale = seekBarLen / 360.0f;
			for(int i = 0; i < seekBarLen; i++){
				colors[i] = Color.HSVToColor(new float[]{i / scale, saturation, value});
			}
			huebar = Bitmap.createBitmap(colors, (int) seekBarLen, 1, Bitmap.Config.ARGB_8888);
			huebarSrcRect = new Rect(0, 0, (int) seekBarLen, 1);
			// The one-pixel-high bitmap is stretched to a band 4 dp tall, centered vertically.
			huebarDstRect = new Rect((int) seekBarStart, (int) (y-2*dp), (int) seekBarEnd, (int) (y+2*dp));
		}
		canvas.drawBitmap(huebar, huebarSrcRect,
				huebarDstRect, null);

		//draw huebar indicator
		float x = seekBarStart + (hue * (seekBarLen/360.0f));
		// Faint halo when idle, stronger while touching.
		mColor.setAlpha( touchMode == TOUCH_NOTOUCH ? 64 : 128);
		canvas.drawCircle(x, y, 15*dp, mColor);

		if (touchMode != TOUCH_NOTOUCH) {
			mColor.setAlpha( 255);
			mColor.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(x, y, 14*dp, mColor);
		}

		// Style and alpha are reset so that the center dot, and the halo on the next draw, start
		// out filled and opaque.
		mColor.setStyle(Paint.Style.FILL);
		mColor.setAlpha(255);
		canvas.drawCircle(x, y, 5*dp, mColor);
	}	
}
