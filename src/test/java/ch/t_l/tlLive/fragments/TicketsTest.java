/*
 * Robolectric tests that drive the ticket screens through Host: the product list built from a stub
 * server's reply and kept in the activity's preferences, the details screen with its SMS purchase,
 * the composer's pickers, favorites, and a failed product request. Each test starts with open,
 * which stores post_splash_version in the default preferences before launching the named drawer
 * entry. After each tap or click, the helpers call host.settle so pending work ends before the
 * assertions read host.texts. withoutFile runs a test body against a separate stub server process
 * whose data lack one file, and restores the proxy port afterwards.
 */
package ch.t_l.tlLive.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import ch.t_l.tlLive.R;
import ch.t_l.tlLive.TLLiveActivity;
import host.Host;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    static Host open(String menu) {
        // commit writes synchronously, so the value is in place before Host.launch starts the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("post_splash_version", 1).commit();
        return Host.launch(menu);
    }

    static Fragment shown(Host host) {
        return ((TLLiveActivity) host.activity).getSupportFragmentManager().findFragmentById(R.id.navContent);
    }

    static void tapRow(Host host, ListView list, int position) {
        // The row view comes from the adapter rather than from the list's children, so a row still
        // works when it is not laid out; the position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle();
    }

    static void click(Host host, int id) {
        host.activity.findViewById(id).performClick();
        host.settle();
    }

    /** Drags a picker by one row, as a finger does. */
    static void drag(Host host, int id, int rows) {
        // Each step scrolls by a third of the picker's height; a positive rows value gives a
        // negative dy and a negative one a positive dy, so drag(host, id, -2) scrolls twice by
        // +height/3.
        NumberPicker picker = host.activity.findViewById(id);
        for (int i = 0; i < Math.abs(rows); i++)
            picker.scrollBy(0, (rows > 0 ? -1 : 1) * picker.getHeight() / 3);
    }

    /** Runs the app with its proxy at a second stub server whose data lack one file. */
    static void withoutFile(String name, Runnable run) throws Exception {
        // The copy lives under target/ and holds every file of stubs/server/data except the one
        // named.
        Path dir = Files.createTempDirectory(Paths.get("target"), "stub");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/server/data"))) {
            for (Path f : files)
                if (!f.getFileName().toString().equals(name))
                    Files.copy(f, dir.resolve(f.getFileName()));
        }
        int port;
        // Port 0 lets the system choose a free port; the socket is closed before the server starts
        // so the child process can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The child runs StubServer.java in source-file mode with the current JVM's java binary,
        // taking the port and data folder as arguments and writing its push log and console output
        // into the same folder.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dstub.pushlog=" + dir + "/push.log", "stubs/server/StubServer.java", "" + port, dir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        // The previous proxy port is saved here so the finally block can put it back.
        String proxy = System.getProperty("http.proxyPort");
        try {
            // The loop polls up to 600 times at 100 ms, about 60 seconds, until a connection is
            // accepted; if none is, the body still runs.
            for (int i = 0; i < 600; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            System.setProperty("http.proxyPort", "" + port);
            run.run();
        } finally {
            System.setProperty("http.proxyPort", proxy);
            server.destroy();
        }
    }

    @Test
    public void listShowsPublishedProductsAndKeepsThem() {
        Host host = open("drawer_menu_item_tickets");
        // Each product gives three texts (keyword, zones, description with price), followed by the
        // composer entry at the end.
        assertEquals(Arrays.asList("GL15", "Zones 11,12,15", "Billet 1 heure, Tarif entier, CHF 4.70",
                "1215", "Zones 12,15", "Billet 1 heure, Tarif entier, CHF 3.70",
                "PYJAMA", "Billet Pyjama", "Billet de nuit, CHF 5.00", "Composer un billet"), host.texts());
        SharedPreferences prefs = host.activity.getPreferences(Context.MODE_PRIVATE);
        // The kept reply carries the quoted keyword "JGL15R", while the row shows "GL15".
        assertTrue(prefs.getString("ticket_last_data", "").contains("\"JGL15R\""));
        assertFalse(prefs.getString("ticket_last_date_full", "").isEmpty());
    }

    @Test
    public void sameDateListsTheKeptTextAnotherDateFetchesAgain() {
        Host host = open("drawer_menu_item_tickets");
        SharedPreferences prefs = host.activity.getPreferences(Context.MODE_PRIVATE);
        // The injected product has cost "450", so a list built from this kept text shows "CHF
        // 4.50" instead of the server's CHF 5.00.
        prefs.edit().putString("ticket_last_data", "{\"command\":{\"product\":[{\"keyword\":\"PYJAMA\",\"article\":"
                + "\"Billet Pyjama\",\"cost\":\"450\",\"priceType\":\"NORMAL\",\"validityType\":\"NIGHT\",\"zones\":\"all\"}]}}").commit();
        ((TLLiveActivity) host.activity).selectDrawerItem(R.id.drawer_menu_item_tickets);
        host.settle();
        assertEquals(Arrays.asList("PYJAMA", "Billet Pyjama", "Billet de nuit, CHF 4.50", "Composer un billet"), host.texts());

        // An older kept date makes the screen fetch again: the list then has the server's three
        // products and the kept text is replaced.
        prefs.edit().putString("ticket_last_date_full", "Mon, 01 Jan 2024 00:00:00 GMT").commit();
        ((TLLiveActivity) host.activity).selectDrawerItem(R.id.drawer_menu_item_tickets);
        host.settle();
        assertEquals(3, ((ListView) host.activity.findViewById(R.id.list_tickets)).getAdapter().getCount());
        assertTrue(prefs.getString("ticket_last_data", "").contains("\"GL15\""));
    }

    @Test
    public void detailsShowTheTicketAndBuyOpensTheSmsApp() {
        Host host = open("drawer_menu_item_tickets");
        tapRow(host, host.activity.findViewById(R.id.list_tickets), 0);
        assertTrue(shown(host) instanceof TicketDetailsFragment);
        assertEquals(Arrays.asList("Achat d'un billet", "Billet 1 heure zones 11, 12 et 15", "Valable 1 heure dès l'achat",
                "Zones 11,12,15", "Tarif entier", "CHF 4.70", "Acheter\nCHF 4.70"), host.texts());

        // The first purchase opens an ACTION_VIEW intent on sms:456 whose sms_body is the keyword
        // GL15.
        host.activity.findViewById(R.id.button_ticket_confirm).performClick();
        Intent sms = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:456", sms.getDataString());
        assertEquals("GL15", sms.getStringExtra("sms_body"));
        // With checkActivities(true), Robolectric starts only activities that resolve, so the
        // second click finds no SMS app and the screen shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.activity.findViewById(R.id.button_ticket_confirm).performClick();
        assertEquals("Aucune application SMS n'est disponible", ShadowToast.getTextOfLatestToast());

        host.back();
        // After going back, row 2 is the PYJAMA product, whose details have no zone or fare lines.
        tapRow(host, host.activity.findViewById(R.id.list_tickets), 2);
        assertEquals(Arrays.asList("Achat d'un billet Pyjama", "Billet Pyjama", "Valable la nuit, sur les lignes Pyjama",
                "CHF 5.00", "Le billet Pyjama se présente au contrôle avec un titre de transport valable.",
                "Acheter\nCHF 5.00"), host.texts());
    }

    @Test
    public void createPicksAKeywordAndOpensItsDetails() {
        Host host = open("drawer_menu_item_tickets");
        // The composer opens on the GL15 choice, with its zones, price and priced buy button.
        click(host, R.id.ticket_custom);
        assertTrue(shown(host) instanceof TicketCreateFragment);
        List<String> gl15 = host.texts();
        assertTrue(gl15.containsAll(Arrays.asList("Zones 11,12,15", "CHF 4.70", "Acheter\nCHF 4.70")));

        // Moving validity and combination by one leaves an incomplete choice: a prompt appears,
        // the buy button shows no price, and confirming stays on the composer.
        drag(host, R.id.validityPicker, 1);
        drag(host, R.id.comboPicker, 1);
        assertTrue(host.texts().containsAll(Arrays.asList("Choisissez la validité, les zones et le tarif.", "Acheter")));
        click(host, R.id.button_ticket_confirm);
        assertTrue(shown(host) instanceof TicketCreateFragment);

        // Moving the zone as well completes a choice (zones 12,16, CHF 10.80), and confirming
        // opens the details for keyword J1216.
        drag(host, R.id.zonePicker, 1);
        assertTrue(host.texts().containsAll(Arrays.asList("Valable jusqu'à la fin du service", "Zones 12,16",
                "Tarif entier", "CHF 10.80", "Le billet vous est envoyé par SMS.", "Acheter\nCHF 10.80")));
        click(host, R.id.button_ticket_confirm);
        assertTrue(shown(host) instanceof TicketDetailsFragment);
        assertEquals("J1216", shown(host).getArguments().getString("keyword"));
        assertTrue(host.texts().containsAll(Arrays.asList("Achat d'une carte journalière", "Carte journalière zones 12 et 16")));
    }

    @Test
    public void aTicketAddedToFavoritesShowsOnTheFavoritesScreen() {
        Host host = open("drawer_menu_item_tickets");
        tapRow(host, host.activity.findViewById(R.id.list_tickets), 0);
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns true when the toolbar menu handles the item; afterwards
        // the add action is disabled, so a ticket cannot be added twice from this screen.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_favorites_add, 0));
        host.settle();
        assertEquals("Billet ajouté aux favoris.", ShadowToast.getTextOfLatestToast());
        assertFalse(toolbar.getMenu().findItem(R.id.action_favorites_add).isEnabled());

        NavigationView nav = host.activity.findViewById(R.id.nvView);
        nav.getMenu().performIdentifierAction(R.id.drawer_menu_item_favorites, 0);
        host.settle();
        assertTrue(shown(host) instanceof FavoritesFragment);
        ViewGroup tickets = host.activity.findViewById(R.id.favorite_tickets);
        assertEquals(View.VISIBLE, tickets.getVisibility());
        // The favorites screen holds exactly one ticket row, showing the same three texts as the
        // list.
        assertEquals(1, tickets.getChildCount());
        assertTrue(host.texts().containsAll(Arrays.asList("GL15", "Zones 11,12,15", "Billet 1 heure, Tarif entier, CHF 4.70")));
    }

    @Test
    public void productsUnreachableShowTheAlert() throws Exception {
        // Without products.full.json, the product request fails: a toast appears, the loading
        // dialog is closed, and only the composer entry is listed.
        withoutFile("products.full.json", () -> {
            Host host = open("drawer_menu_item_tickets");
            assertEquals("Pas de connexion au réseau", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(Arrays.asList("Composer un billet"), host.texts());
        });
    }
}
