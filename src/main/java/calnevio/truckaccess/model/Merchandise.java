/*
 * Wraps a private copy of column values for one goods line and resolves named variables against it
 * through StringResolver. resolve returns stored values directly, builds MARCH_FORM_* unit
 * variables by joining a base value with a localized unit, and for MARCH_FORM_INFOS reads order
 * details from the local database. Most computed values are written back into the map, so later
 * calls return the cached text. The map is what gets parcelled, and items sort by MARCH_ORDRE.
 */
package calnevio.truckaccess.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.tools.LayoutInflater2;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class Merchandise implements Parcelable, StringResolver, Comparable {
	HashMap<String, String> values;

	/**
	 * Copies the entries, so later changes to the caller's map do not reach this object.
	 */
	public Merchandise(HashMap<String, String> paramValues) {
		values = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : paramValues.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			values.put(key, value);
		}
	}

	/**
	 * Null gives 0, two codes have fixed drawables, and any other code is passed to
	 * LayoutInflater2.resolveDrawable.
	 */
	public int getIconResource(String code){
		if(code==null) return 0;
		if(code.equals("ET_ICON_PHONE")) return android.R.drawable.sym_action_call;
		if(code.equals("BT_EVT")) return R.drawable.marchandises_megaphone;
		return LayoutInflater2.resolveDrawable(code);
	}

	public String resolve(String variable) {
		Context context = TruckAccessMobileApplication.getAppContext();
		String newVal = "";
		boolean mustStore = true;
		if(variable==null){
			return "";
		}
		// A key present with a null value resolves to "" and is not overwritten in the map.
		if (values.containsKey(variable)) {
			newVal = values.get(variable);
			newVal = (newVal != null) ? newVal : "";
			mustStore = false;
		} else {

			// Unit variables recurse on their base key: MARCH_PAL "3" gives "3 " plus the unit_pal
			// string. An unknown variable falls through as "" and is cached as "".
			if ("MARCH_FORM_PAL_PAL".equals(variable))
				newVal = resolve("MARCH_PAL") + " " + context.getString(R.string.unite_pal);
			else if ("MARCH_FORM_KG_KG".equals(variable))
				newVal = resolve("MARCH_KG") + " " + context.getString(R.string.unite_kg);
			else if ("MARCH_FORM_MPL_MPL".equals(variable))
				newVal = resolve("MARCH_MPL") + " " + context.getString(R.string.unite_mpl);
			else if ("MARCH_FORM_UM_UM".equals(variable))
				newVal = resolve("MARCH_UM") + " " + context.getString(R.string.unite_um);
			else if ("MARCH_FORM_COLIS_COL".equals(variable))
				newVal = resolve("MARCH_COLIS") + " " + context.getString(R.string.unite_col);
			else if ("MARCH_FORM_INFOS".equals(variable))
				try {
					// Looks up table_etapes by ET_ID_COMMANDE, doubling single quotes so the id
					// stays inside the SQL literal, then joins the reference, destination name,
					// postal code and city.
					LocalDbManager db = LocalDbManager.getHelper();
					String commande = resolve("MARCH_ET_ID_COMMANDE");
					SortedMap<String, HashMap<String, String>> details = db
							.queryTable(2,
									"table_etapes",
									"ET_ID_COMMANDE",
									new String[][] { { "ET_REF_COMMANDE" },
											{ "ET_NUM_COMMANDE" },
											{ "ET_LIB_DEST" }, { "ET_CP_DEST" },
											{ "ET_VILLE_DEST" } },
									"ET_ID_COMMANDE = '" + commande.replace("'", "''")
											+ "' LIMIT 1");
					// firstKey throws on an empty result. The catch then keeps newVal as "" or a
					// partial string, and mustStore stays true, so that text is cached and the
					// query is not run again.
					newVal = details.get(details.firstKey()).get(
							"ET_REF_COMMANDE")
							+ " " + context.getString(R.string.pour) + " : ";
					newVal += details.get(details.firstKey()).get(
							"ET_LIB_DEST")
							+ " ";
					newVal += details.get(details.firstKey())
							.get("ET_CP_DEST") + " ";
					newVal += details.get(details.firstKey()).get(
							"ET_VILLE_DEST")
							+ " ";
					// Les infos de commande trouvees ne sont pas mises en cache
					mustStore = false;
				} catch (Exception ex) {
					if (newVal == null)
						newVal = "";
				}
		}
		if (mustStore) {
			values.put(variable, newVal);
		}
		return newVal;
	}

	/** Constructeur par recopie */
	public Merchandise(Parcel src) {
		// Unchecked cast: the Parcel is expected to hold the HashMap written by writeToParcel.
		values = (HashMap<String, String>) src.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(values);
	}

	public void markEtatChecked(String newEtatChecked) {
		LocalDbManager db = LocalDbManager.getHelper();
		values.remove("MARCH_ETAT_FROM_WEB_CHECKED");
		values.put("MARCH_ETAT_FROM_WEB_CHECKED", newEtatChecked);

		// After the in-memory map, the same value goes to table_marchandises, keyed by this item's
		// MARCH_ID_ORIG.
		db.updateField("table_marchandises", "MARCH_ETAT_FROM_WEB_CHECKED", "MARCH_ID_ORIG", values.get("MARCH_ID_ORIG"), newEtatChecked);
	}



	public static final Parcelable.Creator<Merchandise> CREATOR = new Parcelable.Creator<Merchandise>() {
		public Merchandise createFromParcel(Parcel parcel) {
			return new Merchandise(parcel);
		}

		public Merchandise[] newArray(int size) {
			return new Merchandise[size];
		}
	};

	@Override
	public int compareTo(Object o) {
		Merchandise marchandise = (Merchandise) o;
		// Compares MARCH_ORDRE as strings, so "10" sorts before "9"; a missing MARCH_ORDRE on
		// either side throws NullPointerException.
		String ordre = marchandise.values.get("MARCH_ORDRE").toString();
		return values.get("MARCH_ORDRE").toString().compareTo(ordre);

	}
}
