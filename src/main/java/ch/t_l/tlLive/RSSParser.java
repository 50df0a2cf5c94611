/*
 * Turns an RSS DOM document into a list of items, reading the title, description, link, enclosure
 * url and publication date of each item element in document order. An item without a title,
 * description or link throws, and the exception is caught outside the loop. The items collected
 * before that point are returned, so the result can be partial or empty instead of an error. An
 * unparseable date ends the parse the same way.
 */
package ch.t_l.tlLive;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RSSParser {
    public static RSSItems parse(Document dom) {        
        RSSItems ret = new RSSItems();
        
        try {
            // get a list of item elements
            NodeList itemNodes = dom.getElementsByTagName("item");
            for(int i = 0; i < itemNodes.getLength(); i++) {
                Node node = itemNodes.item(i);
                // Only direct children of the item are walked; text nodes and unknown elements
                // fall through every name check.
                Node child = node.getFirstChild();
             
                RSSItem item = new RSSItem();

                // parse out interesting childs
                while(child != null) {
                    String nodeName = child.getNodeName();
                    if(nodeName.equals("title")){
                        item.title = child.getTextContent();
                        // title_hash is String.hashCode of the title, so equal titles give equal
                        // hashes.
                        item.title_hash = item.title.hashCode();
                    }
                    else if(nodeName.equals("description")){
                        String desc = child.getTextContent();
                        // Strips a literal CDATA wrapper left in the text. The prefix is 9
                        // characters and the suffix 3, so "<![CDATA[Hi]]>" becomes "Hi".
                        if (desc.startsWith("<![CDATA[") && desc.endsWith("]]>")) {
                            item.description = desc.substring(9, desc.length() - 3);
                        } else {
                            item.description = desc;
                        }
                    }
                    else if(nodeName.equals("linkAndroid")) {
                        // linkAndroid always overwrites the link, while link is taken only when
                        // none is set yet, so a non-empty linkAndroid wins in either order.
                        item.link = child.getTextContent();
                    }
                    else if(nodeName.equals("link") && (item.link == null || item.link.equals(""))) {
                        item.link = child.getTextContent();
                    }
                    else if(nodeName.equals("enclosure") && (item.enclosure_url == null || item.enclosure_url.equals(""))) {
                        // Only the first enclosure's url attribute is kept.
                        item.enclosure_url = child.getAttributes().getNamedItem("url").getTextContent();
                    }
                    else if(nodeName.equals("pubDate")){
                        // Date(String) parses the text; unparseable input throws
                        // IllegalArgumentException, which ends the whole parse.
                        item.date = new Date(child.getTextContent());
                    }
                    child = child.getNextSibling();
                }

                // check completeness / errors
                if ( item.title == null ) {
                    throw new DOMException(DOMException.NOT_FOUND_ERR, "title missing for an RSS item");
                }
                if ( item.description == null ) {
                    throw new DOMException(DOMException.NOT_FOUND_ERR, "description missing for an RSS item");
                }
                if ( item.link == null ) {
                    throw new DOMException(DOMException.NOT_FOUND_ERR, "link missing for an RSS item");
                }

                // save item
                ret.add(item);
            }
        } catch (DOMException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        // return
        return ret;
    }

    /**
     * Named list type for parse results.
     */
    public static class RSSItems extends ArrayList<RSSItem> {
        private static final long serialVersionUID = 5766409050752493885L;
    }
    
    /**
     * Plain holder; fields absent from the feed stay null, and title_hash stays 0 until a title is
     * read.
     */
    public static class RSSItem {
        public String title;
        public int title_hash;
        public String description;
        public String link;
        public String enclosure_url;
        public Date date;
    }
}
