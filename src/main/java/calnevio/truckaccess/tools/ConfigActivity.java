/*
 * Builds the whole options screen in code rather than from XML. A "Lecteur" category only links to
 * the three scanner screens by intent. An "Application" category holds checkboxes and two
 * delimiter lists, whose keys are the strings other classes read. Checkboxes default to unchecked,
 * and the lists store the position of the chosen entry as text.
 */
package calnevio.truckaccess.tools;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import calnevio.truckaccess.R;

/**
 * Options of the Bluetooth scanner, opened by Flashage when the reader service asks for it. It leads
 * to the three scanner screens and holds the application options that Flashage.loadPreferences reads from
 * the default SharedPreferences. Each option is saved with its default value the first time the
 * screen is shown. The delimiters are stored as one digit.
 */
public class ConfigActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created through this activity's PreferenceManager, so the keyed options are stored in
		// the default SharedPreferences.
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root);

		PreferenceCategory scanner = new PreferenceCategory(this);
		scanner.setTitle("Lecteur");
		// The category joins the root before anything is added to it, so that its children are
		// attached to the same preference manager.
		root.addPreference(scanner);
		addScreen(scanner, getString(R.string.data_preferences), DataPreferenceActivity.class);
		addScreen(scanner, "Lecture de cartes magnétiques", MsrSettingsActivity.class);
		addScreen(scanner, "Options de lecture", ScanOptionsActivity.class);

		PreferenceCategory app = new PreferenceCategory(this);
		app.setTitle("Application");
		root.addPreference(app);
		addCheckBox(app, "Auto Connect", "Reconnexion automatique");
		addCheckBox(app, "AttachTimeStamp", "Ajouter l'horodatage");
		addCheckBox(app, "AttachBarcodeType", "Ajouter le type de code");
		addCheckBox(app, "AttachSerialNumber", "Ajouter le numéro de série");
		addCheckBox(app, "AttachLocationData", "Ajouter la position");
		addCheckBox(app, "AttachQuantity", "Ajouter la quantité");
		addCheckBox(app, "SyncNonCompliant", "Synchroniser les codes non conformes");
		// Default "4" is the fifth entry, Point-virgule.
		addList(app, "Data Delimiter", "Séparateur de données",
				new String[] { "Aucun", "Tabulation", "Espace", "Virgule", "Point-virgule" }, "4");
		// Default "1" is Saut de ligne (LF).
		addList(app, "Record Delimiter", "Séparateur d'enregistrements",
				new String[] { "Aucun", "Saut de ligne (LF)", "Retour chariot (CR)", "CR + LF" }, "1");
	}

	private void addScreen(PreferenceCategory category, String title, Class<?> activity) {
		Preference preference = new Preference(this);
		preference.setTitle(title);
		// No key is set, so this item stores nothing and only starts the activity.
		preference.setIntent(new Intent(this, activity));
		category.addPreference(preference);
	}

	private void addCheckBox(PreferenceCategory category, String key, String title) {
		CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setDefaultValue(false);
		category.addPreference(preference);
	}

	/**
	 * The stored value of entry n is the digit n.
	 */
	private void addList(PreferenceCategory category, String key, String title, String[] entries, String defaultValue) {
		// Five entries get the values "0" to "4", so the default passed in must be one of these
		// digits.
		String[] values = new String[entries.length];
		for (int n = 0; n < entries.length; n++) {
			values[n] = String.valueOf(n);
		}
		ListPreference preference = new ListPreference(this);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setDialogTitle(title);
		preference.setEntries(entries);
		preference.setEntryValues(values);
		preference.setDefaultValue(defaultValue);
		// "%s" makes the summary show the label of the selected entry.
		preference.setSummary("%s");
		category.addPreference(preference);
	}
}
