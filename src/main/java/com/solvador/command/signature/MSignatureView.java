/*
 * Captures finger strokes into an offscreen white ARGB bitmap that onDraw copies to the screen,
 * with a gray centered prompt drawn over it until the first touch. onTouchEvent sends each gesture
 * to touchDown, touchMove or touchUp; the last two share processMove, which paints one segment
 * onto the bitmap's canvas and returns a padded dirty rectangle for partial invalidation. Stroke
 * width follows drawing speed by stepping the shared paint's width toward a target on each
 * segment, using the fields lastX/lastY, prevTime, beforeWidth and direction. Touch handling
 * relies on the canvas built by onSizeChanged or newImage, and penSize stays zero until setPenSize
 * is called.
 */
package com.solvador.command.signature;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class MSignatureView extends View {

	private static final float MOVE_TOLERANCE = 0.1f;

	private static final boolean RENDERING_ANTIALIAS = true;
	private static final boolean DITHER_FLAG = true;
	/**
	 * Padding in pixels added on each side of every touched point when building refresh
	 * rectangles.
	 */
	private int extraBorder = 10;

	private Context context;

	private Paint paint;
	boolean isStarted = false;
	private float lastX;
	private float lastY;

	private Canvas canvas;
	private Bitmap bitmap;
	/**
	 * Base width set through setPenSize; the paint's actual width drifts around it while drawing.
	 */
	private long penSize;

	public MSignatureView(Context context) {
		super(context);
		this.context = context;
		paint = setPaint();
		lastX = -1;
		lastY = -1;
		setSaveEnabled(true);
	}

	public MSignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = setPaint();
		lastX = -1;
		lastY = -1;
	}

	private Paint setPaint() {
		Paint p = new Paint();
		p.setAntiAlias(RENDERING_ANTIALIAS);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setDither(DITHER_FLAG);
		return p;
	}

	/**
	 * The old bitmap is recycled only after the replacement and its canvas exist, then the new one
	 * is filled white.
	 */
	public void newImage(int imgWidth, int imgHeight) {
		Bitmap image = Bitmap.createBitmap(imgWidth, imgHeight,
				Bitmap.Config.ARGB_8888);
		image = Bitmap.createScaledBitmap(image, imgWidth, imgHeight, true);
		Canvas mcanvas = new Canvas();
		mcanvas.setBitmap(image);
		if (this.bitmap != null) {
			this.bitmap.recycle();
		}
		this.bitmap = image;
		this.canvas = mcanvas;
		drawBackground(this.canvas);
		invalidate();
	}

	public void drawBackground(Canvas c) {
		if (c != null) {
			c.drawColor(Color.WHITE);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Zero-size layouts are skipped, so Bitmap.createBitmap never gets a non-positive
		// dimension.
		if (w <= 0 || h <= 0) {
			return;
		}
		// On later resizes the existing bitmap is stretched to the new size, which keeps drawn
		// strokes but scales them; the first call creates a blank bitmap.
		if (canvas != null) {
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
			Canvas c = new Canvas();
			c.setBitmap(bitmap);
			canvas = c;
			invalidate();
		} else {
			newImage(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		if (this.bitmap != null) {
			c.drawBitmap(bitmap, 0, 0, null);
		}

		if (!isStarted) {
			int width = this.getMeasuredWidth();
			int height = this.getMeasuredHeight();
			Resources res = context.getResources();
			int id = res.getIdentifier("mxp_signature_write", "string",
					context.getPackageName());
			String text = res.getString(id);
			Paint textPaint = setPaint();
			textPaint.setColor(Color.GRAY);
			textPaint.setTextSize(40);
			// The x value centers the measured text width; y is the text baseline, placed at half
			// the height.
			c.drawText(text,
					(width / 2.0f) - (textPaint.measureText(text, 0, text.length())) / 2.0f,
					height / 2.0f, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ViewParent p = getParent();
		// Stops scrolling parents from taking over the drag mid-stroke.
		p.requestDisallowInterceptTouchEvent(true);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The first touch resets the speed clock and redraws the whole view so the prompt
			// disappears.
			if (!isStarted) {
				isStarted = true;
				prevTime = System.currentTimeMillis();
				postInvalidate();
			}

			Rect rect = touchDown(event);
			if (rect != null) {
				invalidate(rect);
			}
			// Returning true for the down event keeps later move and up events coming to this
			// view.
			return true;
		case MotionEvent.ACTION_MOVE:
			rect = touchMove(event);
			if (rect != null) {
				invalidate(rect);
			}
			return true;
		case MotionEvent.ACTION_UP:
			rect = touchUp(event);
			if (rect != null) {
				invalidate(rect);
			}
			return true;
		default:
			return false;
		}

	}

	private float curveEndX;
	private float curveEndY;

	private Rect touchDown(MotionEvent event) {
		Rect areaToRefresh = null;

		float x = event.getX();
		float y = event.getY();

		lastX = x;
		lastY = y;
		Path path = new Path();
		path.moveTo(x, y);

		areaToRefresh = new Rect();
		areaToRefresh.set((int) x - extraBorder, (int) y - extraBorder,
				(int) x + extraBorder, (int) y + extraBorder);
		// Start of the stroke; every later dirty rectangle also covers this point.
		curveEndX = x;
		curveEndY = y;
		canvas.drawPath(path, paint);
		return areaToRefresh;
	}

	private Rect touchMove(MotionEvent event) {
		Rect areaToRefresh = processMove(event);
		return areaToRefresh;
	}

	private Rect touchUp(MotionEvent event) {
		Rect areaToRefresh = processMove(event);
		// Zero makes the next stroke's first segment start again from penSize.
		beforeWidth = 0;
		return areaToRefresh;
	}

	/**
	 * Reports the paint's current width, which varies while drawing, not the stored penSize.
	 */
	public int getPenSize() {
		return (int) paint.getStrokeWidth();
	}

	public void setPenSize(int size) {
		this.penSize = size;
		if (paint != null)
			this.paint.setStrokeWidth(size);
	}

	public int getPenColor() {
		return paint.getColor();
	}

	public void setPenColor(int color) {
		if (paint != null) {
			this.paint.setColor(color);
		}
	}

	private long prevTime;
	private boolean direction; // true : ++, false : --
	private double beforeWidth;

	// Varies the stroke width with the drawing speed, changing it by at most
	// a fixed step per segment.
	private Rect processMove(MotionEvent event) {
		Rect areaToRefresh = null;
		float x = event.getX();
		float y = event.getY();

		final float dx = Math.abs(x - this.lastX);
		final float dy = Math.abs(y - this.lastY);

		double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
		final double speedLimit = 1.5;
		// The width moves by at most penSize/12 per segment; with penSize 12 that step is 1.
		float standardSize = (float) (penSize / 12.0);
		areaToRefresh = new Rect();
		// Moves under 0.1 px draw nothing and leave lastX/lastY in place, so small moves add up;
		// an empty rectangle is returned.
		if (distance >= MOVE_TOLERANCE) {
			long newTime = System.currentTimeMillis();
			long intervalTime = (newTime - prevTime);
			prevTime = newTime;
			// Speed is pixels per millisecond since the previous drawn segment or the first touch.
			double speed = (distance / (double) intervalTime);

			if (beforeWidth == 0) {
				beforeWidth = penSize;
			}
			// Exactly at the limit, the width keeps stepping in the previous direction until it is
			// within one step of penSize, then snaps to penSize.
			if (speed == speedLimit) {
				if (direction) {
					if (((double) penSize - beforeWidth) > standardSize) {
						paint.setStrokeWidth((float) (beforeWidth + standardSize));
					} else {
						paint.setStrokeWidth((float) ((double) penSize));
					}
				} else {
					if ((beforeWidth - (double) penSize) > standardSize) {
						paint.setStrokeWidth((float) (beforeWidth - standardSize));
					} else {
						paint.setStrokeWidth((float) ((double) penSize));
					}
				}
			} else if (speed < speedLimit) {
				// Below the limit the target is penSize plus twice the shortfall: with penSize 12
				// and speed 0.5 the target is 14, so a width of 12 steps to 13, and at 13 the gap
				// of 1 is not above the step, so it drops back to 12.
				double t = (penSize) + ((speedLimit - speed) * 2);
				if (t - beforeWidth > standardSize) {
					paint.setStrokeWidth((float) (beforeWidth + standardSize));
					direction = true;
				} else {
					paint.setStrokeWidth((float) (beforeWidth - standardSize));
					direction = false;
				}
			} else {
				// Above the limit the target is penSize minus twice the excess: at speed 3.5 it is
				// 8, so a width of 12 steps down to 11.
				double t = (penSize) - ((speed - speedLimit) * 2);
				if (beforeWidth - t > standardSize) {
					paint.setStrokeWidth((float) (beforeWidth - standardSize));
					direction = false;
				} else {
					paint.setStrokeWidth((float) (beforeWidth + standardSize));
					direction = true;
				}
			}
			this.beforeWidth = paint.getStrokeWidth();

			// The dirty area joins the stroke start, the previous point and the new point, each
			// padded by extraBorder.
			areaToRefresh.set(((int) curveEndX - extraBorder),
					((int) curveEndY - extraBorder),
					((int) curveEndX + extraBorder),
					((int) curveEndY + extraBorder));

			float fromX = this.lastX;
			float fromY = this.lastY;

			areaToRefresh.union((int) fromX - extraBorder, (int) fromY
					- extraBorder, (int) fromX + extraBorder, (int) fromY
					+ extraBorder);

			areaToRefresh.union((int) x - extraBorder, (int) y - extraBorder,
					(int) x + extraBorder, (int) y + extraBorder);

			Path path = new Path();
			path.moveTo(this.lastX, this.lastY);
			// The control point equals the start point, so each segment is a straight line from
			// the previous point.
			path.quadTo(this.lastX, this.lastY, x, y);

			this.lastX = x;
			this.lastY = y;
			canvas.drawPath(path, paint);

		}
		return areaToRefresh;
	}

	/**
	 * Brings back the prompt and replaces the bitmap with a blank one of the same size; without a
	 * bitmap only the redraw happens.
	 */
	public void clear() {
		isStarted = false;
		postInvalidate();
		if (bitmap == null) {
			return;
		}
		newImage(bitmap.getWidth(), bitmap.getHeight());

	}

}
