// Host stand-in: Robolectric plays the phone. It launches the manifest's launcher activity as the home screen
// would, starts each activity the app starts, runs the main looper until the screen has loaded, and shows
// what a person would see (the screen as a PNG, its visible texts).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class Host {
	public Activity activity;

	/** Launches the app as the launcher does, with the optional "menu" extra, and waits for its screen. */
	public static Host launch(String menu) {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (menu != null && !menu.isEmpty())
			intent.putExtra("menu", menu);
		freshProcess();
		Host host = new Host();
		host.open(intent);
		host.settle();
		return host;
	}

	/** A new app process holds no local broadcast receivers of an earlier run. */
	private static void freshProcess() {
		try {
			java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void open(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper, following started activities, until the screen is quiet (at most 20 s). */
	public Activity settle() {
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 30 && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(activity.getPackageName())) {
				open(next);
				quiet = 0;
			} else if (!shadowOf(Looper.getMainLooper()).isIdle() || loading()) {
				quiet = 0;
			} else {
				quiet++;
			}
			try {
				Thread.sleep(quiet == 0 ? 20 : 40);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO);
		return activity;
	}

	private static boolean loading() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof android.app.ProgressDialog && d.isShowing();
	}

	/** Presses Back as a person would. */
	public Activity back() {
		activity.onBackPressed();
		return settle();
	}

	/** The texts a person sees on the screen and in a dialog that is showing. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.getWindow() != null)
			collect(d.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0)
				out.add(t.toString().trim());
		} else if (v instanceof WebView) {
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			if (url != null)
				out.add(pageText(url));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** What the page in a WebView shows: its text without the tags, fetched as the WebView would. */
	private static String pageText(String url) {
		try (InputStream in = new URL(url).openStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return html.replaceAll("(?s)<(script|style).*?</\\1>", " ").replaceAll("<[^>]*>", " ")
					.replaceAll("\\s+", " ").trim();
		} catch (Exception e) {
			return "[page " + url + " not loaded: " + e + "]";
		}
	}

	/** Draws the screen into target/NAME.png. */
	public File screenshot(String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Prints what the screen shows. */
	public void show(String name) throws Exception {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + screenshot(name));
		for (String t : texts())
			System.out.println("  " + t);
	}
}
