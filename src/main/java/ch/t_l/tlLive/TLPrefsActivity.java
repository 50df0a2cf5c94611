/*
 * Preference screen that keeps the home-address entry's summary equal to its stored text and logs
 * analytics events when the screen loads and when the default view setting changes. While resumed,
 * it listens for shared-preference changes, and it unregisters on pause so no callbacks arrive
 * while the screen is hidden. edit_pref_home_address has to be set by initView before onResume and
 * the change listener read it.
 */
package ch.t_l.tlLive;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

public class TLPrefsActivity extends PreferenceActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	private View button_back = null;
	private Button button_done = null;
	private EditTextPreference edit_pref_home_address = null;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* Obtain the FirebaseAnalytics instance. */
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Shows the current stored address as the summary each time the screen comes back into
		// view.
		edit_pref_home_address.setSummary(edit_pref_home_address.getText());

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Only two keys react: default_view logs a saved event, and home_address copies the new text
	 * into the summary; any other key is ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if(key.equals("default_view"))
		{
			trackGA(getString(R.string.gai_config), getString(R.string.gai_config_screen_saved), "");
		}
		else if(key.equals("home_address"))
		{
			edit_pref_home_address.setSummary(edit_pref_home_address.getText());
		}
	}


	public void onClick(View view)
	{
		int id = view.getId();

		// The back and done buttons both close the screen, while clicks from other views do
		// nothing.
		if((id == R.id.button_back) || (id == R.id.button_prefs_done))
			finish();
	}


	@SuppressWarnings("deprecation")
	protected void initView()
	{
		trackGA(getString(R.string.gai_config), getString(R.string.gai_config_screen_loaded), "");

		edit_pref_home_address = (EditTextPreference)getPreferenceScreen().findPreference("home_address");

		button_done = (Button)findViewById(R.id.button_prefs_done);
		button_done.setOnClickListener(this);
	}

	/**
	 * The category becomes the Firebase event name, with action and label sent as string
	 * parameters; mFirebaseAnalytics is set in onCreate, so this must not run before it.
	 */
	public void trackGA(String category, String action, String label) {
		Bundle params = new Bundle();
		params.putString("action",action);
		params.putString("label",label);
		mFirebaseAnalytics.logEvent(category,params);
	}
}
