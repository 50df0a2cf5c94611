/*
 * Shows the map settings screen: it loads map_preferences, finds the map_type list, and keeps its
 * summary set to the chosen entry on resume and whenever map_type changes. The entry is tracked
 * when the screen loads and on each save. Changes to any other key go to TLPrefsActivity's
 * handler.
 */
package ch.t_l.tlLive;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;

public class TLMapPrefsActivity extends TLPrefsActivity {
	private ListPreference list_pref_map_look    = null;

	public void onCreate(Bundle savedInstanceState){ 
		super.onCreate(savedInstanceState); 
		// Preferences must be added before findPreference can return map_type.
		addPreferencesFromResource(R.xml.map_preferences);
		
		// Mise en place de la vue
		setContentView(R.layout.preferences);
		
		this.list_pref_map_look = (ListPreference) getPreferenceScreen().findPreference("map_type");
		trackGA(getString(R.string.gai_config), getString(R.string.gai_config_map_loaded), this.list_pref_map_look.getEntry().toString());
		initView();
	}
	
	protected void onResume() { 
		super.onResume();
		this.list_pref_map_look.setSummary(this.list_pref_map_look.getEntry().toString());
	} 
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		 if (key.equals("map_type")) {
			 trackGA(getString(R.string.gai_config), getString(R.string.gai_config_map_saved), this.list_pref_map_look.getEntry().toString());
			 this.list_pref_map_look.setSummary(this.list_pref_map_look.getEntry().toString());
		 } else
			 super.onSharedPreferenceChanged(sharedPreferences, key);
		}
}
