/*
 * Preference screen that edits the reader settings kept in AppSettings: the msrFormat and
 * trackTerm list indexes and the bits of msrFlags. onCreate snapshots the current values, builds
 * the screen from them and registers a listener that copies each list choice into AppSettings at
 * once. Checkbox states are read only in onDestroy, which rebuilds the flag bits, compares every
 * value with its snapshot and sends only the changed ones to AppSettings.reader between
 * beginConfig and endConfig.
 */
package calnevio.truckaccess.tools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import calnevio.truckaccess.R;

public class MsrSettingsActivity extends PreferenceActivity
{
	 ListPreference msrFormatPreference;
	 ListPreference trackTermPreference;
	 CheckBoxPreference encryptPreference;
	 CheckBoxPreference beepOnErrorPreference;
	 CheckBoxPreference track1Preference;
	 CheckBoxPreference track2Preference;
	 CheckBoxPreference track3Preference;
	 
	 /**
	  * Snapshots taken in onCreate; onDestroy sends a list value to the reader only when it
	  * differs from these.
	  */
	 int initialMsrFormat;
	 int initialTrackTerm;
	 
	 /**
	  * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
	  * anonymous listener with no other reference could be collected and stop firing.
	  */
	 SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener; 
	  
      
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
		
        Log.d("","MSR setting create");
		initialMsrFormat = AppSettings.msrFormat;
		initialTrackTerm = AppSettings.trackTerm;
	
		// The flag snapshot lets onDestroy tell which bits the user changed.
		AppSettings.previousMsrFlags = AppSettings.msrFlags;//record old settings
		
		// The screen is built first so the list fields the listener reads are set before it can
		// fire.
		setPreferenceScreen(buildPreferenceScreen());		
				
		SharedPreferences app_prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
					String key) {
				Log.w("", "Pref key: " + key);
				if (key.equals("msrformat_preference")) {
					String value = msrFormatPreference.getValue();
					// findIndexOfValue maps the stored value back to its position among the entry
					// values, so choosing the third entry stores 2; an unknown value would give
					// -1.
					AppSettings.msrFormat = msrFormatPreference.findIndexOfValue(value);
					msrFormatPreference.setSummary(msrFormatPreference.getEntry().toString());
				}
				else if (key.equals("trackterm_preference")) {
					String value = trackTermPreference.getValue();
					AppSettings.trackTerm = trackTermPreference.findIndexOfValue(value);
					trackTermPreference.setSummary(trackTermPreference.getEntry().toString());
				}
			}
		};
		app_prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
         
        // Listen for preference changes while the screen is shown
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }
 
    @Override
    protected void onPause() {
        super.onPause();
        // Stop listening for preference changes while paused
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }
    
    @Override
    public void onDestroy() {
		Log.d("","MSR setting onDestry");
		AppSettings.reader.beginConfig();
		
		// Clears the five editable bits 0x10 to 0x100 so they can be rebuilt from the checkboxes,
		// leaving every other bit as it was.
		AppSettings.msrFlags &= ~(0x10 | 0x20 | 0x40 | 0x80 | 0x100);
		
		if (encryptPreference.isChecked()) AppSettings.msrFlags |= 0x80;
		if (beepOnErrorPreference.isChecked()) AppSettings.msrFlags |= 0x100;
		
		if (AppSettings.msrFormat != initialMsrFormat)
			AppSettings.reader.setConfig("",AppSettings.msrFormat);
	
		if ( AppSettings.trackTerm != initialTrackTerm)
		   AppSettings.reader.setConfig("",AppSettings.trackTerm);
		// Each flag is compared with its snapshot bit and sent as 1 or 0; for example, a bit that
		// was set before and is now unchecked differs and sends 0.
		if (((AppSettings.msrFlags & 0x80) != (AppSettings.previousMsrFlags & 0x80)))
			AppSettings.reader.setConfig("",(AppSettings.msrFlags & 0x80) != 0 ? 1 : 0);
		if (((AppSettings.msrFlags & 0x100) != (AppSettings.previousMsrFlags & 0x100)))
			AppSettings.reader.setConfig("",(AppSettings.msrFlags & 0x100) != 0 ? 1 : 0);
		
		// The track bits are set after the encrypt and beep checks, which test other bits, so this
		// order does not change those comparisons.
		if (track1Preference.isChecked()) AppSettings.msrFlags |= 0x10;
		if (track2Preference.isChecked()) AppSettings.msrFlags |= 0x20;
		if (track3Preference.isChecked()) AppSettings.msrFlags |= 0x40;
		
		
        // Packs the three track bits into a value from 0 to 7: tracks 1 and 3 checked gives
        // 0x10|0x40 = 0x50, shifted to 5, sent only if it differs from the earlier mask.
        int io = (AppSettings.msrFlags & (0x10 | 0x20 | 0x40)) >> 4;
        if (io != (AppSettings.previousMsrFlags & (0x10 | 0x20 | 0x40)) >> 4) {
        	AppSettings.reader.setConfig("",io);
        }
		
		// Closes the configuration block opened by beginConfig, after every changed value has been
		// sent.
		AppSettings.reader.endConfig();
		
		super.onDestroy();
	}
    
  
    private PreferenceScreen buildPreferenceScreen()
    {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
       
        // findPreference searches the current screen; on a first build nothing is found, so each
        // preference is created and added to root.
        msrFormatPreference = (ListPreference) findPreference("msrformat_preference");
        if (msrFormatPreference == null) {
        	msrFormatPreference = new ListPreference(this);
        	msrFormatPreference.setEntries(R.array.entries_msr_format_preference);
        	msrFormatPreference.setEntryValues(R.array.entryvalues_two_preference);
        	msrFormatPreference.setDialogTitle(R.string.dialog_title_preference);
        	msrFormatPreference.setKey("msrformat_preference");
        	msrFormatPreference.setTitle(R.string.title_msr_format_preference);
        	root.addPreference(msrFormatPreference);
        }
        // The index from AppSettings selects the entry, and getEntry then returns its label for
        // the summary, so the index must lie within the entries array.
        msrFormatPreference.setValueIndex(AppSettings.msrFormat);
        msrFormatPreference.setSummary(msrFormatPreference.getEntry().toString());
        
        trackTermPreference = (ListPreference) findPreference("trackerm_preference");
        if (trackTermPreference == null) {
        	trackTermPreference = new ListPreference(this);
        	trackTermPreference.setEntries(R.array.entries_trackterm_preference);
        	trackTermPreference.setEntryValues(R.array.entryvalues_eight_preference);
        	trackTermPreference.setDialogTitle(R.string.dialog_title_preference);
        	trackTermPreference.setKey("trackterm_preference");
        	trackTermPreference.setTitle(R.string.title_trackterm_preference);
        	root.addPreference(trackTermPreference);
        }
        trackTermPreference.setValueIndex(AppSettings.trackTerm);
        trackTermPreference.setSummary(trackTermPreference.getEntry().toString());
        
        encryptPreference = (CheckBoxPreference) findPreference("encrypt_preference");
        if (encryptPreference == null) {
        	encryptPreference = new CheckBoxPreference(this);
        	encryptPreference.setKey("encrypt_preference");
        	encryptPreference.setTitle(R.string.title_encrypt_preference);
        	root.addPreference(encryptPreference);
        }
        // Each checkbox mirrors one bit of msrFlags: 0x80 encrypt, 0x100 beep on error, and 0x10,
        // 0x20, 0x40 for tracks 1 to 3.
        encryptPreference.setChecked((AppSettings.msrFlags & 0x80) != 0);
        
        beepOnErrorPreference = (CheckBoxPreference) findPreference("beeponerror_preference");
        if (beepOnErrorPreference == null) {
        	beepOnErrorPreference = new CheckBoxPreference(this);
        	beepOnErrorPreference.setKey("beeponerror_preference");
        	beepOnErrorPreference.setTitle(R.string.title_beeponerror_preference);
        	root.addPreference(beepOnErrorPreference);
        }
        beepOnErrorPreference.setChecked((AppSettings.msrFlags & 0x100) != 0);
        
        // The three track checkboxes are grouped under this category, which is added to root
        // before they are put in it.
        PreferenceCategory track_head_pref = new PreferenceCategory(this);
        track_head_pref.setTitle(R.string.track_preferences);
        root.addPreference(track_head_pref);
      
        track1Preference = (CheckBoxPreference) findPreference("track1_preference");
        if (track1Preference == null) {
        	track1Preference = new CheckBoxPreference(this);
        	track1Preference.setKey("track1_preference");
        	track1Preference.setTitle(R.string.title_track1_preference);
        	track_head_pref.addPreference(track1Preference);
        }
        track1Preference.setChecked((AppSettings.msrFlags & 0x10) != 0);
        
        track2Preference = (CheckBoxPreference) findPreference("track2_preference");
        if (track2Preference == null) {
        	track2Preference = new CheckBoxPreference(this);
        	track2Preference.setKey("track2_preference");
        	track2Preference.setTitle(R.string.title_track2_preference);
        	track_head_pref.addPreference(track2Preference);
        }
        track2Preference.setChecked((AppSettings.msrFlags & 0x20) != 0);
        
        track3Preference = (CheckBoxPreference) findPreference("track3_preference");
        if (track3Preference == null) {
        	track3Preference = new CheckBoxPreference(this);
        	track3Preference.setKey("track3_preference");
        	track3Preference.setTitle(R.string.title_track3_preference);
        	track_head_pref.addPreference(track3Preference);
        }
        track3Preference.setChecked((AppSettings.msrFlags & 0x40) != 0);
        
       
        
        return root;
    }
    
   
}
