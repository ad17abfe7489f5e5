/*
 * Stand-in for org.opencv.android.Utils, the Android-only Mat/Bitmap bridge of OpenCV's Android SDK,
 * which no registry serves. Only matToBitmap(Mat, Bitmap) is called (CroppingImageView). The pixels
 * are read from the Mat of the served org.openpnp:opencv jar with Mat.get.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/**
	 * Copies an 8-bit Mat (CV_8UC1 grey, CV_8UC3 RGB or CV_8UC4 RGBA) into a Bitmap of the same size.
	 */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int cols = mat.cols();
		int rows = mat.rows();
		int channels = mat.channels();
		// Throws IllegalArgumentException here, where OpenCV throws CvException; nor is the Bitmap
		// config checked, which OpenCV limits to ARGB_8888 or RGB_565.
		if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
			throw new IllegalArgumentException("Mat must be CV_8UC1, CV_8UC3 or CV_8UC4");
		}
		if (bmp.getWidth() != cols || bmp.getHeight() != rows) {
			throw new IllegalArgumentException("Bitmap and Mat sizes differ");
		}
		byte[] data = new byte[cols * rows * channels];
		mat.get(0, 0, data);
		int[] pixels = new int[cols * rows];
		for (int i = 0; i < pixels.length; i++) {
			int o = i * channels;
			int r = data[o] & 0xFF;
			int g = channels == 1 ? r : data[o + 1] & 0xFF;
			int b = channels == 1 ? r : data[o + 2] & 0xFF;
			int a = channels == 4 ? data[o + 3] & 0xFF : 0xFF;
			pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		bmp.setPixels(pixels, 0, cols, 0, 0, cols, rows);
	}
}
