/*
 * Robolectric tests of the favorites home screen. Favorites and the cached ticket list are written
 * to the app's own stores, the app is launched through Host, and the tests check what the sections
 * show and which screens their rows open. They also cover manage-mode moves and deletes, pull to
 * refresh, the push switch and the empty-list help. Shared helpers build favorites, look up the
 * content fragment and sections, read a departure label, replay a finger drag and poll the push
 * server's log. order() reads a fresh Favorites instance, so it reports the stored order, not the
 * order of the views.
 */
package ch.t_l.tlLive.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import ch.t_l.tlLive.Favorites;
import ch.t_l.tlLive.R;
import ch.t_l.tlLive.fragments.FavoritesFragment;
import ch.t_l.tlLive.fragments.RouteFragment;
import ch.t_l.tlLive.fragments.TicketDetailsFragment;
import ch.t_l.tlLive.fragments.TimeTableFragment;
import ch.t_l.tlLive.push.PushUtils;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * Fills the public fields of a Favorite. In launchWithFavorites, section "1" holds timetables,
     * "2" routes and "3" tickets; unused fields stay null.
     */
    static Favorites.Favorite favorite(String section, String line_id, String line_name, String stop_id, String stop_name,
            String direction_id, String last_stop_name) {
        Favorites.Favorite f = new Favorites.Favorite();
        f.section = section;
        f.line_id = line_id;
        f.line_name = line_name;
        f.stop_id = stop_id;
        f.stop_name = stop_name;
        f.direction_id = direction_id;
        f.last_stop_name = last_stop_name;
        return f;
    }

    /**
     * Stores, as their screens do, two timetables (line 9 has traffic messages, M1 none), a route
     * and a ticket with the ticket list's cached data; then starts the app on its main screen.
     */
    public static Host launchWithFavorites() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Favorites are added before any activity exists, so the launch loads them as saved data.
        // The add order (9, M1, Gare, GL15) is the initial order that later tests assert.
        Favorites favorites = new Favorites(app, null);
        favorites.add(favorite("1", "109", "9", "8592004", "Flon", "1091", "Pully-Gare"));
        favorites.add(favorite("1", "101", "M1", "8592011", "Vigie", "1011", "Renens-Gare"));
        favorites.add(favorite("2", null, null, null, "Gare", null, "EPFL"));
        Favorites.Favorite ticket = favorite("3", null, null, null, null, null, null);
        ticket.keyword = "GL15";
        favorites.add(ticket);
        // The ticket list's cache is filled from the stub server's data file. The path is relative
        // to the working directory, so the tests must run from the project root.
        app.getSharedPreferences("TLLiveActivity", 0).edit().putString("ticket_last_data",
                new String(Files.readAllBytes(Paths.get("stubs/server/data/products.full.json")), "UTF-8")).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("post_splash_version", 1).commit();
        return Host.launch(null);
    }

    static Fragment content(Host host) {
        return ((AppCompatActivity) host.activity).getSupportFragmentManager().findFragmentById(R.id.navContent);
    }

    static ViewGroup section(Host host, int id) {
        return (ViewGroup) host.activity.findViewById(id);
    }

    static String departure(View row) {
        ViewGroup slot = (ViewGroup) row.findViewById(R.id.next_departure_1);
        // Reads the last child of the first departure slot. If that child has no label_time view,
        // the departure is reported as "now".
        TextView label = (TextView) slot.getChildAt(slot.getChildCount() - 1).findViewById(R.id.label_time);
        return label == null ? "now" : label.getText().toString();
    }

    /** Moves a finger from the middle of the view by dy pixels, as a drag or a pull does. */
    static void swipe(Host host, View from, float dy) {
        // The gesture starts at the view's centre in window coordinates and goes to the decor
        // view. Every parent can therefore intercept it as a real drag, including the drag handle
        // and the SwipeRefreshLayout.
        int[] at = new int[2];
        from.getLocationInWindow(at);
        float x = at[0] + from.getWidth() / 2f, y = at[1] + from.getHeight() / 2f;
        View root = host.activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each 10 ms after the last, cover dy in equal steps. For dy 300 the finger
        // goes to y+30, y+60 and so on up to y+300, then lifts at t+120.
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        host.settle();
    }

    /** The last call logged by the push server that holds the text, waiting a moment for it. */
    public static String pushCall(String text) throws Exception {
        // Polls up to 50 times, 100 ms apart (about 5 s), re-reading the whole log each time. Each
        // read scans newest first, so the last matching call wins; null means no match. A missing
        // log file throws at once.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            List<String> calls = Files.readAllLines(Paths.get("target/stub-push.log"));
            for (int j = calls.size() - 1; j >= 0; j--)
                if (calls.get(j).contains(text))
                    return calls.get(j);
        }
        return null;
    }

    static String[] order() {
        StringBuilder s = new StringBuilder();
        // Each favorite is named by its line name, else its ticket keyword, else its stop name, so
        // the seeded list reads "9 M1 Gare GL15".
        for (Favorites.Favorite f : new Favorites(RuntimeEnvironment.getApplication(), null))
            s.append(f.line_name != null ? f.line_name : f.keyword != null ? f.keyword : f.stop_name).append(' ');
        return s.toString().trim().split(" ");
    }

    @Test
    public void favoritesShowTheirSectionsDeparturesAlertsAndPromosAndOpenTheirScreens() throws Exception {
        Host host = launchWithFavorites();
        assertTrue(content(host) instanceof FavoritesFragment);
        // The help text is hidden as soon as any favorite exists.
        assertEquals(View.GONE, host.activity.findViewById(R.id.favorite_help).getVisibility());
        ViewGroup timetables = section(host, R.id.favorite_timetables);
        // The two timetables, the one route and the one ticket each get one row in their own
        // section.
        assertEquals(2, timetables.getChildCount());
        assertEquals(1, section(host, R.id.favorite_routes).getChildCount());
        assertEquals(1, section(host, R.id.favorite_tickets).getChildCount());
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Gare", "EPFL", "9", "Flon", "Pully-Gare", "M1", "Vigie",
                "Renens-Gare", "GL15", "Billet 1 heure, Tarif entier, CHF 4.70")));
        // Accepts a clock time that may start with "~" (approximate), a minutes count such as
        // "5'", or "now".
        assertTrue(departure(timetables.getChildAt(0)).matches("~?\\d\\d:\\d\\d|\\d+'|now"));
        assertTrue(departure(timetables.getChildAt(1)).matches("~?\\d\\d:\\d\\d|\\d+'|now"));
        assertEquals(View.VISIBLE, timetables.getChildAt(0).findViewById(R.id.image_line_alert).getVisibility());
        assertEquals(View.INVISIBLE, timetables.getChildAt(1).findViewById(R.id.image_line_alert).getVisibility());
        // The stub server offers two promos, and the indicator has one dot for each.
        assertEquals(2, ((ViewPager) host.activity.findViewById(R.id.news_pager)).getAdapter().getCount());
        assertEquals(2, section(host, R.id.news_pager_indicator).getChildCount());

        // A timetable row opens TimeTableFragment with its favorite's line, stop and direction ids
        // as arguments.
        timetables.getChildAt(0).performClick();
        host.settle();
        Fragment timetable = content(host);
        assertTrue(timetable instanceof TimeTableFragment);
        assertEquals("109", timetable.getArguments().getString("line_id"));
        assertEquals("8592004", timetable.getArguments().getString("stop_id"));
        assertEquals("1091", timetable.getArguments().getString("direction_id"));

        // Back returns to the favorites screen before the next row is clicked, since the section
        // lookups need that screen.
        host.back();
        section(host, R.id.favorite_routes).getChildAt(0).performClick();
        host.settle();
        assertTrue(content(host) instanceof RouteFragment);
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Gare", "EPFL")));
        // The route screen must show at least one time span such as "12:05-12:31", which may start
        // with "~".
        assertTrue(host.texts().stream().anyMatch(t -> t.matches("~?\\d\\d:\\d\\d-\\d\\d:\\d\\d")));

        host.back();
        section(host, R.id.favorite_tickets).getChildAt(0).performClick();
        host.settle();
        assertTrue(content(host) instanceof TicketDetailsFragment);
        assertEquals("GL15", content(host).getArguments().getString("keyword"));
    }

    @Test
    public void manageMovesAndDeletesFavoritesInTheListAndTheDatabase() throws Exception {
        Host host = launchWithFavorites();
        Toolbar toolbar = (Toolbar) host.activity.findViewById(R.id.toolbar);
        // This toolbar action toggles manage mode, which shows a drag handle on each row.
        toolbar.getMenu().performIdentifierAction(R.id.action_favorites_manage, 0);
        host.settle();
        ViewGroup timetables = section(host, R.id.favorite_timetables);
        View nine = timetables.getChildAt(0);
        assertEquals(View.VISIBLE, nine.findViewById(R.id.dragging).getVisibility());

        swipe(host, nine.findViewById(R.id.dragging), nine.getHeight());
        assertEquals(nine, timetables.getChildAt(1));
        assertEquals("M1 9 Gare GL15", String.join(" ", order()));

        View route = section(host, R.id.favorite_routes).getChildAt(0);
        // Deleting takes two clicks: the delete button, then the suppress_text confirmation. The
        // row leaves the section and the favorite leaves the store.
        route.findViewById(R.id.delete).performClick();
        route.findViewById(R.id.suppress_text).performClick();
        assertEquals(0, section(host, R.id.favorite_routes).getChildCount());
        assertEquals("M1 9 GL15", String.join(" ", order()));
        swipe(host, nine.findViewById(R.id.dragging), -nine.getHeight());
        assertEquals("9 M1 GL15", String.join(" ", order()));

        toolbar.getMenu().performIdentifierAction(R.id.action_favorites_manage, 0);
        // The second toggle leaves manage mode and hides the handles again.
        assertEquals(View.GONE, nine.findViewById(R.id.dragging).getVisibility());

        // a row moved in an earlier round of manage mode deletes its own favorite
        View m1 = timetables.getChildAt(1);
        toolbar.getMenu().performIdentifierAction(R.id.action_favorites_manage, 0);
        host.settle();
        swipe(host, nine.findViewById(R.id.dragging), nine.getHeight());
        toolbar.getMenu().performIdentifierAction(R.id.action_favorites_manage, 0);
        toolbar.getMenu().performIdentifierAction(R.id.action_favorites_manage, 0);
        nine.findViewById(R.id.delete).performClick();
        nine.findViewById(R.id.suppress_text).performClick();
        assertEquals("M1 GL15", String.join(" ", order()));

        // the row left after a delete leaves manage mode and opens its timetable
        toolbar.getMenu().performIdentifierAction(R.id.action_favorites_manage, 0);
        assertEquals(View.GONE, m1.findViewById(R.id.dragging).getVisibility());
        assertEquals(View.GONE, m1.findViewById(R.id.delete).getVisibility());
        assertTrue(m1.isClickable());
        m1.performClick();
        host.settle();
        assertEquals("101", content(host).getArguments().getString("line_id"));
    }

    @Test
    public void aTicketRowDeletesItsOwnFavoriteAfterATicketWithoutRow() throws Exception {
        // XX99 is stored ahead of the seeded favorites, but the ticket section shows no row for
        // it. Row index and stored position therefore differ, and deleting GL15's row must still
        // remove GL15.
        Favorites.Favorite unlisted = favorite("3", null, null, null, null, null, null);
        unlisted.keyword = "XX99";
        new Favorites(RuntimeEnvironment.getApplication(), null).add(unlisted);
        Host host = launchWithFavorites();
        ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_favorites_manage, 0);
        View gl15 = section(host, R.id.favorite_tickets).getChildAt(0);
        gl15.findViewById(R.id.delete).performClick();
        gl15.findViewById(R.id.suppress_text).performClick();
        assertEquals("XX99 9 M1 Gare", String.join(" ", order()));
    }

    @Test
    public void pullToRefreshReloadsDeparturesAndPromos() throws Exception {
        Host host = launchWithFavorites();
        ViewPager pager = (ViewPager) host.activity.findViewById(R.id.news_pager);
        Object promos = pager.getAdapter();
        ViewGroup slot = (ViewGroup) section(host, R.id.favorite_timetables).getChildAt(0).findViewById(R.id.next_departure_1);
        View shown = slot.getChildAt(0);

        // A 300-pixel downward drag over the routes section starts the pull-to-refresh spinner.
        swipe(host, host.activity.findViewById(R.id.favorite_routes), 300);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) host.activity.findViewById(R.id.swipe_refresh);
        assertTrue(refresh.isRefreshing());
        // the spinner's animation, which Robolectric does not draw, tells the listener when it ends
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        host.settle();
        assertFalse(refresh.isRefreshing());
        // A new adapter instance shows that the promos were reloaded; the indicator still has one
        // dot for each of the two.
        assertNotSame(promos, pager.getAdapter());
        assertEquals(2, section(host, R.id.news_pager_indicator).getChildCount());
        // The departure slot is rebuilt, holding exactly one child and a different view from
        // before.
        assertEquals(1, slot.getChildCount());
        assertNotSame(shown, slot.getChildAt(0));
    }

    @Test
    public void notificationsSwitchStoresThePushOfATimetableAndSyncsTheBookmarks() throws Exception {
        Host host = launchWithFavorites();
        ((NavigationView) host.activity.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.drawer_menu_item_push, 0);
        host.settle();
        ViewGroup list = (ViewGroup) host.activity.findViewById(R.id.list_notifications);
        assertEquals(2, list.getChildCount());
        CompoundButton nine = (CompoundButton) list.getChildAt(0).findViewById(R.id.switch_push);
        assertTrue(nine.isChecked());

        nine.performClick();
        host.settle();
        assertEquals("0", new Favorites(RuntimeEnvironment.getApplication(), null).get(0).push_registered);
        String token = PushUtils.getRegistrationId(RuntimeEnvironment.getApplication());
        assertEquals("{\"action\":\"synchBookmarks\",\"token\":\"" + token + "\",\"line\":[\"101\"],\"stop\":[\"8592011\"],\"dir\":[\"1011\"]}",
                pushCall("\"token\":\"" + token + "\",\"line\":[\"101\"]"));
    }

    @Test
    public void helpShowsWhenThereIsNoFavorite() {
        // Nothing is added here, so the app launches with an empty favorites store.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("post_splash_version", 1).commit();
        Host host = Host.launch(null);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.favorite_help).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.favorite_timetables).getVisibility());
    }
}
