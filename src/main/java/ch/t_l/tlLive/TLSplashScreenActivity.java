/*
 * Splash screen that waits for two things before moving on: a minimum display time and an attempt
 * to read postsplash.json. Each finished condition calls startNext, which proceeds only once both
 * flags are set, so whichever arrives last starts the next screen. The JSON decides whether an
 * intermediate post-splash screen is shown: a splashVersion that differs from the stored one is
 * saved and passed on, otherwise the main screen opens directly. A menu extra from the launching
 * intent is forwarded in both cases.
 */
package ch.t_l.tlLive;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TLSplashScreenActivity extends TLBaseActivity
{
	private final static int MSG_POSTSPLASH_JSON = 1;
	/**
	 * Minimum splash time in milliseconds, here two seconds.
	 */
	private final static long MIN_SPLASH_TIME = 2000l;

	private boolean timeouted = false;
	private boolean post_splash_json_read = false;
	/**
	 * Stays -1 unless the JSON reports a new splash version; startNext uses -1 to choose the main
	 * screen.
	 */
	private int post_splash_version = -1;

	private DataReader data_reader = null;

	private Handler msg_handler = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_splashscreen);

		msg_handler = new Handler(this);

		data_reader = new DataReader(getApplicationContext(), msg_handler);

		data_reader.readJSON(TLLiveActivity.get_URL_BASE_DATA() + "postsplash.json", MSG_POSTSPLASH_JSON);

		showSplash();

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Drops the pending timeout and any queued reader messages so no next screen is started
		// after the user has left.
		msg_handler.removeCallbacksAndMessages(null);
	}

	public boolean handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_POSTSPLASH_JSON:
				readJson((String)msg.obj);
				break;
			// A read failure still counts as done, so the splash does not keep waiting for data
			// that will not arrive.
			case MSG_ERROR:	// reading the JSON failed
				post_splash_json_read = true;
				startNext();
				break;
			default:
				return(false);
		}

		return(true);
	}

	private void showSplash()
	{
		msg_handler.postDelayed(new Runnable()
												{
													public void run()
													{
														timeouted = true;
														startNext();
													}
												}, MIN_SPLASH_TIME);
	}

	private void readJson(String json)
	{
		post_splash_json_read = true;

		try
		{
			JSONObject json_object = new JSONObject(json);

			// splashActive "NO" skips the version check, leaving post_splash_version at -1 so the
			// main screen follows.
			if("NO".equals(json_object.getString("splashActive")))
			{
				startNext();
			}
			else
			{
				final int post_splash_new_version = Integer.parseInt(json_object.getString("splashVersion"));
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				int post_splash_old_version = prefs.getInt("post_splash_version", 0);

				// A missing preference reads as 0. Example: stored 3 and JSON 3 opens the main
				// screen; JSON 4 saves 4 and opens the post-splash screen with version 4.
				if(post_splash_new_version == post_splash_old_version)
				{
					startNext();
				}
				else
				{
					// commit writes synchronously, so the new version is stored before navigation
					// starts.
					prefs.edit().putInt("post_splash_version", post_splash_new_version).commit();
					post_splash_version = post_splash_new_version;
					startNext();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			startNext();
		}

	}

	private void startNext()
	{
		// Both flags must be true; the first of the two completions returns without doing
		// anything.
		if(timeouted && post_splash_json_read)
		{

			if(post_splash_version == -1)
			{
				Intent next_intent = new Intent(TLSplashScreenActivity.this, TLLiveActivity.class);

				if(getIntent().hasExtra("menu"))
					next_intent.putExtra("menu", getIntent().getStringExtra("menu"));

				startActivity(next_intent);
			}
			else
			{
				Intent next_intent = new Intent(TLSplashScreenActivity.this, TLPostSplashScreenActivity.class);
				next_intent.putExtra("post_splash_version", post_splash_version);

				if(getIntent().hasExtra("menu"))
					next_intent.putExtra("menu", getIntent().getStringExtra("menu"));

				startActivity(next_intent);
			}

		}
	}


}
