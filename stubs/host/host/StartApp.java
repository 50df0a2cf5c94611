// Host stand-in: the README's start command. Starts the app from its launcher under Robolectric (the phone),
// with the stub server as its network, and shows each screen; -Dmenu=drawer_menu_item_... opens that screen.
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = Host.launch(System.getProperty("menu"));
		host.show("screen-1");
		Activity first = host.activity;
		if (first.getClass().getSimpleName().startsWith("TLPostSplash")) {
			host.back();
			host.show("screen-2");
		}
	}
}
