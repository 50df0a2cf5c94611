/*
 * Tests RSSParser.parse on DOM trees built from item snippets wrapped in rss and channel. The
 * first test pins the field mapping: the title and its hash, the description with escaped CDATA
 * markers removed, and linkAndroid preferred over link in either order, with link used when
 * linkAndroid is absent. The second pins that an item with no link ends parsing and keeps only the
 * items before it.
 */
package ch.t_l.tlLive;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class RSSParserTest {
    private static Document dom(String items) throws Exception {
        // Encoded as UTF-8 to match the declaration, so accented text such as "déviée" reaches the
        // parser unchanged.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><rss><channel>" + items + "</channel></rss>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parsesItemsWithLinkAndroidWinningAndCdataStripped() throws Exception {
        // The first description holds the CDATA markers as escaped text, not a real CDATA section,
        // so the parser must strip them from the text itself.
        RSSParser.RSSItems items = RSSParser.parse(dom(
                "<item><title>Travaux</title><description>&lt;![CDATA[Ligne 8 déviée]]&gt;</description>"
                + "<link>http://web/a</link><linkAndroid>http://app/a</linkAndroid></item>"
                + "<item><title>Horaires</title><description>Nouveaux horaires</description>"
                + "<linkAndroid>http://app/b</linkAndroid><link>http://web/b</link></item>"
                + "<item><title>Tarifs</title><description>Prix</description><link>http://web/c</link></item>"));

        assertEquals(3, items.size());
        assertEquals("Travaux", items.get(0).title);
        // title_hash is String.hashCode of the title.
        assertEquals("Travaux".hashCode(), items.get(0).title_hash);
        assertEquals("Ligne 8 déviée", items.get(0).description);
        assertEquals("http://app/a", items.get(0).link);
        // The second item puts linkAndroid before link, showing the choice does not depend on
        // order.
        assertEquals("http://app/b", items.get(1).link);
        assertEquals("Nouveaux horaires", items.get(1).description);
        assertEquals("http://web/c", items.get(2).link);
    }

    @Test
    public void itemWithoutLinkEndsTheListWithTheItemsBefore() throws Exception {
        RSSParser.RSSItems items = RSSParser.parse(dom(
                "<item><title>A</title><description>a</description><link>http://a</link></item>"
                + "<item><title>B</title><description>b</description></item>"
                + "<item><title>C</title><description>c</description><link>http://c</link></item>"));

        // Item C has a link but is still dropped: parsing stops at B instead of skipping it.
        assertEquals(1, items.size());
        assertEquals("A", items.get(0).title);
    }
}
