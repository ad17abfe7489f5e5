/*
 * Converts a size string with a dp, dip, sp or px suffix into pixels using the application's
 * display metrics; null input or any other suffix yields 0.
 */
package calnevio.truckaccess.tools;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import calnevio.truckaccess.TruckAccessMobileApplication;

public class DimensionParser {
	
	
	public static float parseDimension(String size) {
		
		
		if(size == null) {
			
			return 0;
		}
		
		float result = 0.0f;
		
		DisplayMetrics metrics = TruckAccessMobileApplication.getAppContext().getResources().getDisplayMetrics();
		
		// "12dip" does not end in "dp", so it reaches the dip branch. At density 2, "10dp" becomes
		// 20. A non-numeric prefix such as "xdp" makes parseFloat throw to the caller.
		if(size.endsWith("dp")) {
			
			float dpTextSize = Float.parseFloat(size.substring(0, size.length() - 2));
			
			result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpTextSize, metrics);
		}
		else if(size.endsWith("dip")) {
			
			float dipTextSize = Float.parseFloat(size.substring(0, size.length() - 3));
			
			result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipTextSize, metrics);
		}
		else if(size.endsWith("sp")) {
			
			float spTextSize = Float.parseFloat(size.substring(0, size.length() - 2));
			
			result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spTextSize, metrics);
		}
		else if(size.endsWith("px")) {
			
			// Pixel values are returned as written, without scaling.
			result = Float.parseFloat(size.substring(0, size.length() - 2));
		}
		
		
		return result;
	}
}
