/*
 * Hosts the drawer-based main screen, swaps content fragments in it, and sets up push
 * registration. onCreate builds the toolbar and drawer, adds the favorites fragment on a fresh
 * start and, when Play services are available, creates the notification channel and fetches a
 * Firebase token. The token goes out as a local "register" broadcast, which mGcmBroadcastReceiver
 * receives only between onResume and onPause. The receiver passes it to register, which calls the
 * push web service; on the reply the token is stored and a favorites sync starts. Intents from
 * launch, onNewIntent or a "message" broadcast go through handleMessage, which either selects a
 * drawer item or shows a dialog. The static instance is set in onCreate and onResume and cleared
 * in onPause and onDestroy.
 */
package ch.t_l.tlLive;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import ch.t_l.tlLive.fragments.FavoritesFragment;
import ch.t_l.tlLive.fragments.InfosFragment;
import ch.t_l.tlLive.fragments.LinesFragment;
import ch.t_l.tlLive.fragments.NetworkFragment;
import ch.t_l.tlLive.fragments.NewsFragment;
import ch.t_l.tlLive.fragments.NotificationsFragment;
import ch.t_l.tlLive.fragments.RouteFragment;
import ch.t_l.tlLive.fragments.RoutePlaceFragment;
import ch.t_l.tlLive.fragments.TicketListFragment;
import ch.t_l.tlLive.push.PushUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;
import hotchemi.android.rate.StoreType;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * trackGA, data_reader, msg_handler and MSG_REGISTER are not declared in this class, so they come
 * from its superclasses.
 */
public class TLLiveActivity extends TLBaseTTActivity implements RoutePlaceFragment.OnPlaceSelectedListener 
{
	// Flags de type de version
	public final static boolean PRODUCTION = true;
		public final static boolean DEV = false;
			public final static boolean LOCAL = false;
		public final static boolean LIGHT = false;
	public final static boolean SIMULATION = false;
	
	/**
	 * Set in onCreate to versionName and versionCode, e.g. "2.1 (42)", or to the unknown label if
	 * the package lookup fails; sendToAppServer URL-encodes it into every push request.
	 */
	public static String APP_VERSION;
	
	private static String TAG = "ch.t_l.tlLive.TLLiveActivity";
	
	/* Variables d'URL */
	public static String get_URL_LOGIN()
	{ return "https://account.transit.example/fr/account/login/login"; }
	public static String get_URL_REGISTER()
	{ return "https://account.transit.example/fr/account/index/create"; }
	public static String get_URL_TICKETS()
	{ return "http://tickets.vendor.example/transit/products.full.json"; }
	public static String get_URL_BASE_DATA(boolean httpsDesired)
	{
		return "http://m.transit.example/data/";
	}
	/**
	 * The push web service path is appended to the HTML base, so changing get_BASE_URL_HTML moves
	 * the push endpoint too.
	 */
	public static String get_URL_BASE_PUSH()
	{ return get_BASE_URL_HTML() +"push/webservices.php"; }
	public static String get_URL_BASE_RCS()
	{ return "http://journeys.transit.example/apps/"; }
	public static String get_BASE_URL_HTML()
	{
		return "http://m.transit.example/";
	}
	/**
	 * Both route endpoints below append their service name to this base, so JourneyPlanner and
	 * PlacesList always share one host and path.
	 */
	public static String get_URL_ROUTE_RCS()
	{ return get_URL_BASE_RCS(); }

	public static String get_URL_ROUTE_RCS_JOURNEYPLANNER()
	{
		return get_URL_ROUTE_RCS() +"JourneyPlanner";
	}
	public static String get_URL_ROUTE_RCS_PLACESLIST()
	{
		return get_URL_ROUTE_RCS() +"PlacesList";
	}
	
	/**
	 * The no-argument form delegates with httpsDesired false; TLPostSplashScreenActivity builds
	 * its page address from it.
	 */
	public static String get_URL_BASE_DATA()
	{ return get_URL_BASE_DATA(false); }

	// Below for push 
	public static TLLiveActivity getInstance()
	{ return instance; }
	/**
	 * True while instance is non-null, that is from onCreate or onResume until the next onPause or
	 * onDestroy, so callers can tell whether the activity is in front.
	 */
	public static boolean isActivityVisible() 
	{ return TLLiveActivity.instance != null; }
	/**
	 * Shared with push code through getInstance; callers must handle null whenever the activity is
	 * paused or destroyed.
	 */
	private static TLLiveActivity instance;

	// Creation de l'activité
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
			
		instance = this;
		
		/* Mise en place des préférences et des vues */
		setContentView(R.layout.main);
		
		try
		{
			PackageInfo app_package_info;
			app_package_info = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
	        // Produces a string such as "3.4.1 (57)", later URL-encoded as application_version in
	        // push registration.
	        TLLiveActivity.APP_VERSION = app_package_info.versionName + " ("+ app_package_info.versionCode +")";
        } 
		catch (PackageManager.NameNotFoundException e) 
        { TLLiveActivity.APP_VERSION = getString(R.string.label_unknown); }
		
		// Utility menu
		toolbar = (Toolbar) findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
		setSupportActionBar(toolbar);                   // Setting toolbar as the ActionBar with setSupportActionBar() call
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		// setupDrawerToggle reads mDrawerLayout and toolbar, so both must be assigned before this
		// call.
		mDrawerToggle = setupDrawerToggle();
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		// Setup toggle to display hamburger icon with nice animation
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		
		nvDrawer = (NavigationView) findViewById(R.id.nvView);
		// Inflate the header view at runtime
		nvDrawer.inflateHeaderView(R.layout.drawer_header);
		// Setup drawer view
		setupDrawerContent(nvDrawer);
		
		// full screen menu
		getSupportActionBar().setDisplayShowTitleEnabled(false);
        // open the default menu item at the first start then
		Fragment fragment = newFragmentInstance(R.id.drawer_menu_item_favorites);
		FragmentManager fragmentManager = getSupportFragmentManager();
        // The favorites fragment is built either way but added only on a fresh start; after
        // recreation the fragment manager restores the previous fragment itself, and adding again
        // would stack a second one.
        if (savedInstanceState == null) fragmentManager.beginTransaction().add(R.id.navContent,fragment).commit();
        
        // Push setup runs only when Play services report success; otherwise checkPlayServices has
        // already shown an error dialog or finished the activity.
        if (checkPlayServices()) {
            // Notification channels exist only from API 26; calling createNotificationChannel with
            // an id that already exists keeps that channel instead of adding another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID    = getString(R.string.default_notification_channel_id);
                String CHANNEL_NAME  = getString(R.string.default_notification_channel_name);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }

            // The token arrives asynchronously and is forwarded as a local broadcast, so it
            // reaches register only if mGcmBroadcastReceiver is registered when the callback runs.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // On failure nothing is sent; the next onCreate requests the token
                            // again.
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "getInstanceId failed", task.getException());
                                return;
                            }
                            String registrationId = task.getResult().getToken();
                            Log.d(TAG, "getInstanceId successed");
                            // send token to own server by broadcasting
                            Intent i = new Intent("register");
                            i.putExtra("gcm_reg_id", registrationId);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                        }
                    });
        }

		// Runs after the drawer is set up because lookupDrawerItem reads nvDrawer's menu.
		handleMessage(getIntent());

		//
		// show rate dialog
		//
		AppRate.with(this)
				.setStoreType(StoreType.GOOGLEPLAY)
				.setInstallDays(10)
				.setLaunchTimes(30)
				.setRemindInterval(1)
				.setShowLaterButton(true)
				.setDebug(false)
				.setCancelable(true)
				.setOnClickButtonListener(new OnClickButtonListener(){
					// callback listener.
					@Override public void onClickButton(int which) {
						// Maps the pressed button to a tracking label: negative counts as never,
						// neutral as later, and any other value, such as the positive button, as
						// rate now.
						trackGA(getString(R.string.gai_rate), (which == DialogInterface.BUTTON_NEGATIVE) ? getString(R.string.gai_rate_never) :
											(which == DialogInterface.BUTTON_NEUTRAL)  ? getString(R.string.gai_rate_later) :
														getString(R.string.gai_rate_ok), getString(R.string.gai_rate));
						Log.d(TLLiveActivity.class.getName(), Integer.toString(which));
					}})
				.setTitle(R.string.rate_dialog_title)
				.setTextLater(R.string.rate_dialog_cancel)
				.setTextNever(R.string.rate_dialog_no)
				.setTextRateNow(R.string.rate_dialog_ok)
				.monitor();
		//Show a dialog if meets conditions
		AppRate.showRateDialogIfMeetsConditions(this);
	}
	/**
	 * Request code passed with the Play services error dialog.
	 */
	static private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Returns true only on SUCCESS. A user-resolvable error shows the error dialog; any other
	 * error logs and finishes the activity. Both cases return false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int status = apiAvailability.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if(apiAvailability.isUserResolvableError(status)) {
				apiAvailability.getErrorDialog(this, status, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, getString(R.string.label_push_not_supported));
				finish();
			}
			return false;
		}
		return true;
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu m) 
	{
		getMenuInflater().inflate(R.menu.menu_main, m);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		// Checked before the drawer toggle so this id opens the drawer directly; other items go to
		// the toggle first, then to the superclass.
		if (id == R.id.home) {
			// Activate the navigation drawer toggle
			mDrawerLayout.openDrawer(Gravity.START);
			return true;
		}
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	private ActionBarDrawerToggle setupDrawerToggle() {
		return new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,R.string.drawer_open,  R.string.drawer_close);
	}
	private void setupDrawerContent(NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						selectDrawerItem(menuItem);
						return true;
					}
				});
	}
	/**
	 * Swaps the content for the item, marks it checked, copies its title to the action bar and
	 * closes the drawer; handleMessage calls this too, so navigation from an intent looks like a
	 * drawer tap.
	 */
	public void selectDrawerItem(MenuItem menuItem) {
		selectDrawerItem(menuItem.getItemId());
		menuItem.setChecked(true);
		// Set action bar title
		setTitle(menuItem.getTitle());
		// Close the navigation drawer
		mDrawerLayout.closeDrawers();
	}

	/**
	 * Intent extra key holding a drawer item name such as "drawer_menu_item_news"; read by
	 * handleMessage and forwarded by TLPostSplashScreenActivity.
	 */
	static public final String MENU = "menu";
	/* New method for Android Menu*/
	public void selectDrawerItem(int id) 
	{
		// Settings opens a separate activity and the club card item launches or installs another
		// app; every other id is turned into a content fragment.
		switch (id) {
			case R.id.drawer_menu_item_settings:
				startActivityForResult(new Intent(TLLiveActivity.this, TLMapPrefsActivity.class), 0);
				break;

			case R.id.drawer_menu_item_clubcard:
				String CLUBCARD_PACKAGE = getString(R.string.package_clubcard);
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(CLUBCARD_PACKAGE);
				// A null launch intent means the package is not installed. The store app URI is
				// tried first, and the web store page is used if no activity handles it.
				if (launchIntent == null) {
					//not installed: go to the store to download it
					trackGA(getString(R.string.gai_clubcard), getString(R.string.gai_clubcard_download), getString(R.string.gai_clubcard_download));
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +  CLUBCARD_PACKAGE)));
					} catch(ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + CLUBCARD_PACKAGE)));
					}
				} else {
					//open application
					trackGA(getString(R.string.gai_clubcard), getString(R.string.gai_clubcard_launch), getString(R.string.gai_clubcard_launch));
					startActivity(launchIntent);
				}
				break;
			default:
				// newFragmentInstance returns null for ids it does not map; launchFragment then
				// throws inside its try, only logs, and leaves the content unchanged.
				launchFragment(newFragmentInstance(id));
				break;
		}
	}
	/**
	 * Replaces whatever is in navContent and pushes the transaction on the back stack, tagged with
	 * the fragment's simple class name. That tag is how setSearchNameFromMap and setSearchRoute
	 * find a RouteFragment. Any exception, such as committing after state was saved, is only
	 * logged.
	 */
	public void  launchFragment(Fragment fragment)	{
		try {
			// Insert the fragment by replacing any existing fragment
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.navContent, fragment, fragment.getClass().getSimpleName());
			fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
			fragmentTransaction.commit();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}
	@SuppressWarnings("deprecation")
	private MenuItem lookupDrawerItem(String message) {
        if (message.equals("drawer_menu_item_favorites")) {
			return this.nvDrawer.getMenu().findItem(R.id.drawer_menu_item_favorites);
        } else if (message.equals("drawer_menu_item_schedule")) {
			return this.nvDrawer.getMenu().findItem(R.id.drawer_menu_item_schedule);
        } else if (message.equals("drawer_menu_item_route")) {
			return this.nvDrawer.getMenu().findItem(R.id.drawer_menu_item_route);
        } else if (message.equals("drawer_menu_item_tickets")) {
			return this.nvDrawer.getMenu().findItem(R.id.drawer_menu_item_tickets);
        } else if (message.equals("drawer_menu_item_network")) {
			return this.nvDrawer.getMenu().findItem(R.id.drawer_menu_item_network);
        } else if (message.equals("drawer_menu_item_news")) {
			return this.nvDrawer.getMenu().findItem(R.id.drawer_menu_item_news);
        } else if (message.equals("drawer_menu_item_infos")) {
			return this.nvDrawer.getMenu().findItem(R.id.drawer_menu_item_infos);
        } else if (message.equals("drawer_menu_item_push")) {
			return this.nvDrawer.getMenu().findItem(R.id.drawer_menu_item_push);
        } else if (message.equals("drawer_menu_item_settings")) {
			return this.nvDrawer.getMenu().findItem(R.id.drawer_menu_item_settings);
        } else if (message.equals("drawer_menu_item_clubcard")) {
			return this.nvDrawer.getMenu().findItem(R.id.drawer_menu_item_clubcard);
        }
        return null;
    }

    private NavigationView nvDrawer;
	private android.support.v7.app.ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private android.support.v7.widget.Toolbar toolbar;
    /**
     * Builds a new fragment for each content item. Settings and club card are handled in
     * selectDrawerItem, so they and any unknown id yield null.
     */
    private Fragment newFragmentInstance(int drawer_menu_id) {
		if (drawer_menu_id == R.id.drawer_menu_item_favorites)
			return new FavoritesFragment();
		else	if (drawer_menu_id == R.id.drawer_menu_item_schedule)
			return new LinesFragment();
		else	if (drawer_menu_id == R.id.drawer_menu_item_route)
			return new RouteFragment();
		else 	if (drawer_menu_id == R.id.drawer_menu_item_tickets)
			return new TicketListFragment();
		else	if (drawer_menu_id == R.id.drawer_menu_item_network)
			return new NetworkFragment();
		else	if (drawer_menu_id == R.id.drawer_menu_item_news)
			return new NewsFragment();
		else	if (drawer_menu_id == R.id.drawer_menu_item_infos)
			return new InfosFragment();
		else	if (drawer_menu_id == R.id.drawer_menu_item_push)
			return new NotificationsFragment();
		return null;
	}
	
	public void onStart()
	{ super.onStart(); }
	
	public void onResume()
	{
		super.onResume();
		TLLiveActivity.instance = this;
		// Registered only while resumed, so "register" and "message" broadcasts sent while paused
		// are not delivered here.
		registerReceiver();
	}
	protected void onPause() {
		super.onPause();
		// Cleared on pause so isActivityVisible reports false while another activity is in front.
		TLLiveActivity.instance = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mGcmBroadcastReceiver);
	}

	/**
	 * A "register" action forwards the token extra to register. A "message" action reuses
	 * handleMessage, so a push received in the foreground acts like a launching intent. The filter
	 * admits only these two actions.
	 */
	private final BroadcastReceiver mGcmBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("register")) {
				register(intent.getStringExtra("gcm_reg_id"));
			} else if (intent.getAction().equals("message")) {
				handleMessage(intent);
			}
		}
	};
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("register");
		filter.addAction("message");
		LocalBroadcastManager.getInstance(this).registerReceiver(mGcmBroadcastReceiver, filter);
	}
	public void register(String rid) {
		// An empty token is ignored and sends no request.
		if (rid.equals("")) return;
		sendToAppServer("register", rid);
	}
	/**
	 * Builds a GET query from the action, app version, device model, OS release, token and default
	 * language, then reads it through a DataReader. Exceptions while building or starting the
	 * request are logged.
	 */
	private void sendToAppServer(final String type, final String rid) 
	{
		try 
		{
			String url = get_URL_BASE_PUSH() +"?action="+ type;
			url += "&application_version=" + URLEncoder.encode(TLLiveActivity.APP_VERSION, "utf-8");
			url += "&model="   				+ URLEncoder.encode(android.os.Build.MODEL, "utf-8");
			url += "&os=android";
			url += "&version=" 				+ URLEncoder.encode(android.os.Build.VERSION.RELEASE, "utf-8");
			url += "&token=" + rid;
			url += "&language=" + Locale.getDefault().getLanguage();
			DataReader push_reader = new DataReader(getApplicationContext(), new Handler(new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						 Log.d(TAG, "" + msg.toString());
						 // Only for the register action, each message delivered to this handler
						 // stores the token and starts a favorites sync. data_reader is replaced
						 // so the sync reports to this activity's msg_handler.
						 if (type.equals("register")) {
							 PushUtils.storeRegistrationId(getApplicationContext(), rid);
							 // launch the data update
							 TLLiveActivity.this.data_reader = new DataReader(getApplicationContext(), msg_handler);
							 (new Favorites(getApplicationContext(), TLLiveActivity.this.data_reader)).sync();
						 }
						return true;
			 	}}));
			push_reader.readPlain(url, MSG_REGISTER, 0);
		} 
		catch (Exception ex) 
		{ Log.e(TAG, "" + ex, ex); }
	}
	protected void onDestroy() 
	{
		super.onDestroy();
		// Cleared again on destroy so the static field does not keep a destroyed activity
		// reachable.
		TLLiveActivity.instance = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Runs when an intent reaches the already running activity, e.g. from a notification.
	 * getIntent still returns the original intent, so only this one is handled.
	 */
	protected void onNewIntent (Intent intent) {
		handleMessage(intent);
	}

	/**
	 * The menu extra wins: if it names a known drawer item, that item is selected. Otherwise a
	 * non-null message extra is shown in a dialog with a no-op button. Returns false when neither
	 * applies, as on a plain launch.
	 */
	public boolean handleMessage(Intent intent) {
		String menu = intent.getStringExtra(MENU);
		String message = intent.getStringExtra("message");
		if (menu != null && lookupDrawerItem(menu) != null) {
			selectDrawerItem(lookupDrawerItem(menu));
			return true;
		} else if (message != null) {
			DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } };
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_name))
					.setMessage(message)
					.setPositiveButton(android.R.string.yes, ok_listener)
					.show();
			return true;
		} else
			return false;
    }

	/* Navigation */
	protected AlertDialog alert_dialog = null;
	public void alert(int message_id) {
		alert(getString(message_id));
	}
	/**
	 * One dialog per activity is created on first use and reused, so a new message replaces the
	 * text of a dialog already showing instead of stacking another.
	 */
	protected void alert(String message) {
		if (this.alert_dialog == null)	{
			this.alert_dialog = (new AlertDialog.Builder(this))
				.setPositiveButton(android.R.string.ok, null)
				.setTitle("Transit Live")
				.create();
		}
		this.alert_dialog.setMessage(message);
		this.alert_dialog.show();
	}

	/**
	 * The back-stack pop is synchronous, so the fragment manager state is updated before the
	 * lookup. If no RouteFragment is registered under its tag, the place is dropped.
	 */
	public void setSearchNameFromMap(String placename, int channelviewid) { // recieve request to set search field in RouteForm
		getSupportFragmentManager().popBackStackImmediate(); 	// return the previous fragment (not necessarly routeFragment)
		final RouteFragment routeFragment = (RouteFragment)this.getSupportFragmentManager().findFragmentByTag(RouteFragment.class.getSimpleName());
		if (routeFragment != null)  routeFragment.setSearchNameFromMap(placename, channelviewid);
	}

	/**
	 * An existing RouteFragment gets the place directly. Otherwise a new one is launched, with the
	 * place under place_name and place_view_id in its arguments.
	 */
	public void setSearchRoute(String placename, int channelviewid) { // recieve request to set search route
		final RouteFragment routeFragment = (RouteFragment)this.getSupportFragmentManager().findFragmentByTag(RouteFragment.class.getSimpleName());
		if (routeFragment != null) {
			routeFragment.setSearchRoute(placename, channelviewid);
		} else {
			RouteFragment _routeFragment = new RouteFragment();
			Bundle args = new Bundle();
			args.putString("place_name", placename);
			args.putInt("place_view_id", channelviewid);
			_routeFragment.setArguments(args);
			launchFragment(_routeFragment);
		}
	}

	private static final String FAVORITE_PLACES = "favoritesPlaces";
	/**
	 * Returns a new mutable copy rather than the set held by the preferences, which must not be
	 * modified; it is empty when nothing is stored.
	 */
	public HashSet<String> getFavoritesPlaces() {
		SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
		HashSet<String> _set = new HashSet<String>();
		Set<String> preferenceValue = preferenceManager.getStringSet(FAVORITE_PLACES, null);
		if (preferenceValue != null) _set.addAll(preferenceValue);
		return _set;
	}
	/**
	 * The copy from getFavoritesPlaces is modified and written back as a distinct set; adding a
	 * name already present leaves it unchanged, and apply saves asynchronously.
	 */
	public void addFavoritePlace(String placename) {
		HashSet<String> _set = getFavoritesPlaces();
		_set.add(placename);
		SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferenceManager.edit();
		editor.putStringSet(FAVORITE_PLACES, _set);
		editor.apply();
	}
}
