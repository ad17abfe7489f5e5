/*
 * Lists the drivers of the current user type, read as a JSON array from UserManager, sorted by
 * name and filtered by the search field. Tapping a row returns that driver's name and code to the
 * caller and closes the screen. Each JSON object becomes a map with keys "CHAUFFEUR_NOM" (from
 * "CPT_LIB") and "CHAUFFEUR_CORRESP" (from "CPT_CORRESP"), and both the adapter and the comparator
 * rely on these keys. When the array is null or empty, a dialog is shown instead and the search
 * watcher is never attached.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.lists.ChauffeurAdapter;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListeChauffeurs extends BaseActivity {

	ListView driversList = null;
	EditText searchField;
	ImageButton clearSearchButton, hideKeyboardButton;
	ChauffeurAdapter adapter;

	List<HashMap<String, String>> drivers = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, since a window feature can't be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_liste_chauffeurs);

		driversList = (ListView) findViewById(R.id.lstChauffeurs);
		searchField = (EditText) findViewById(R.id.txSearch);
		clearSearchButton = (ImageButton) findViewById(R.id.btClearSearch);
		hideKeyboardButton = (ImageButton) findViewById(R.id.btHideKeyboard);

		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchField.setText("");
			}
		});

		hideKeyboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Permet de cacher le clavier
				TruckAccessMobileApplication.getAppContext();
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			}
		});

		// Lorsque l'on clique sur un chauffeur, on renvoi les infos de ce chauffeur à l'activité précédente
		// par le biais d'un intent possédant le nom et le code du chauffeur.
		driversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
									long arg3) {

				Intent returnIntent = new Intent();

				TextView name = (TextView) v.findViewById(R.id.chauffeurString);
				TextView code = (TextView) v.findViewById(R.id.chauffeurCorresp);

				// The values come from the tapped row's TextViews, so they are stored as
				// CharSequence extras and match what the adapter displayed, not the map entry.
				returnIntent.putExtra("CHAUFFEUR_NOM", name.getText());
				returnIntent.putExtra("CHAUFFEUR_CORRESP", code.getText());
				// On indique que la saisie n'a pas été annulée
				setResult(Activity.RESULT_OK, returnIntent);

				finish();
			}
		});
		driversList.setTextFilterEnabled(true);

		JSONObject jsonDriver;
		JSONArray jsonDriversArray = UserManager.getUsersForCurrentType(getApplicationContext());

		if (jsonDriversArray != null && jsonDriversArray.length() != 0) {
			try {
				// A JSONException on any element ends the loop: drivers parsed before it are kept
				// and sorted, and the rest are dropped.
				for (int i = 0, count = jsonDriversArray.length(); i < count; i++) {

					jsonDriver = jsonDriversArray.getJSONObject(i);
					HashMap<String, String> hm = new HashMap<String, String>();

					hm.put("CHAUFFEUR_NOM", jsonDriver.getString("CPT_LIB"));
					hm.put("CHAUFFEUR_CORRESP", jsonDriver.getString("CPT_CORRESP"));

					drivers.add(hm);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Sorting happens before the adapter is built, so the unfiltered list is shown in name
			// order.
			Collections.sort(drivers, new ChauffeurComparator());

			adapter = new ChauffeurAdapter(this, R.layout.item_chauffeur, drivers);
			driversList.setAdapter(adapter);

			searchField.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
					// Each change hands the whole current text to the adapter's filter; the clear
					// button's setText("") also arrives here with an empty string.
					adapter.getFilter().filter(s);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

		} else {
			// On affiche un dialog si aucun conducteur n'a pu être trouvé
			CustomDialog dialog = new CustomDialog(this);
			dialog.setDialogTitle(getString(R.string.list_chauffeur_aucun_dialog_title));
			dialog.setDialogMessage(getString(R.string.list_chauffeur_aucun_dialog_body));

			// The only button is labelled with the "annuler" string and just dismisses the dialog;
			// the activity stays open with no list adapter set.
			dialog.setPositiveButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	// Comparator permettant de trier les chauffeurs par ordre alphabétique
	public class ChauffeurComparator implements Comparator<Object> {

		@Override
		public int compare(Object o1, Object o2) {
			return compareByName((HashMap<String, String>) o1,
					(HashMap<String, String>) o2);
		}

		public int compareByName(HashMap<String, String> o1,
								 HashMap<String, String> o2) {

			String name1 = o1.get("CHAUFFEUR_NOM");
			String name2 = o2.get("CHAUFFEUR_NOM");

			// String.compareTo orders by UTF-16 code units and is case-sensitive, so "Zoe" sorts
			// before "adam" because 'Z' is below 'a'.
			return (name1.compareTo(name2));
		}
	}
}
