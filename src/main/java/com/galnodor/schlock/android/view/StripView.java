package com.galnodor.schlock.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.galnodor.schlock.android.model.StripCell;
import com.galnodor.schlock.android.model.StripFull;
import com.galnodor.schlock.android.util.animation.Animation;
import com.galnodor.schlock.android.util.animation.AnimationManager;

import java.util.Collection;
import java.util.List;

/**
 * Draws the strip bitmaps stacked vertically, then zooms and scrolls to a single cell or to the
 * whole strip.
 */
public class StripView extends View {
	private Collection<BitmapDrawable> mImages;
	private StripFull mStrip;
	private Handler mHandler = new Handler();
	private Point mTotalSize = new Point();
	private Point mDisplaySize = new Point();
	private Point mScrollRect = new Point();
	private PointF mScrollAmount = new PointF();
	private PointF mStartPosition = new PointF();
	private float mZoomScale = 1f;
	private float mMinZoomScale = 1f;
	private float mMaxZoomScale = 1f;
	/**
	 * Up and down key steps add to mTargetZoom, so repeated presses build on the target rather
	 * than on a zoom that is still animating.
	 */
	private float mTargetZoom = mZoomScale;

	// Settings
	private boolean mFullAtStart;
	private boolean mFullAtEnd;

	// State
	private int mCurrentFrame;
	private boolean mIsFull;

	// Animation
	private AnimationManager mAnimations;

	public StripView(Context context, StripFull strip, Collection<BitmapDrawable> images) {
		super(context);

		mImages = images;
		mStrip = strip;

		setFocusable(true);
		mAnimations = new AnimationManager(mHandler);

		for(BitmapDrawable image : images) {
			Bitmap bitmap = image.getBitmap();
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			if(w > mTotalSize.x)
				mTotalSize.x = w;

			// The total size is the widest bitmap's width by the sum of all heights.
			mTotalSize.y += h;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mFullAtStart = prefs.getBoolean("full_at_start", false);
		mFullAtEnd = prefs.getBoolean("full_at_end", true);

		mCurrentFrame = 0;
		mIsFull = false;
	}

	public void zoom() {
		if(mIsFull)
			zoomToFrame(mCurrentFrame, true);
		else
			zoomToFrame(-1, true);
	}

	private void zoomToFrame(int frameNumber, boolean animated) {
		List<StripCell> cells = mStrip.getCells();
		Point target = new Point();

		float zoomTargetHeight;
		float zoomTargetWidth;

		// Full strip
		if(frameNumber < 0 || frameNumber >= cells.size()) {
			zoomTargetHeight = mTotalSize.y;
			zoomTargetWidth = mTotalSize.x;
			mIsFull = true;
		// Frame
		} else {
			StripCell cell = cells.get(frameNumber);
			zoomTargetHeight = cell.getHeight();
			zoomTargetWidth = cell.getWidth();
			target.x = cell.getLeft();
			target.y = cell.getTop();
			mIsFull = false;
		}

		float heightZoom = (float)mDisplaySize.y / zoomTargetHeight;
		float widthZoom = (float)mDisplaySize.x / zoomTargetWidth;
		// The zoom fits the whole target on screen. Example: a 480x800 display and a 300x400 cell
		// give min(2.0, 1.6) = 1.6, which is then clamped to the 1.5 maximum.
		float zoom = Math.min(heightZoom, widthZoom);

		// Check zoom against max/min boundaries
		if(zoom < mMinZoomScale)
			zoom = mMinZoomScale;
		else if(zoom > mMaxZoomScale)
			zoom = mMaxZoomScale;

		// If frame is not big enough to fill the window, center it
		if(zoomTargetWidth < mDisplaySize.x / zoom)
			target.x -= Math.round(((mDisplaySize.x / zoom) - zoomTargetWidth) / 2.0);

		if(zoomTargetHeight < mDisplaySize.y / zoom)
			target.y -= Math.round(((mDisplaySize.y / zoom) - zoomTargetHeight) / 2.0);

		// Stop any animation already running
		mAnimations.removeAllAnimations();

		// Animate
		if(animated) {
			int frameDuration = 10;
			Animation.AnimationEasing easing = Animation.AnimationEasing.CubicOut;

			// These names reach setZoomScale, setScrollRectX and setScrollRectY by reflection.
			// Renaming those setters makes this constructor throw.
			Animation ani = new Animation(this, "zoomScale", mZoomScale, zoom);
			ani.setFrameDuration(frameDuration);
			ani.setEasing(easing);
			mAnimations.addAnimation(ani);

			ani = new Animation(this, "scrollRectX", mScrollRect.x, target.x);
			ani.setFrameDuration(frameDuration);
			ani.setEasing(easing);
			mAnimations.addAnimation(ani);

			ani = new Animation(this, "scrollRectY", mScrollRect.y, target.y);
			ani.setFrameDuration(frameDuration);
			ani.setEasing(easing);
			mAnimations.addAnimation(ani);

		// No animation, just set values
		}else {
			mZoomScale = zoom;
			mTargetZoom = zoom;
			mScrollRect.x = target.x;
			mScrollRect.y = target.y;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Parse scroll amount from pointer coordinates, apply scroll bounds. The amount is used
		// once; mScrollRect keeps the result.
		int scrollX = mScrollRect.x - (int)mScrollAmount.x;
		int scrollY = mScrollRect.y - (int)mScrollAmount.y;
		mScrollAmount.set(0, 0);
		int scaledBitmapWidth = Math.round(((float)mDisplaySize.x) / mZoomScale);
		int scaledBitmapHeight = Math.round(((float)mDisplaySize.y) / mZoomScale);

		// Apply display boundaries
		if(scrollX < 0)
			scrollX = 0;
		else if(scrollX > (mTotalSize.x - scaledBitmapWidth))
			scrollX = (mTotalSize.x - scaledBitmapWidth);

		if(scrollY < 0)
			scrollY = 0;
		else if(scrollY > (mTotalSize.y - scaledBitmapHeight))
			scrollY = (mTotalSize.y - scaledBitmapHeight);

		// When the image is smaller than the visible area, the upper bound is negative, so the
		// zero floor is applied again.
		if(scrollX < 0) scrollX = 0;
		if(scrollY < 0) scrollY = 0;

		int sourceLeft = scrollX;
		int sourceRight = scrollX + scaledBitmapWidth;
		int currentSourceTop = scrollY;

		int currentSourceBottom = 0;
		int targetLeft = 0;
		int targetRight = mDisplaySize.x;

		int targetTop = 0;

		int zoomedTargetBottom = 0;
		for(BitmapDrawable image : mImages) {
			Bitmap bitmap = image.getBitmap();
			int bitmapHeight = bitmap.getHeight();
			int zoomedBitmapHeight = Math.round((float)(bitmapHeight - currentSourceTop) / mZoomScale);

			// Only draw bitmaps that reach into the visible part
			if(currentSourceTop <= bitmapHeight) {
				int zoomedTargetHeight = Math.round((float)(bitmapHeight - currentSourceTop) * mZoomScale);
				zoomedTargetBottom += zoomedTargetHeight;

				Rect boundsSource = new Rect(sourceLeft, currentSourceTop, sourceRight, bitmapHeight);
				Rect boundsTarget = new Rect(targetLeft, targetTop, targetRight, zoomedTargetBottom);

				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				paint.setDither(true);

				// Source rectangle: the part of the image that is visible
				// Target rectangle: the part of the screen to paint in
				canvas.drawBitmap(image.getBitmap(), boundsSource, boundsTarget, paint);

				targetTop = zoomedTargetBottom;
			}

			// Make the source top relative to the next bitmap
			if(currentSourceTop > 0)
				currentSourceTop -= Math.min(bitmapHeight, currentSourceTop);

			currentSourceBottom += zoomedBitmapHeight;
		}

		// Update mScrollRect, the same object the animations edit through setScrollRectX/Y
		mScrollRect.x = scrollX;
		mScrollRect.y = scrollY;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mDisplaySize.x = MeasureSpec.getSize(widthMeasureSpec);
		mDisplaySize.y = MeasureSpec.getSize(heightMeasureSpec);
		// The minimum zoom makes the strip's full width fit the display width.
		mMinZoomScale = (float)mDisplaySize.x / (float)mTotalSize.x;
		mMaxZoomScale = 1.5f;

		// If we are resizing, zoom and scroll to the current frame again
		if(mCurrentFrame >= 0 && mCurrentFrame < mStrip.getCells().size())
			zoomToFrame(mCurrentFrame, false);

		setMeasuredDimension(mDisplaySize.x, mDisplaySize.y);
		requestFocus();

		// This last call decides the result. With full_at_start set, a resize returns to the full
		// strip.
		if(mFullAtStart)
			zoomToFrame(-1, false);
		else
			zoomToFrame(mCurrentFrame, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		// Touching the screen stores the position
		case MotionEvent.ACTION_DOWN:
			mStartPosition.x = event.getRawX();
			mStartPosition.y = event.getRawY();
			break;

		// Moving parses the difference to the stored position
		case MotionEvent.ACTION_MOVE:
			// We store the amount we want to move the current view
			// This amount will be parsed for validity in onDraw
			float x = event.getRawX();
			float y = event.getRawY();
			// Dividing by the zoom turns screen pixels into image pixels. The start position is
			// reset on every move, so each event stores only its own delta.
			mScrollAmount.x = (x - mStartPosition.x) / mZoomScale;
			mScrollAmount.y = (y - mStartPosition.y) / mZoomScale;
			mStartPosition.x = x;
			mStartPosition.y = y;
			invalidate();
			break;
		}
		return false;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The animation thread never ends by itself, so it stops with the view.
		mAnimations.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if(keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			 if(keyCode == KeyEvent.KEYCODE_DPAD_UP) mTargetZoom += 0.1;
			 if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) mTargetZoom -= 0.1;

			 if(mTargetZoom < mMinZoomScale)
				 mTargetZoom = mMinZoomScale;
			 else if(mTargetZoom > mMaxZoomScale)
				 mTargetZoom = mMaxZoomScale;

			 mAnimations.removeAllAnimations();

			 Animation ani = new Animation(this, "zoomScale", mZoomScale, mTargetZoom);
			 ani.setFrameDuration(5);
			 ani.setEasing(Animation.AnimationEasing.CubicOut);
			 mAnimations.addAnimation(ani);

		}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			previousCellAction();
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			nextCellAction();
		}else {
			handled = false;
		}

		return handled;
	}

	/**
	 * setZoomScale also updates mTargetZoom, so key steps continue from the animated value.
	 */
	public void setZoomScale(float scale) {
		mZoomScale = scale;
		mTargetZoom = scale;
	}

	public void setScrollRectX(float scroll) {
		mScrollRect.x = Math.round(scroll);
		// Clearing the pending drag amount keeps onDraw from offsetting the animated position.
		mScrollAmount.x = 0;
	}

	public void setScrollRectY(float scroll) {
		mScrollRect.y = Math.round(scroll);
		mScrollAmount.y = 0;
	}

	/**
	 * Returns false when already at the end with nothing to change.
	 */
	public boolean nextCellAction() {
		boolean handled = false;

		// First frame, unless it is also the last with nothing left but the end
		if(mCurrentFrame == 0 && (mFullAtStart && mIsFull || mCurrentFrame < mStrip.getCells().size() - 1)) {
			// Setting full at start, we zoom in first frame
			if(mFullAtStart && mIsFull)
				zoomToFrame(mCurrentFrame, true);
			// Zoom in next cell
			else
				zoomToFrame(++mCurrentFrame, true);
		// Last frame
		} else if(mCurrentFrame == mStrip.getCells().size() - 1) {
			// Going to full view
			if(mFullAtEnd) {
				// Nothing to do if already at full view
				if(mIsFull)
					return handled;
				zoomToFrame(-1, true);

			// Stop when reaching the end, no fullscreen view
			}else {
				return handled;
			}

		// Other frames
		} else {
			zoomToFrame(++mCurrentFrame, true);
		}

		handled = true;
		return handled;
	}

	public boolean previousCellAction() {
		boolean handled = false;

		// First frame
		if(mCurrentFrame == 0) {
			// Going to full view
			if(mFullAtStart) {
				// Nothing to do if already at full view
				if(mIsFull)
					return handled;
				else
					zoomToFrame(-1, true);

			// Stop when reaching the start, no fullscreen view
			}else {
				return handled;
			}

		// Last frame
		} else if(mCurrentFrame == mStrip.getCells().size() - 1) {
			// Leaving full view: zoom back in on the last frame
			if(mFullAtEnd && mIsFull) {
				zoomToFrame(mCurrentFrame, true);

			// Zoom in on the previous frame
			}else {
				zoomToFrame(--mCurrentFrame, true);
			}

		// Other frames
		} else {
			zoomToFrame(--mCurrentFrame, true);
		}

		handled = true;
		return handled;
	}

	public int getCurrentFrame() {
		return mCurrentFrame;
	}

	/**
	 * Only stores the index. The view moves on the next zoom or measure.
	 */
	public void setCurrentFrame(int frame) {
		mCurrentFrame = frame;
	}
}
