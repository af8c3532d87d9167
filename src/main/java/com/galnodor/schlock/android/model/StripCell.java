/*
 * Holds one panel's rectangle as four plain ints with getters and setters and no checks, so zero
 * or negative sizes are kept exactly as given.
 */
package com.galnodor.schlock.android.model;

/**
 * One panel of a strip, in pixels of the strip's stacked images.
 */
public class StripCell {

	private int mLeft;
	private int mTop;
	private int mWidth;
	private int mHeight;

	public int getLeft() {
		return mLeft;
	}
	public void setLeft(int left) {
		this.mLeft = left;
	}
	public int getTop() {
		return mTop;
	}
	public void setTop(int top) {
		this.mTop = top;
	}
	public int getWidth() {
		return mWidth;
	}
	public void setWidth(int width) {
		this.mWidth = width;
	}
	public int getHeight() {
		return mHeight;
	}
	public void setHeight(int height) {
		this.mHeight = height;
	}

	@Override
	public String toString() {
		// Formats the size first and then the origin: width 200, height 150, left 10 and top 0
		// give "200x150 at (10, 0)".
		return mWidth + "x" + mHeight + " at (" + mLeft + ", " + mTop + ")";
	}
}
