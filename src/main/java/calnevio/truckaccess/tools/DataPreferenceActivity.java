/*
 * Presents the scanner's data settings as preferences, starting from the static values in
 * ScannerSettings and copying each accepted edit back into them. onCreate snapshots the current
 * ScannerSettings values before building the screen. A shared-preference listener, registered in
 * onCreate and onResume and removed in onPause, validates edits and updates the fields and
 * summaries. onDestroy sends to ScannerSettings.scanner only the parameters whose value differs
 * from the snapshot, between startConfiguration and endConfiguration. List choices are kept as
 * indices into the entry arrays, not as the stored strings.
 */
package calnevio.truckaccess.tools;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;

import calnevio.truckaccess.R;

public class DataPreferenceActivity extends PreferenceActivity {

	/**
	 * Preference widgets assigned in buildPreferenceScreen; both the listener and onDestroy read
	 * them.
	 */
	ListPreference wedgeStorePref;
	ListPreference formatPref;
	ListPreference terminatorPref;
	CheckBoxPreference duplicatePref;
	EditTextPreference prefixPref;
	EditTextPreference suffixPref;
	ListPreference aimPref;
	EditTextPreference startPref;
	EditTextPreference noOfCharPref;
	ListPreference actionPref;
	/**
	 * Snapshot of ScannerSettings taken in onCreate; onDestroy compares against these values to
	 * decide which scanner parameters to send.
	 */
	int initialButtonIndex;
	int initialFormatIndex;
	int initialTerminatorIndex;
	int initialAimIndex;
	int initialStartValue;
	int initialNoOfChar;
	int initialActionIndex;
	String initialPrefix;
	String initialSuffix;
	/**
	 * Kept in a field because SharedPreferences holds its change listeners only weakly, and
	 * onPause needs the same object to unregister it.
	 */
	OnSharedPreferenceChangeListener prefChangeListener;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("DataProcess", "DataProcess setting create");

		// remember the previous settings to compare them at the time of destroy
		initialButtonIndex = ScannerSettings.buttonIndex;
		initialFormatIndex = ScannerSettings.formatIndex;
		initialTerminatorIndex = ScannerSettings.terminatorIndex;
		initialAimIndex = ScannerSettings.aimIndex;
		initialStartValue = ScannerSettings.startValue;
		initialNoOfChar = ScannerSettings.noOfChar;
		initialActionIndex = ScannerSettings.actionIndex;
		initialPrefix = ScannerSettings.prefix;
		initialSuffix = ScannerSettings.suffix;
		// The flags snapshot lives in ScannerSettings.savedFlags rather than in a field here;
		// onDestroy compares bit 2 of it.
		ScannerSettings.savedFlags = ScannerSettings.flags;

		// Built after the snapshot, because the screen shows the current ScannerSettings values.
		setPreferenceScreen(buildPreferenceScreen());

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		prefChangeListener = new OnSharedPreferenceChangeListener() {
			
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {

				Log.w("DataProcess", "Pref key: " + key);
			
    			// List preferences store the selected entry value; the listener turns it back into
    			// an index with findIndexOfValue, which gives -1 for a value not in the list.
    			if (key.equals("button_preference")) {
    				String selectVal = wedgeStorePref.getValue();
    				ScannerSettings.buttonIndex = wedgeStorePref.findIndexOfValue(selectVal);
    				wedgeStorePref.setSummary(wedgeStorePref.getEntry().toString());
    			}
    			else if (key.equals("format_preference")) {
    				String selectVal = formatPref.getValue();
    				ScannerSettings.formatIndex = formatPref.findIndexOfValue(selectVal);
    				formatPref.setSummary(formatPref.getEntry().toString());
    			}
    			else if (key.equals("terminator_preference")) {
    				String selectVal = terminatorPref.getValue();
    				ScannerSettings.terminatorIndex = terminatorPref.findIndexOfValue(selectVal);
    				terminatorPref.setSummary(terminatorPref.getEntry().toString());
    			}
    			else if (key.equals("aim_preference")) {
    				String selectVal = aimPref.getValue();
    				ScannerSettings.aimIndex = aimPref.findIndexOfValue(selectVal);
    				aimPref.setSummary(aimPref.getEntry().toString());
    			}
    			else if (key.equals("action_preference")) {
    				String selectVal = actionPref.getValue();
    				ScannerSettings.actionIndex = actionPref.findIndexOfValue(selectVal);
    				actionPref.setSummary(actionPref.getEntry().toString());
    			}
    			else if (key.equals("prefix_preference")) {
    				// The 11-character input filter already limits typing; text of 12 or more
    				// characters is reverted to the last accepted prefix.
    				if (prefixPref.getText().toString().length() < 12) {
    					ScannerSettings.prefix = prefixPref.getText().toString();
    					prefixPref.setSummary(ScannerSettings.prefix);
    				}
    				else prefixPref.setText(ScannerSettings.prefix);
    			}
    			else if (key.equals("suffix_preference")) {
    				if (suffixPref.getText().toString().length() < 12) {
    					ScannerSettings.suffix = suffixPref.getText().toString();
    					suffixPref.setSummary(ScannerSettings.suffix);
    				}
    				else suffixPref.setText(ScannerSettings.suffix);
    			}
    			else if (key.equals("start_preference")) {
    				// Empty values and values of 1000 and above are rejected, and the field reverts
    				// to the last accepted number.
    				if (startPref.getText().length() > 0 && startPref.getText().length() < 10 && Integer.parseInt(startPref.getText().toString()) < 1000) {
    					// Reached only for 1 to 9 characters below 1000, e.g. "250"; the
    					// 9-character cap keeps parseInt within int range.
    					ScannerSettings.startValue = Integer.parseInt(startPref.getText().toString());
    					startPref.setSummary(Integer.toString(ScannerSettings.startValue));
    				}
    				else startPref.setText(Integer.toString(ScannerSettings.startValue));
    			}
    			else if (key.equals("noofchar_preference")) {
    				// Same rule as the start value: the text must be non-empty, at most 9 digits
    				// and below 1000. For example, "1500" is rejected and the field shows the
    				// previous count again.
    				if (noOfCharPref.getText().length() > 0 && noOfCharPref.getText().length() < 10 && Integer.parseInt(noOfCharPref.getText().toString()) < 1000) {
    					ScannerSettings.noOfChar = Integer.parseInt(noOfCharPref.getText().toString());
    					noOfCharPref.setSummary(Integer.toString(ScannerSettings.noOfChar));
    				}
    				else noOfCharPref.setText(Integer.toString(ScannerSettings.noOfChar));
    			}
			}
		};
		
		// Registered here and again in onResume; re-registering the same object adds no second
		// callback.
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(prefChangeListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, edits made elsewhere are not mirrored into ScannerSettings.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
	}


	@Override
	public void onDestroy() {
		Log.d("DataProcess", "DataProcess setting onDestry");

        // All parameter writes are bracketed by startConfiguration and endConfiguration.
        ScannerSettings.scanner.startConfiguration();

        // Bit 2 of the flags follows the duplicate checkbox. For example, flags 5 with the box
        // checked becomes 7, and since savedFlags & 2 was 0 the scanner gets GnDS set to 1; an
        // unchanged bit sends nothing.
        ScannerSettings.flags &= ~2;
		if (duplicatePref.isChecked()) ScannerSettings.flags |= 2;
		if ((ScannerSettings.flags & 2) != (ScannerSettings.savedFlags & 2)) ScannerSettings.scanner.setParameter("GnDS", (ScannerSettings.flags & 2) != 0 ? 1 : 0);

		// Each parameter goes to the scanner only when it differs from the onCreate snapshot, so
		// closing the screen without changes sends nothing between start and end.
		if (ScannerSettings.buttonIndex != initialButtonIndex) ScannerSettings.scanner.setParameter("U", ScannerSettings.buttonIndex);

		if (ScannerSettings.formatIndex != initialFormatIndex) ScannerSettings.scanner.setParameter("w", ScannerSettings.formatIndex);

		if (ScannerSettings.terminatorIndex != initialTerminatorIndex) ScannerSettings.scanner.setParameter("GTS", ScannerSettings.terminatorIndex);

		if (ScannerSettings.aimIndex != initialAimIndex) ScannerSettings.scanner.setParameter("GESA", ScannerSettings.aimIndex);

		if (ScannerSettings.actionIndex != initialActionIndex) ScannerSettings.scanner.setParameter("GEST", ScannerSettings.actionIndex);

		// Strings are compared with equals, so retyping the same prefix sends nothing.
		if (! ScannerSettings.prefix.equals(initialPrefix)) ScannerSettings.scanner.setParameter("GESP", ScannerSettings.prefix);

		if (! ScannerSettings.suffix.equals(initialSuffix)) ScannerSettings.scanner.setParameter("GESS", ScannerSettings.suffix);

		if (ScannerSettings.startValue != initialStartValue) ScannerSettings.scanner.setParameter("GESO", ScannerSettings.startValue);

		if (ScannerSettings.noOfChar != initialNoOfChar) ScannerSettings.scanner.setParameter("GESL", ScannerSettings.noOfChar);

        ScannerSettings.scanner.endConfiguration();
        
		super.onDestroy();
	}

	/**
	 * Each preference is looked up by key and created only when findPreference returns null. In
	 * either case its value and summary are then set from ScannerSettings.
	 */
	private PreferenceScreen buildPreferenceScreen() {
		PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(
				this);

		PreferenceCategory gen = new PreferenceCategory(this);
		gen.setTitle(R.string.data_preferences);
		ps.addPreference(gen);

        wedgeStorePref = (ListPreference) findPreference("button_preference");
        if (wedgeStorePref == null) {
        	wedgeStorePref = new ListPreference(this);
	        wedgeStorePref.setEntries(R.array.entries_wedge_store_preference);
	        wedgeStorePref.setEntryValues(R.array.entryvalues_five_preference);
	        wedgeStorePref.setDialogTitle(R.string.dialog_title_preference);
	        wedgeStorePref.setKey("button_preference");
	        wedgeStorePref.setTitle(R.string.title_wedge_store_preference);
			gen.addPreference(wedgeStorePref);
        }
		// buttonIndex must lie within the entry values array, as setValueIndex indexes it
		// directly; the same holds for the other list indices below.
		wedgeStorePref.setValueIndex(ScannerSettings.buttonIndex);
		wedgeStorePref.setSummary(wedgeStorePref.getEntry().toString());
		

        formatPref = (ListPreference) findPreference("format_preference");
        if (formatPref == null) {
		    formatPref = new ListPreference(this);
        
            formatPref.setEntries(R.array.entries_data_format_preference);
            formatPref.setEntryValues(R.array.entryvalues_two_preference);
            formatPref.setDialogTitle(R.string.dialog_title_preference);
            formatPref.setKey("format_preference");
            formatPref.setTitle(R.string.title_data_format_preference);
			gen.addPreference(formatPref);
        }
		// Shares its entry values array with actionPref; each is stored under its own key and read
		// back as an index.
		formatPref.setValueIndex(ScannerSettings.formatIndex);
		formatPref.setSummary(formatPref.getEntry().toString());


        terminatorPref = (ListPreference) findPreference("terminator_preference");
        if (terminatorPref  == null) {
        	terminatorPref = new ListPreference(this);
       
            terminatorPref.setEntries(R.array.entries_terminator_preference);
            terminatorPref.setEntryValues(R.array.entryvalues_nine_preference);
            terminatorPref.setDialogTitle(R.string.dialog_title_preference);
            terminatorPref.setKey("terminator_preference");
            terminatorPref.setTitle(R.string.title_terminator_preference);
			gen.addPreference(terminatorPref);
        }
		terminatorPref.setValueIndex(ScannerSettings.terminatorIndex);
		terminatorPref.setSummary(terminatorPref.getEntry().toString());


        duplicatePref = (CheckBoxPreference) findPreference("duplicate_preference");
        if (duplicatePref == null) {
	        duplicatePref = new CheckBoxPreference(this);
	  
	        duplicatePref.setKey("duplicate_preference");
	        duplicatePref.setTitle(R.string.title_duplicate_preference);
			gen.addPreference(duplicatePref);
        }
		// The checkbox shows bit 2 of the flags; onDestroy turns its state back into that bit.
		duplicatePref.setChecked ((ScannerSettings.flags & 2) != 0);


        PreferenceCategory edc = new PreferenceCategory(this);
		edc.setTitle(R.string.edit_preferences);
		ps.addPreference(edc);

        prefixPref = (EditTextPreference) findPreference("prefix_preference");
        if (prefixPref == null) {
	        prefixPref = new EditTextPreference(this);
	  
	        prefixPref.setDialogTitle(R.string.dialog_title_prefix_preference);
	        prefixPref.setKey("prefix_preference");
	        prefixPref.setTitle(R.string.title_prefix_preference);
	        edc.addPreference(prefixPref);
	        // Applies only to a newly created preference's field, capping input at 11 characters
	        // to match the listener's limit.
	        prefixPref.getEditText().setFilters(
	        		new InputFilter[] { new InputFilter.LengthFilter(11) });
        }
		prefixPref.setSummary(ScannerSettings.prefix);
		prefixPref.setText(ScannerSettings.prefix);

        suffixPref = (EditTextPreference) findPreference("suffix_preference");
        if (suffixPref == null) {
	        suffixPref = new EditTextPreference(this);
	  
	        suffixPref.setDialogTitle(R.string.dialog_title_suffix_preference);
	        suffixPref.setKey("suffix_preference");
	        suffixPref.setTitle(R.string.title_suffix_preference);
	        edc.addPreference(suffixPref);
	        suffixPref.getEditText().setFilters(
	        		new InputFilter[] { new InputFilter.LengthFilter(11) });
        }
		suffixPref.setSummary(ScannerSettings.suffix);
		suffixPref.setText(ScannerSettings.suffix);

		
        aimPref = (ListPreference) findPreference("aim_preference");
        if (aimPref == null) {
        	aimPref = new ListPreference(this);
       
            aimPref.setEntries(R.array.entries_aim_preference);
            aimPref.setEntryValues(R.array.entryvalues_three_preference);
            aimPref.setDialogTitle(R.string.dialog_title_preference);
            aimPref.setKey("aim_preference");
            aimPref.setTitle(R.string.title_aim_preference);
			edc.addPreference(aimPref);
        }
		aimPref.setValueIndex(ScannerSettings.aimIndex);
		aimPref.setSummary(aimPref.getEntry().toString());


		PreferenceCategory pdc = new PreferenceCategory(this);
		pdc.setTitle(R.string.partial_preferences);
		ps.addPreference(pdc);

        startPref = (EditTextPreference) findPreference("start_preference");
        if (startPref == null) {
	        startPref = new EditTextPreference(this);
	  
	        startPref.setDialogTitle(R.string.dialog_title_number_preference);
	        startPref.setKey("start_preference");
	        startPref.setTitle(R.string.title_start_preference);
			pdc.addPreference(startPref);
	        // Restricts entry to numbers so that the listener's parseInt gets digits; the empty
	        // case is checked in the listener.
	        startPref.getEditText().setInputType(
	        		InputType.TYPE_CLASS_NUMBER);
        }
		startPref.setSummary(Integer.toString(ScannerSettings.startValue));
		startPref.setText(Integer.toString(ScannerSettings.startValue));

        noOfCharPref = (EditTextPreference) findPreference("noofchar_preference");
        if (noOfCharPref == null) {
	        noOfCharPref = new EditTextPreference(this);
	  
	        noOfCharPref.setDialogTitle(R.string.dialog_title_noofchar_preference);
	        noOfCharPref.setKey("noofchar_preference");
	        noOfCharPref.setTitle(R.string.title_noofchar_preference);
			pdc.addPreference(noOfCharPref);
	        noOfCharPref.getEditText().setInputType(
	        		InputType.TYPE_CLASS_NUMBER);
        }
		noOfCharPref.setSummary(Integer.toString(ScannerSettings.noOfChar));
		noOfCharPref.setText(Integer.toString(ScannerSettings.noOfChar));

        actionPref = (ListPreference) findPreference("action_preference");
        if (actionPref == null) {
	        actionPref = new ListPreference(this);
	
	        actionPref.setEntries(R.array.entries_action_preference);
	        actionPref.setEntryValues(R.array.entryvalues_two_preference);
	        actionPref.setDialogTitle(R.string.dialog_title_preference);
	        actionPref.setKey("action_preference");
	        actionPref.setTitle(R.string.title_action_preference);
			pdc.addPreference(actionPref);
        }
		actionPref.setValueIndex(ScannerSettings.actionIndex);
		actionPref.setSummary(actionPref.getEntry().toString());
        
        return ps;
	}
}
