/*
 * A preference screen that edits scanner settings held in static AppSettings fields and pushes the
 * changed ones to AppSettings.scanner when the activity is destroyed. onCreate snapshots the
 * current indices, the minimum length and the option bit fields, then builds the screen. While the
 * screen is in the foreground, a SharedPreferences listener copies list and text edits straight
 * into AppSettings. Checkbox states are read only in onDestroy, which opens the scanner, sends
 * just the values that differ from the snapshot, and closes it. In locked-down mode the angle,
 * filter and security items are neither shown nor applied.
 */
package calnevio.truckaccess.tools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;

import calnevio.truckaccess.R;

public class ScanOptionsActivity extends PreferenceActivity {
	ListPreference securityPreference;
	CheckBoxPreference anglePreference;
	CheckBoxPreference filterPreference;
	ListPreference readingTimeoutPreference;
	EditTextPreference minLengthPreference;
	ListPreference rereadPreference;
	CheckBoxPreference triggerPreference;
	/**
	 * Kept in a field because SharedPreferences holds its listeners only weakly; a listener
	 * referenced nowhere else could be collected and stop firing.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	/**
	 * These four initial values are captured in onCreate and compared in onDestroy, so only
	 * changed settings are sent to the scanner.
	 */
	int initialSecurity;
	int initialReadingTimeout;
	int initialMinLength;
	int initialReread;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialMinLength is still 0 here, because the snapshot is taken just below.
		Log.d("ScanOption", "ScanOption setting create " + AppSettings.minLength + " " + initialMinLength);
		initialReadingTimeout = AppSettings.readingTimeoutIndex;
		initialSecurity = AppSettings.securityIndex;
		initialMinLength = AppSettings.minLength;
		initialReread = AppSettings.rereadIndex;

		// make a back up copy of scan option settings
		AppSettings.savedDecoderOptions = AppSettings.decoderOptions; 
		// These saved bit fields are compared with the edited ones in onDestroy to decide whether
		// the decoder and trigger options are sent again.
		AppSettings.savedTriggerOptions = AppSettings.triggerOptions;
		// Building the screen assigns the preference fields that the listener uses, so it must
		// come before the listener is registered. Values written during the build therefore fire
		// no callback.
		setPreferenceScreen(buildPreferenceScreen());

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs,
                                                  String prefKey) {
				String value;
				Log.w("ScanOption", "Pref key: " + prefKey);

				// findIndexOfValue returns the position of the chosen value among the entry
				// values, or -1 if it is absent. The summary then shows the matching visible
				// entry.
				if (prefKey.equals("readingtimeout_preference")) {
					value = readingTimeoutPreference.getValue();
					AppSettings.readingTimeoutIndex = readingTimeoutPreference
							.findIndexOfValue(value);
					readingTimeoutPreference.setSummary(readingTimeoutPreference
							.getEntry().toString());
				} else if (prefKey.equals("security_preference")) {
					value = securityPreference.getValue();
					AppSettings.securityIndex = securityPreference.findIndexOfValue(value);
					securityPreference.setSummary(securityPreference.getEntry()
							.toString());
				} else if (prefKey.equals("reread_preference")) {
					value = rereadPreference.getValue();
					AppSettings.rereadIndex = rereadPreference.findIndexOfValue(value);
					rereadPreference.setSummary(rereadPreference.getEntry()
							.toString());
				}
				// Accepts only values from 2 to 36 inclusive. Entering "12" sets minLength to 12
				// and the summary to "12"; entering "40" or "1" is rejected and the text is reset
				// to the current minLength.
				if (prefKey.equals("minlen_preference")) {
					try {
						if (Integer.parseInt(minLengthPreference.getText()
								.toString()) < 37
								&& Integer.parseInt(minLengthPreference.getText()
										.toString()) > 1) {
							AppSettings.minLength = Integer.parseInt(minLengthPreference
									.getText().toString());
							minLengthPreference.setSummary(Integer
									.toString(AppSettings.minLength));
						} else {
							// setText persists the old value, which fires this listener again with
							// that value.
							minLengthPreference.setText(Integer
									.toString(AppSettings.minLength));
						}
					} catch (NumberFormatException e) {
						// empty or non numeric input: restore the current value
						minLengthPreference.setText(Integer
								.toString(AppSettings.minLength));
					}
				}
			}
		};
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the listener again to replace the one removed in onPause.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, edits are not copied into AppSettings.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override
	public void onDestroy() {
		Log.d("ScanOption", "ScanOption setting onDestry " + AppSettings.minLength + " " + initialMinLength);
		/*
		 * Open the decoder before changing its settings.
		 */
		AppSettings.scanner.open();

		// In locked-down mode the angle, filter and security preferences were never built and are
		// still null, so this guard also keeps them from being read.
		boolean f = AppSettings.lockedDown;
		if (f == false) {
			// Angle Preference
			AppSettings.decoderOptions &= ~0xC000;
			// Both bits of 0xC000 are cleared first, then 0x4000 and 0x8000 are set from the two
			// checkboxes. For example, options 0x4000 with angle unchecked and filter checked
			// become 0x8000.
			if (anglePreference.isChecked()) {
				AppSettings.decoderOptions |= 0x4000;
			}

			// Filter Preference
			if (filterPreference.isChecked()) {
				AppSettings.decoderOptions |= 0x8000;
			}
			// Sent only when the bit field differs from the copy saved in onCreate.
			if (AppSettings.decoderOptions != AppSettings.savedDecoderOptions)
			{
				AppSettings.scanner.setProperty("",AppSettings.decoderOptions);
			}
			if (AppSettings.securityIndex != initialSecurity) {
				// The scanner gets the list index plus one, so index 0 is sent as 1.
				AppSettings.scanner.setProperty("", AppSettings.securityIndex + 1);
			}

		}
		if (AppSettings.readingTimeoutIndex != initialReadingTimeout) {
			// The index is converted to (index + 1) * 1000, so index 2 is sent as 3000.
			AppSettings.scanner.setProperty("", (AppSettings.readingTimeoutIndex + 1) * 1000);

		}

		if (AppSettings.minLength != initialMinLength) {
			Log.d("ScanOption", "ScanOption:MinLength " + AppSettings.minLength + " " + initialMinLength);
			// minLength changes only through the listener's 2 to 36 check, so the value sent is
			// either the snapshot or an accepted edit.
			AppSettings.scanner.setProperty("", AppSettings.minLength);
		}
		

		if (AppSettings.rereadIndex != initialReread) {
			// Unlike the security index, the reread index is sent unchanged.
			AppSettings.scanner.setProperty("", AppSettings.rereadIndex);

		}

		// Only bit 0x1000 is rebuilt from the checkbox; the other trigger bits are kept.
		AppSettings.triggerOptions &= ~0x1000;
		// is trigger enabled?
		if (triggerPreference.isChecked()) 
			AppSettings.triggerOptions |= 0x1000;
		// Compares only that bit with the saved copy, and sends 1 when it is set and 0 when it is
		// clear.
		if( (AppSettings.triggerOptions & 0x1000) != (AppSettings.savedTriggerOptions & 0x1000) )
			AppSettings.scanner.setProperty("", (AppSettings.triggerOptions & 0x1000) == 0?0:1);

		// Closed before super.onDestroy, matching the open at the start of this method.
		AppSettings.scanner.close();

		super.onDestroy();
	}

	/**
	 * Each item is looked up by key. When it is not found, it is created, keyed and added to the
	 * new screen, and its current state is then loaded from AppSettings.
	 */
	private PreferenceScreen buildPreferenceScreen() {
		/*
		 * The angle, filter and security items are not added when the
		 * settings are locked down.
		 */

		PreferenceScreen pscreen = getPreferenceManager()
				.createPreferenceScreen(this);

		boolean f = AppSettings.lockedDown;
		if (f == false) {
			anglePreference = (CheckBoxPreference) findPreference("angle_preference");
			if (anglePreference == null) {
				anglePreference = new CheckBoxPreference(this);
				anglePreference.setKey("angle_preference");
				anglePreference.setTitle(R.string.title_angle_preference);
				pscreen.addPreference(anglePreference);
			}
			// The checked state mirrors bit 0x4000 of decoderOptions, the same bit that onDestroy
			// writes back.
			anglePreference.setChecked((AppSettings.decoderOptions & 0x4000) != 0);
			
			

			filterPreference = (CheckBoxPreference) findPreference("filter_preference");
			if (filterPreference == null) {
				filterPreference = new CheckBoxPreference(this);
				filterPreference.setKey("filter_preference");
				filterPreference.setTitle(R.string.title_filter_preference);
				pscreen.addPreference(filterPreference);
			}
			filterPreference.setChecked((AppSettings.decoderOptions & 0x8000) != 0);

			securityPreference = (ListPreference) findPreference("security_preference");
			if (securityPreference == null) {
				securityPreference = new ListPreference(this);
				securityPreference
						.setEntries(R.array.entries_security_preference);
				securityPreference
						.setEntryValues(R.array.entryvalues_security_preference);
				securityPreference
						.setDialogTitle(R.string.dialog_title_preference);
				securityPreference.setKey("security_preference");
				securityPreference.setTitle(R.string.title_security_preference);
				pscreen.addPreference(securityPreference);
			}
			// setValueIndex also persists the value; the listener is not registered yet at this
			// point, so AppSettings is not rewritten.
			securityPreference.setValueIndex(AppSettings.securityIndex);
			securityPreference.setSummary(securityPreference.getEntry()
					.toString());
		}

		readingTimeoutPreference = (ListPreference) findPreference("readingtimeout_preference");
		if (readingTimeoutPreference == null) {
			readingTimeoutPreference = new ListPreference(this);
			readingTimeoutPreference
					.setEntries(R.array.entries_readingtimeout_preference);
			readingTimeoutPreference
					.setEntryValues(R.array.entryvalues_readingtimeout_preference);
			readingTimeoutPreference
					.setDialogTitle(R.string.dialog_title_preference);
			readingTimeoutPreference.setKey("readingtimeout_preference");
			readingTimeoutPreference
					.setTitle(R.string.title_readingtimeout_preference);
			pscreen.addPreference(readingTimeoutPreference);
		}
		readingTimeoutPreference.setValueIndex(AppSettings.readingTimeoutIndex);
		readingTimeoutPreference.setSummary(readingTimeoutPreference.getEntry()
				.toString());

		minLengthPreference = (EditTextPreference) findPreference("minlen_preference");
		if (minLengthPreference == null) {
			minLengthPreference = new EditTextPreference(this);
			minLengthPreference
					.setDialogTitle(R.string.dialog_title_number_preference);
			minLengthPreference.setKey("minlen_preference");
			minLengthPreference.setTitle(R.string.title_minlen_preference);
			minLengthPreference.setSummary(R.string.summary_minlen_preference);
			pscreen.addPreference(minLengthPreference);
			// A numeric keyboard still allows an empty entry, which the listener's
			// NumberFormatException branch handles.
			minLengthPreference.getEditText().setInputType(
					InputType.TYPE_CLASS_NUMBER);
		}
		minLengthPreference.setSummary(Integer.toString(AppSettings.minLength));
		// The summary and the text both start from AppSettings.minLength, overwriting whatever was
		// persisted before.
		minLengthPreference.setText(Integer.toString(AppSettings.minLength));
		
		triggerPreference = (CheckBoxPreference) findPreference("trigger_preference");
		if (triggerPreference == null) {
			triggerPreference = new CheckBoxPreference(this);
			triggerPreference.setKey("trigger_preference");
			triggerPreference.setTitle(R.string.title_trigger_preference);
			pscreen.addPreference(triggerPreference);
		}
		triggerPreference.setChecked((AppSettings.triggerOptions & 0x1000) != 0);

		rereadPreference = (ListPreference) findPreference("reread_preference");
		if (rereadPreference == null) {
			rereadPreference = new ListPreference(this);
			rereadPreference.setEntries(R.array.entries_reread_preference);
			rereadPreference.setEntryValues(R.array.entryvalues_five_preference);
			rereadPreference.setDialogTitle(R.string.dialog_title_preference);
			rereadPreference.setKey("reread_preference");
			rereadPreference.setTitle(R.string.title_reread_preference);
			rereadPreference.setSummary(R.string.summary_reread_preference);
			pscreen.addPreference(rereadPreference);
		}
		rereadPreference.setValueIndex(AppSettings.rereadIndex);
		// Replaces the fixed summary with the text of the selected entry.
		rereadPreference.setSummary(rereadPreference.getEntry().toString());

		return pscreen;
	}
}
