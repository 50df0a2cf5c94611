/*
 * Robolectric tests of the timetable screens: lines, directions and stops; departures shown as a
 * grid or a list; pull to refresh; the date and time picker; traffic alerts; favorites with push
 * registration; the stop board; and replies fed straight into the current fragment. Before each
 * test, post_splash_version is stored; open then launches the schedule entry and taps rows by
 * their text. tap searches the decor view depth-first for a shown TextView with exactly that text,
 * climbs to the nearest ancestor with a click listener, clicks it and settles. reply hands a
 * Message with a chosen what code and a JSON body to AbstractPlannerFragment.handleMessage, so
 * tests can shape server replies without the network.
 */
package ch.t_l.tlLive.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLLiveActivity;
import ch.t_l.tlLive.adapters.TimeTableByLineAdapter;
import ch.t_l.tlLive.adapters.TimeTableByTimeAdapter;

import eu.alnerio.android.app.DateTimePickerDialog;
import eu.alnerio.android.widget.DateTimePicker;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class TimeTableTest {
    /**
     * Set by open; every test calls open before the other helpers use it.
     */
    private Host host;

    @Before
    public void mainScreenFirst() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("post_splash_version", 1).commit();
    }

    /** Starts at the lines and taps, in turn, the rows showing these texts. */
    private void open(String... rows) {
        host = Host.launch("drawer_menu_item_schedule");
        for (String row : rows)
            tap(row);
    }

    /**
     * The search is depth-first in child order and returns the first match; hidden views are
     * skipped through isShown, and null means no shown text matched.
     */
    private View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private void tap(String text) {
        // A text that is not on screen makes find return null, and the test fails here.
        View v = find(host.activity.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        host.settle();
    }

    /**
     * The return type follows the assignment target, so callers need no cast.
     */
    private <T extends View> T view(int id) {
        return host.activity.findViewById(id);
    }

    private boolean shows(String text) {
        // Only an exact match of a whole text counts.
        return host.texts().contains(text);
    }

    /**
     * Pulls the list down by a finger's drag. Robolectric runs view animations without calling the
     * view's onAnimationEnd, so the end of the spinner's move (which starts the refresh) is called here.
     */
    private void pull(SwipeRefreshLayout layout) throws Exception {
        // The drag goes down at y=10, moves ten times 60 px further every 20 ms to y=610, and
        // lifts at 220 ms: a 600 px pull.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 10 + i * 60, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, 610, 0));
        assertTrue(layout.isRefreshing());
        // onAnimationEnd is protected on View, so it is looked up by reflection and made
        // accessible.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The spinner child is picked by its simple class name, and every child with that name
        // gets the call.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView"))
                end.invoke(layout.getChildAt(i));
        host.settle();
    }

    @Test
    public void linesDirectionsStopsThenDeparturesAsGridOrList() {
        open();
        ViewGroup lines = view(R.id.list_lines);
        // The line list has exactly four rows, in the order M1, M2, 9, 21.
        assertEquals(4, lines.getChildCount());
        String[] names = { "M1", "M2", "9", "21" };
        for (int i = 0; i < 4; i++)
            assertEquals(names[i], ((TextView) lines.getChildAt(i).findViewById(R.id.label_line_name)).getText().toString());

        tap("M2");
        assertEquals(2, ((ViewGroup) view(R.id.list_directions)).getChildCount());
        assertTrue(host.texts().containsAll(Arrays.asList("Ouchy-Olympique", "Croisettes")));
        tap("Croisettes");
        // The Croisettes direction of M2 lists eight stops; tapping Flon shows departures as a
        // grid whose first child is the time selector, so more than one child means departures
        // exist.
        assertEquals(8, ((ViewGroup) view(R.id.list_planner_stops)).getChildCount());
        tap("Flon");
        ViewGroup grid = view(R.id.results_grid);
        assertTrue(grid.isShown());
        assertTrue(grid.getChildCount() > 1);
        assertEquals("M2", ((TextView) view(R.id.label_line_name)).getText().toString());
        assertEquals("Croisettes", ((TextView) view(R.id.label_line_last_stop)).getText().toString());
        // The time of the request: the minute now, or the one before.
        String shown = ((TextView) view(R.id.button_actual_time_text)).getText().toString();
        SimpleDateFormat f = new SimpleDateFormat("EEEE dd MMMM HH:mm");
        long now = System.currentTimeMillis();
        assertTrue(shown, shown.equals(f.format(new Date(now))) || shown.equals(f.format(new Date(now - 60000))));

        host.back();
        host.back();
        host.back();
        tap("21");
        tap("Cour");
        tap("Gare");
        ViewGroup list = view(R.id.results_list);
        assertTrue(list.isShown() && !view(R.id.results_grid).isShown());
        assertTrue(list.getChildCount() > 2);
        assertTrue(shows("Cour") && shows("Blécherette"));
    }

    @Test
    public void pullToRefreshReloadsTheDepartures() throws Exception {
        open("M2", "Croisettes", "Flon");
        // Child 1 is the first departure row; after the pull, a different view sits there, which
        // shows that the grid was rebuilt.
        View first = ((ViewGroup) view(R.id.results_grid)).getChildAt(1);
        SwipeRefreshLayout layout = view(R.id.swipe_refresh);
        pull(layout);
        assertFalse(layout.isRefreshing());
        assertNotSame(first, ((ViewGroup) view(R.id.results_grid)).getChildAt(1));
    }

    @Test
    public void dateAndTimeOfTheDeparturesFromThePicker() {
        open("M2", "Croisettes", "Flon");
        String label = ((TextView) view(R.id.button_actual_time_text)).getText().toString();
        tap("Changer");
        DateTimePickerDialog dialog = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        DateTimePicker picker = dialog.getDateTimePicker();
        ViewSwitcher pages = dialog.findViewById(R.id.datetime_picker_vs);
        // The two toggles switch the ViewSwitcher between the time page (1) and the date page (0).
        dialog.findViewById(R.id.toggle_button_switch_to_time).performClick();
        assertEquals(1, pages.getDisplayedChild());
        dialog.findViewById(R.id.toggle_button_switch_to_date).performClick();
        assertEquals(0, pages.getDisplayedChild());

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        picker.date_picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Setting yesterday leaves the picked moment within two minutes of now, so the picker does
        // not keep a past day.
        assertTrue(Math.abs(picked(picker) - System.currentTimeMillis()) < 120000);
        // day is now tomorrow (−1 then +2) and keeps the current time of day until 413.
        day.add(Calendar.DAY_OF_MONTH, 2);
        picker.date_picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Even after 1 January 1970 at 00:00 is set, the picked moment stays no earlier than two
        // minutes ago.
        picker.date_picker.updateDate(1970, 0, 1);
        picker.time_picker.setCurrentHour(0);
        picker.time_picker.setCurrentMinute(0);
        assertTrue(picked(picker) > System.currentTimeMillis() - 120000);
        picker.time_picker.setCurrentHour(8);
        picker.time_picker.setCurrentMinute(0);
        // Reset brings the picker back to the current request time, here about now, and Cancel
        // leaves the shown label unchanged.
        dialog.findViewById(R.id.button_reset_datetime).performClick();
        assertTrue(Math.abs(picked(picker) - System.currentTimeMillis()) < 120000);
        dialog.findViewById(R.id.button_cancel_datetime).performClick();
        host.settle();
        assertFalse(dialog.isShowing());
        assertEquals(label, ((TextView) view(R.id.button_actual_time_text)).getText().toString());

        tap("Changer");
        dialog = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        picker = dialog.getDateTimePicker();
        picker.date_picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.time_picker.setCurrentHour(8);
        picker.time_picker.setCurrentMinute(0);
        // Set applies tomorrow at 08:00, and the label shows that moment in the same format as the
        // request time.
        dialog.findViewById(R.id.button_set_datetime).performClick();
        host.settle();
        day.set(Calendar.HOUR_OF_DAY, 8);
        day.set(Calendar.MINUTE, 0);
        assertEquals(new SimpleDateFormat("EEEE dd MMMM HH:mm").format(day.getTime()),
                ((TextView) view(R.id.button_actual_time_text)).getText().toString());
        // M2 leaves Flon at :03, :09, ... from 05:21: from 07:50 (ten minutes before) the first is 07:51.
        assertEquals("~07:51", ((TextView) cell(0).findViewById(R.id.label_time)).getText().toString());
        tap("Changer");
        // Reset now returns to the chosen tomorrow at 08:00, not to the clock, and discards the
        // hour 9 just entered; the check compares whole minutes.
        picker = ((DateTimePickerDialog) ShadowDialog.getLatestDialog()).getDateTimePicker();
        picker.time_picker.setCurrentHour(9);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_reset_datetime).performClick();
        assertEquals(day.getTimeInMillis() / 60000, picked(picker) / 60000);
    }

    private static long picked(DateTimePicker p) {
        // Calendar.set leaves seconds and milliseconds from the current time, so callers compare
        // with a tolerance or by whole minutes.
        Calendar c = Calendar.getInstance();
        c.set(p.date_picker.getYear(), p.date_picker.getMonth(), p.date_picker.getDayOfMonth(),
                p.time_picker.getCurrentHour(), p.time_picker.getCurrentMinute());
        return c.getTimeInMillis();
    }

    /** The i-th departure of the grid (its first row is the time selector). */
    private View cell(int i) {
        // Each grid row holds three cells after the selector row: i=4 gives row 1+4/3=2 and column
        // 4%3=1.
        return ((ViewGroup) ((ViewGroup) view(R.id.results_grid)).getChildAt(1 + i / 3)).getChildAt(i % 3);
    }

    @Test
    public void trafficAlertsOfTheLineOnItsScreens() {
        open("9");
        String[] texts = { "Info trafic ligne 9", "Travaux : l'arrêt Georgette est déplacé de 50 m en direction de Rumine.",
                "Samedi, affluence attendue autour du marché de St-François." };
        assertTrue(host.texts().containsAll(Arrays.asList(texts)));
        tap("Pully-Gare via Flon");
        assertTrue(host.texts().containsAll(Arrays.asList(texts)));
        tap("Flon");
        assertTrue(host.texts().containsAll(Arrays.asList(texts)));
        assertEquals(2, ((ViewGroup) view(R.id.list_alerts)).getChildCount());

        host.back();
        host.back();
        host.back();
        tap("21");
        assertFalse(view(R.id.list_alerts).isShown() || view(R.id.view_alerts_header).isShown());
        tap("Cour");
        tap("Gare");
        assertFalse(view(R.id.list_alerts).isShown() || view(R.id.view_alerts_header).isShown());
    }

    @Test
    public void addToFavouritesFromTheTimetable() throws Exception {
        open("M2", "Croisettes", "Flon");
        Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
        MenuItem add = menu.findItem(R.id.action_favorites_add);
        assertTrue(add.isVisible() && add.isEnabled());
        menu.performIdentifierAction(R.id.action_favorites_add, 0);
        host.settle();
        // Adding asks about push notifications; accepting shows a toast and disables the action.
        assertTrue(shows("Recevoir les notifications push pour cette ligne?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("Horaire ajouté aux favoris", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isEnabled());

        ((NavigationView) view(R.id.nvView)).getMenu().performIdentifierAction(R.id.drawer_menu_item_favorites, 0);
        host.settle();
        assertTrue(shows("M2") && shows("Flon") && shows("Croisettes"));
        String log = new String(Files.readAllBytes(Paths.get("target/stub-push.log")), "UTF-8");
        assertTrue(log.contains("\"line\":[\"102\"],\"stop\":[\"8592004\"],\"dir\":[\"1021\"]"));
    }

    @Test
    public void aDepartureListsTheStopsFromThisStopOn() {
        open("M2", "Croisettes", "Flon");
        // Tapping the first departure lists its five stops from Flon to Croisettes, and none of
        // these rows responds to a click.
        cell(0).performClick();
        host.settle();
        ViewGroup stops = view(R.id.list_planner_stops);
        String[] names = { "Flon", "Riponne-M. Béjart", "CHUV", "Sallaz", "Croisettes" };
        assertEquals(names.length, stops.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) stops.getChildAt(i).findViewById(R.id.label_stop_name)).getText().toString());
            assertFalse(stops.getChildAt(i).hasOnClickListeners());
        }
    }

    @Test
    public void stopBoardByTimeOrByLineRefreshedAndOpeningALine() throws Exception {
        open();
        Bundle args = new Bundle();
        args.putString("stop_id", "8592004");
        args.putString("stop_name", "Flon");
        TimeTableNetworkFragment board = new TimeTableNetworkFragment();
        board.setArguments(args);
        ((TLLiveActivity) host.activity).launchFragment(board);
        host.settle();
        // The board opens in time order: only the by-time list is shown.
        ListView by_time = view(R.id.list_tt_stop_list_by_time), by_line = view(R.id.list_tt_stop_list_by_line);
        assertTrue(by_time.isShown() && !by_line.isShown());
        Set<String> lines = new HashSet<>();
        for (int i = 0; i < by_time.getCount(); i++) {
            TimeTableByTimeAdapter.DepartureTime d = (TimeTableByTimeAdapter.DepartureTime) by_time.getItemAtPosition(i);
            lines.add(d.line_name);
            // Each departure's ttg is no smaller than the previous one's, so the list is in
            // non-decreasing order.
            assertTrue(i == 0 || ((TimeTableByTimeAdapter.DepartureTime) by_time.getItemAtPosition(i - 1)).ttg <= d.ttg);
        }
        assertTrue(lines.containsAll(Arrays.asList("M1", "M2", "9")));

        view(R.id.button_sort_by_line).performClick();
        host.settle();
        assertTrue(by_line.isShown() && !by_time.isShown());
        // In line order, position 0 is a section header, and the departures follow it.
        assertTrue(((TimeTableByLineAdapter.Item) by_line.getItemAtPosition(0)).isSection());
        pull((SwipeRefreshLayout) view(R.id.swipe_refresh));
        assertFalse(((SwipeRefreshLayout) view(R.id.swipe_refresh)).isRefreshing());

        TimeTableByLineAdapter.DepartureTime d = (TimeTableByLineAdapter.DepartureTime) by_line.getItemAtPosition(1);
        // The view passed is the list's child 1, which matches position 1 while the list is
        // unscrolled; the click opens that line's departures from Flon.
        by_line.performItemClick(by_line.getChildAt(1), 1, 1);
        host.settle();
        assertEquals(d.line_name, ((TextView) view(R.id.label_line_name)).getText().toString());
        assertEquals("Flon", ((TextView) view(R.id.label_line_first_stop)).getText().toString());
        assertTrue(view(R.id.results_grid).isShown() && ((ViewGroup) view(R.id.results_grid)).getChildCount() > 1);
    }

    @Test
    public void anUnknownLineShowsTheAppsMessageAndClosesTheLoading() {
        open();
        Bundle args = new Bundle();
        args.putString("line_id", "999");
        args.putString("line_name", "99");
        DirectionsFragment directions = new DirectionsFragment();
        directions.setArguments(args);
        ((TLLiveActivity) host.activity).launchFragment(directions);
        host.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pas de connexion au réseau - "));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((ViewGroup) view(R.id.list_directions)).getChildCount());
    }

    private static String journey(long in_ms, String real_time, String dest, String extra) {
        // The departure time is now plus in_ms, formatted in local time; for example,
        // journey(330000, "1", "A", "") is due in 5.5 minutes.
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + in_ms));
        // extra is inserted right after realTime, so callers pass fields starting with a comma,
        // such as route_id and direct; the destination's id and name are both dest.
        return "{\"date_time\":\"" + at + "\",\"realTime\":\"" + real_time + "\"" + extra
                + ",\"line\":[{\"id\":\"102\",\"line_short_name\":\"M2\"}],\"stop\":[{\"id\":\"8592004\",\"name\":\"Flon\"}]"
                + ",\"destination\":[{\"id\":\"" + dest + "\",\"name\":\"" + dest + "\"}]}";
    }

    private AbstractPlannerFragment reply(int what, String body) {
        AbstractPlannerFragment f = (AbstractPlannerFragment) ((TLLiveActivity) host.activity).getSupportFragmentManager()
                .findFragmentById(R.id.navContent);
        // The what code selects the reply kind; these tests use 3 for journeys and 99 for alert
        // messages.
        f.handleMessage(Message.obtain(null, what, body));
        return f;
    }

    @Test
    public void departuresShowTheBusNowMinutesOrTimeAndOnlyRoutedOnesOpenTheirStops() {
        open("M2", "Croisettes", "Flon");
        String hhmm = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 1500000));
        // Four departures for one destination, in this order: due in 30 s real-time with a route
        // and direct, 5.5 min real-time, 25 min real-time, and 5 min scheduled (realTime "0").
        String rows = journey(30000, "1", "A", ",\"route_id\":\"1021\",\"direct\":\"1\"") + ","
                + journey(330000, "1", "A", "") + "," + journey(1500000, "1", "A", "") + ","
                + journey(300000, "0", "A", "");
        reply(3, "{\"journeys\":{\"journey\":[" + rows + "]}}");
        assertTrue(view(R.id.results_grid).isShown());
        // The cells keep the reply's order. The 30 s departure has no time label, shows direct and
        // details and is clickable; 5.5 min shows "5'"; 25 min shows its clock time; and the
        // scheduled one shows "~" plus its time, with no click and no details.
        assertEquals(null, cell(0).findViewById(R.id.label_time));
        assertTrue(cell(0).findViewById(R.id.direct).isShown() && cell(0).findViewById(R.id.info_detail).isShown());
        assertTrue(cell(0).hasOnClickListeners());
        assertEquals("5'", ((TextView) cell(1).findViewById(R.id.label_time)).getText().toString());
        assertEquals(hhmm, ((TextView) cell(2).findViewById(R.id.label_time)).getText().toString());
        assertEquals("~" + new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 300000)),
                ((TextView) cell(3).findViewById(R.id.label_time)).getText().toString());
        assertFalse(cell(3).hasOnClickListeners() || cell(3).findViewById(R.id.info_detail).isShown());
        // A departure without any realTime key shows a plain clock time, not the "~" used for
        // realTime "0".
        reply(3, "{\"journeys\":{\"journey\":[" + journey(1500000, "1", "A", "").replace(",\"realTime\":\"1\"", "") + ","
                + journey(330000, "1", "A", "") + "]}}");
        assertEquals(hhmm, ((TextView) cell(0).findViewById(R.id.label_time)).getText().toString());
        assertEquals("5'", ((TextView) cell(1).findViewById(R.id.label_time)).getText().toString());

        // A second destination (B) switches the form from grid to list; list children 1 to 3 show
        // the bus image, "5'" and the 25-minute clock time.
        reply(3, "{\"journeys\":{\"journey\":[" + journey(1500000, "1", "A", "").replace(",\"realTime\":\"1\"", "") + "," + journey(330000, "1", "B", "")
                + "," + journey(60000, "1", "A", "") + "]}}");
        ViewGroup list = view(R.id.results_list);
        assertTrue(list.isShown() && !view(R.id.results_grid).isShown());
        assertTrue(list.getChildAt(1).findViewById(R.id.image_bus).isShown());
        assertEquals("5'", ((TextView) list.getChildAt(2).findViewById(R.id.label_time)).getText().toString());
        assertEquals(hhmm, ((TextView) list.getChildAt(3).findViewById(R.id.label_time)).getText().toString());
    }

    @Test
    public void alertsDropRepeatedTextsAndHideWhenTheReplyHasNone() {
        open("9");
        ViewGroup alerts = view(R.id.list_alerts);
        String message = "{\"message_id\":\"1\",\"content\":\"Déviation\"}";
        // replace('1','2') changes only the id, since the content holds no '1', so two messages
        // share one text and just one row is shown.
        reply(99, "{\"messages\":{\"message\":[" + message + "," + message.replace('1', '2') + "]}}");
        assertEquals(1, alerts.getChildCount());
        assertTrue(shows("Déviation"));
        // An empty body leaves the previous alerts in place, while "{}" hides both the list and
        // its header.
        reply(99, "");
        assertTrue(alerts.isShown() && shows("Déviation"));
        reply(99, "{}");
        assertFalse(alerts.isShown() || view(R.id.view_alerts_header).isShown());
    }

    @Test
    public void aTimetableWithoutJourneysShowsTheNoTimetableAlert() {
        open("M2", "Croisettes", "Flon");
        // A journeys object with no journey shows the no-timetable message.
        reply(3, "{\"journeys\":{}}");
        assertTrue(shows("Aucun horaire n'est disponible pour cet arrêt."));
    }
}
