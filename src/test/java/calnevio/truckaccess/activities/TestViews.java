/*
 * Walks a view tree depth first, keeping each view of the given type, parents before their
 * children.
 */
package calnevio.truckaccess.activities;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Views of a type under a root, in layout order. */
final class TestViews {
	static <T extends View> List<T> find(View v, Class<T> type) {
		List<T> out = new ArrayList<>();
		collect(v, type, out);
		return out;
	}

	/**
	 * The root itself is tested too, and a matching ViewGroup is still searched below.
	 */
	private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
		}
	}
}
