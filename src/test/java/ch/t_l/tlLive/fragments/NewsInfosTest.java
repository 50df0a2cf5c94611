/*
 * Robolectric tests of the news and infos screens, run at a screen height of 1000dp. Each test
 * opens a screen through the TicketsTest helpers, compares every visible text in order, taps a row
 * and checks the detail page through assertPage. The last test removes one feed file with
 * withoutFile and checks that the other sections still load.
 */
package ch.t_l.tlLive.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import ch.t_l.tlLive.R;
import host.Host;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class NewsInfosTest {
    /**
     * Checks three things: the shown fragment is an InfoDetailsFragment, its title argument
     * matches, and the web view's last loadDataWithBaseURL call used the expected base URL with
     * HTML containing page.
     */
    static void assertPage(Host host, String title, String page) {
        assertTrue(TicketsTest.shown(host) instanceof InfoDetailsFragment);
        assertEquals(title, TicketsTest.shown(host).getArguments().getString("title"));
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) host.activity.findViewById(R.id.browser_info_detail))
                .getLastLoadDataWithBaseURL();
        assertEquals("http://m.transit.example", load.baseUrl);
        assertTrue(load.data.contains(page));
    }

    @Test
    public void newsListsEachSectionWithItsFeedAndOpensAnItem() {
        Host host = TicketsTest.open("drawer_menu_item_news");
        assertEquals(Arrays.asList("Réseau",
                "07.12.2026", "Arrêt Georgette déplacé", "Ligne 9 : l'arrêt Georgette est déplacé de 50 m en direction de Rumine.",
                "01.12.2026", "Ascenseur de Riponne-M. Béjart", "L'ascenseur de l'arrêt Riponne-M. Béjart du M2 est hors service.",
                "23.11.2026", "Horaires de fin d'année", "Les 24 et 31 décembre, dernier départ vers 1h.",
                "Offres", "27.11.2026", "M2 jusqu'à 0h40", "Le M2 circule jusqu'à 0h40 tous les jours."), host.texts());

        // Row 0 is the "Réseau" section header, so row 1 is its first item, whose page title and
        // heading are checked.
        TicketsTest.tapRow(host, (ListView) TicketsTest.shown(host).getView(), 1);
        assertPage(host, "Arrêt Georgette déplacé", "<h1>Arrêt Georgette déplacé</h1>");
    }

    @Test
    public void infosListAllItemsAndTheVersionAndOpenAnItem() {
        Host host = TicketsTest.open("drawer_menu_item_infos");
        assertEquals(Arrays.asList("Billets",
                "Billet 1 heure", "Valable 60 minutes dans les zones choisies.",
                "Carte journalière", "Valable jusqu'à la fin du service.",
                "Abonnement annuel", "Douze mois sur tout le réseau.",
                "Billet Pyjama", "Les nuits du vendredi et du samedi.",
                "Réseau", "Lignes et horaires", "Deux métros et deux lignes de bus.",
                "Version 6.5.2 (65002)"), host.texts());

        // Rows run: header 0, four tickets 1 to 4, header 5, item 6, version 7. Tapping the
        // version row leaves InfosFragment shown; row 6 opens the lines page.
        TicketsTest.tapRow(host, (ListView) TicketsTest.shown(host).getView(), 7);
        assertTrue(TicketsTest.shown(host) instanceof InfosFragment);
        TicketsTest.tapRow(host, (ListView) TicketsTest.shown(host).getView(), 6);
        assertPage(host, "Lignes et horaires", "<h1>Lignes et horaires</h1>");
        // Both checks read the same last load, so the page holds its heading and its body text
        // together.
        assertPage(host, "Lignes et horaires", "97 % des courses");
    }

    @Test
    public void aMissingSectionFeedShowsTheMessageAndClosesTheLoading() throws Exception {
        // Without the offers feed, the no-connection toast shows and the loading dialog closes,
        // while the network section's items are still listed.
        TicketsTest.withoutFile("actus-offres.xml", () -> {
            Host host = TicketsTest.open("drawer_menu_item_news");
            assertEquals("Pas de connexion au réseau", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(host.texts().contains("Arrêt Georgette déplacé"));
        });
        // Without the tickets feed, the "Billets" header stays with no items under it, and the
        // other section and the version row remain.
        TicketsTest.withoutFile("infos-billets.xml", () -> {
            Host host = TicketsTest.open("drawer_menu_item_infos");
            assertEquals(Arrays.asList("Billets", "Réseau", "Lignes et horaires", "Deux métros et deux lignes de bus.",
                    "Version 6.5.2 (65002)"), host.texts());
        });
    }
}
