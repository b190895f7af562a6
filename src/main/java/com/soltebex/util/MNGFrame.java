package com.soltebex.util;

/**
 * The size asked for a banner, in dp.
 */
public class MNGFrame {

	private int mWidth;
	private int mHeight;

	public MNGFrame(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
