/*
 * Gathers the generated attribute arrays of two custom views under one holder that cannot be
 * instantiated, so callers read each array at the index noted beside it.
 */
package calnevio.truckaccess;

/**
 * Attribute arrays of the app's custom views, declared in res/values/attrs.xml.
 */
public final class Attrs {

	private Attrs() {
	}

	public static final class Styleables {
		/** Index 0: the clear icon drawable. */
		public static final int[] ClearableEditText = R.styleable.ClearableEditText;
		/** Index 0: android:galleryItemBackground. */
		public static final int[] PicGallery = R.styleable.PicGallery;

		private Styleables() {
		}
	}
}
