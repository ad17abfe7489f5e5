/*
 * Stand-in for org.opencv.android.OpenCVLoader, the Android-only loader of OpenCV's Android SDK,
 * which no registry serves. Only initDebug() is called (ImageCroppingActivity). It loads the native
 * library bundled in the served org.openpnp:opencv jar.
 */
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {

	/**
	 * Loads the OpenCV native library. Returns false when it cannot be loaded.
	 */
	public static boolean initDebug() {
		try {
			nu.pattern.OpenCV.loadLocally();
			return true;
		} catch (Throwable e) {
			Log.e("OpenCVLoader", "OpenCV native library not loaded", e);
			return false;
		}
	}
}
