/*
 * Reads and writes typed values through one private SharedPreferences file, opened once and reused
 * by every static method. Values go in and come out as strings, and the type codes INT, STRING,
 * FLOAT and BOOLEAN choose the stored kind. Errors are printed instead of thrown, so callers get a
 * default value or no write.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import calnevio.truckaccess.TruckAccessMobileApplication;

public final class PreferenceStore 
{
	/**
	 * Type codes for putSetting and getSetting; any other value is logged, with nothing stored or
	 * "" returned.
	 */
	public static final int INT = 10;
	public static final int STRING = 11;
	public static final int FLOAT = 12;
	public static final int BOOLEAN = 13;

	public static final String MODELE_ETAPE = "MODELE_ETAPE";
	public static final String MODELE_PLANNING = "MODELE_PLANNING";
	public static final String MODELE_MARCHANDISE = "MODELE_MARCHANDISE";
	public static final String MODELE_ORDRE = "MODELE_ORDRE";
	public static final String MODELE_ADR = "MODELE_ADR";
	/**
	 * Key of the downloaded model list JSON; the MODELE_* keys hold each type's default model
	 * file.
	 */
	public static final String MODEL_DATA_JSON = "MODEL_DATA_JSON";
	public static final String MODEL_LOADED_AFTER_AUTHENTIFICATION = "MODEL_LOADED_AFTER_AUTHENTIFICATION";
	
	private static final String PREF_FILE = "TRUCKACCESS_PREF";
	/**
	 * Set by the first getPreferences call and kept for the life of the process; later context
	 * arguments are ignored.
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Falls back to the application context when ctx is null, and throws NullPointerException only
	 * when neither context is available.
	 */
	private static SharedPreferences getPreferences(Context ctx) 
	{
		if (prefs == null) 
		{
			Context context = ctx;
			if (context == null) 
			{
				context = TruckAccessMobileApplication.getAppContext();
			} 

			if (context == null) 
			{
				throw new NullPointerException("Context is null");
			}

			prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		}

		return prefs;
	}

	public static void putSetting(Context ctx, int type, String key, String value)
	{
		try 
		{
			if ((key == null) || (key.isEmpty()))
			{
				throw new IllegalArgumentException("Key is empty for storing value : " + value);
			}

			Editor preferencesEditor = getPreferences(ctx).edit();

			// A null value removes the key whatever the type, which is how clearModels resets its
			// settings.
			if(value == null)
				preferencesEditor.remove(key).apply();
			else {
				switch (type) 
				{
				case INT:
					// Numbers and booleans are parsed from the string. A bad number throws
					// NumberFormatException, caught below, and nothing is stored; Boolean.valueOf
					// turns any text except "true", ignoring case, into false.
					preferencesEditor.putInt(key, Integer.valueOf(value)).apply();
					break;

				case STRING:
					preferencesEditor.putString(key, value).apply();
					break;

				case FLOAT:
					preferencesEditor.putFloat(key, Float.valueOf(value)).apply();
					break;
					
				case BOOLEAN:
					preferencesEditor.putBoolean(key, Boolean.valueOf(value)).apply();
					break;

				default:
					throw new IllegalArgumentException("Unknown type : " + type);
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
	}

	/**
	 * Defaults differ by type: "0" for INT, "" for STRING, "0.0" for FLOAT and "false" for
	 * BOOLEAN. On any error, an unknown type included, "" is returned.
	 */
	public static String getSetting(Context ctx, int type, String key) 
	{
		String value = "";
		try 
		{
			SharedPreferences preferences = getPreferences(ctx);

			if ((key == null) || (key.isEmpty())) 
			{
				throw new IllegalArgumentException("Key is empty");
			}

			switch (type)
			{
			case INT:
				value = String.valueOf(preferences.getInt(key, 0));
				break;

			case STRING:
				value = String.valueOf(preferences.getString(key, ""));
				break;

			case FLOAT:
				value = String.valueOf(preferences.getFloat(key, 0.f));
				break;
			case BOOLEAN:
				value = String.valueOf(preferences.getBoolean(key, false));
				break;
			default:
				throw new IllegalArgumentException("Unknown type : " + type);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Reads the boolean directly with the caller's default, which is also what any error returns.
	 */
	public static boolean getBooleanSetting(Context ctx, String key, boolean defValue) 
	{
		try 
		{
			SharedPreferences preferences = getPreferences(ctx);

			if ((key == null) || (key.isEmpty())) 
			{
				throw new IllegalArgumentException("Key is empty");
			}
			
			return preferences.getBoolean(key, defValue);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return defValue;
	}
	
	/**
	 * Removes every key in the file, including the model list and the default model paths.
	 */
	public static void clearSettings()
	{
		Log.w("MYPREF", "Clear");
		try 
		{
			getPreferences(TruckAccessMobileApplication.getAppContext()).edit().clear().apply();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
