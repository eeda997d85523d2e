/*
 * Zoomable photo view of the photo play screens: the bitmap is fitted to the view (optionally
 * rotated by a multiple of 90 degrees), and can be zoomed in steps, by pinching or by an animated
 * zoomTo, and panned by dragging while zoomed in.
 */
package com.valtalix.scotti.component.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView implements IDisposable {

	// Scales are relative to the fitted image: 1 is the whole photo in the view.
	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 4f;
	// One press of the zoom buttons multiplies or divides the scale by this.
	private static final float ZOOM_RATE = 1.25f;
	// Frame interval of the animated zoom.
	private static final long ZOOM_FRAME_MS = 16;

	private Bitmap mBitmap = null;
	private int mRotation = 0;
	private boolean isSlideShow = false;

	// Fits the (rotated) bitmap into the view.
	private Matrix mBaseMatrix = new Matrix();
	// The user's zoom and pan on top of the fitted image.
	private Matrix mSuppMatrix = new Matrix();
	private Matrix mDisplayMatrix = new Matrix();
	private float[] mMatrixValues = new float[9];

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private Handler mHandler = new Handler();

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);

		setScaleType(ImageView.ScaleType.MATRIX);

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getCurrentScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A drag pans only a zoomed-in photo; at the fitted size there is nothing to move.
				if (getCurrentScale() > MIN_SCALE) {
					panBy(-distanceX, -distanceY);
				}
				return true;
			}
		});
	}

	/**
	 * Zoom relative to the fitted photo: 1 when the whole photo fits the view, more when zoomed in.
	 */
	public float getCurrentScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Shows a bitmap. A redraw of the bitmap already shown keeps its rotation; any other bitmap is
	 * shown unrotated. reset drops the zoom and pan, otherwise they are kept. A null bitmap clears
	 * the view.
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		setImageBitmapReset(bitmap, (bitmap == mBitmap) ? mRotation : 0, reset);
	}

	/**
	 * Shows a bitmap turned clockwise by rotation degrees (a multiple of 90). reset drops the zoom
	 * and pan, otherwise they are kept. A null bitmap clears the view.
	 */
	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
		if (bitmap == null) {
			dispose();
			return;
		}

		mBitmap = bitmap;
		mRotation = rotation % 360;
		setImageBitmap(bitmap);

		if (reset) {
			mSuppMatrix.reset();
		}

		// Before the first layout the view has no size; onLayout fits the photo then.
		if (getWidth() > 0 && getHeight() > 0) {
			updateBaseMatrix();
			center();
		}
		showMatrix();
	}

	/**
	 * While a slideshow runs, the photo is not zoomed or panned by touch.
	 */
	public void setSlideShow(boolean slideShow) {
		isSlideShow = slideShow;
	}

	/**
	 * One step of zoom in, around the centre of the view.
	 */
	public void setZoomIn() {
		zoomTo(getCurrentScale() * ZOOM_RATE, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * One step of zoom out, around the centre of the view, down to the fitted size.
	 */
	public void setZoomOut() {
		zoomTo(getCurrentScale() / ZOOM_RATE, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * True while the zoomed photo can still move in the direction of a horizontal drag of dx
	 * pixels (dx > 0: finger moving right), so a pager gives the drag to the photo first.
	 */
	public boolean canScroll(int dx) {
		RectF rect = getBitmapRect();
		if (rect == null) {
			return false;
		}

		if (dx > 0) {
			return Math.round(rect.left) < 0;
		} else {
			return Math.round(rect.right) > getWidth();
		}
	}

	/**
	 * Zooms to scale around the centre of the view, animated with a cubic ease-out over durationMs
	 * milliseconds.
	 */
	public void zoomTo(float scale, final float durationMs) {
		final float centerX = getWidth() / 2f;
		final float centerY = getHeight() / 2f;
		final float oldScale = getCurrentScale();
		final float deltaScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale)) - oldScale;
		final long startTime = SystemClock.uptimeMillis();

		mHandler.post(new Runnable() {
			public void run() {
				float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				zoomTo(Cubic.easeOut(currentMs, oldScale, deltaScale, durationMs), centerX, centerY);

				if (currentMs < durationMs) {
					mHandler.postDelayed(this, ZOOM_FRAME_MS);
				}
			}
		});
	}

	/**
	 * Lets go of the bitmap and clears the view. The bitmap itself belongs to the caller, which
	 * recycles it.
	 */
	@Override
	public void dispose() {
		mBitmap = null;
		mRotation = 0;
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		setImageDrawable(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isSlideShow || mBitmap == null) {
			return super.onTouchEvent(event);
		}

		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The fitted size depends on the view size, so it is worked out again on every change.
		if (mBitmap != null) {
			updateBaseMatrix();
			center();
			showMatrix();
		}
	}

	/**
	 * Instant zoom to scale (kept between the fitted size and MAX_SCALE) around a point of the
	 * view.
	 */
	private void zoomTo(float scale, float centerX, float centerY) {
		if (mBitmap == null) {
			return;
		}

		scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		float deltaScale = scale / getCurrentScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);

		center();
		showMatrix();
	}

	private void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);

		center();
		showMatrix();
	}

	/**
	 * Fits the bitmap, turned by mRotation around its centre, into the middle of the view.
	 */
	private void updateBaseMatrix() {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float width = mBitmap.getWidth();
		float height = mBitmap.getHeight();

		// A quarter or three-quarter turn swaps the sides that have to fit.
		boolean isSideways = (mRotation / 90) % 2 != 0;
		float fitWidth = isSideways ? height : width;
		float fitHeight = isSideways ? width : height;
		float scale = Math.min(viewWidth / fitWidth, viewHeight / fitHeight);

		mBaseMatrix.reset();
		mBaseMatrix.postTranslate(-width / 2f, -height / 2f);
		mBaseMatrix.postRotate(mRotation);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
	}

	private Matrix getDisplayMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	private void showMatrix() {
		setImageMatrix(getDisplayMatrix());
	}

	/**
	 * Where the photo is drawn in the view, or null with no photo.
	 */
	private RectF getBitmapRect() {
		if (mBitmap == null) {
			return null;
		}

		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		getDisplayMatrix().mapRect(rect);
		return rect;
	}

	/**
	 * Keeps the photo on screen: a side smaller than the view is centred, a larger side leaves no
	 * gap at its edges.
	 */
	private void center() {
		RectF rect = getBitmapRect();
		if (rect == null) {
			return;
		}

		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float deltaX = 0;
		float deltaY = 0;

		if (rect.width() <= viewWidth) {
			deltaX = (viewWidth - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
		}

		if (rect.height() <= viewHeight) {
			deltaY = (viewHeight - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}

		mSuppMatrix.postTranslate(deltaX, deltaY);
	}
}
