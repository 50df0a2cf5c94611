/*
 * Shows the post-splash HTML page from the data base URL in an InfoDetailsView, reloading it on
 * each start. Its tracker URI includes the post_splash_version extra, which is 0 if absent. Back
 * opens TLLiveActivity and forwards any menu extra, so handleMessage can open that drawer item.
 */
package ch.t_l.tlLive;

import android.content.Intent;
import android.os.Bundle;

import ch.t_l.tlLive.views.InfoDetailsView;

public class TLPostSplashScreenActivity extends TLBaseActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public void onStart() {
		super.onStart();

		final int post_splash_version = getIntent().getIntExtra("post_splash_version", 0);
	
		final String url = TLLiveActivity.get_URL_BASE_DATA() +"postsplash_android.html";
		// subclass the view to provide the tracker URI
		final InfoDetailsView infodetailsview = new InfoDetailsView(this, ""+ post_splash_version) {
			@Override
			public String getGATrackerURI() {
				return "/"+ this.context.getString(R.string.gai_postsplash) +"/"+ post_splash_version;
			}
		};
		this.setContentView(infodetailsview.getView());
		infodetailsview.loadUrl(url);
	}
	@Override
	public void onBackPressed() {		
		final Intent intent = new Intent(this, TLLiveActivity.class); 
		if (getIntent().hasExtra(TLLiveActivity.MENU))
			intent.putExtra(TLLiveActivity.MENU, getIntent().getStringExtra(TLLiveActivity.MENU));
		startActivity(intent);
	}
}
