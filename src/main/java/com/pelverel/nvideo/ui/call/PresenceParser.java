/*
 * Pulls the presentity, its first status and its first note out of a presence XML body into a map
 * keyed "entity", "basic" and "note". Each key is present only when its element was found, so a
 * caller treats an absent key as a missing element.
 */
package com.pelverel.nvideo.ui.call;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a SIP presence document (PIDF, the body of a presence NOTIFY): "entity" is the presentity
 * URI, "basic" its first open/closed status and "note" its first note, for example "Ready" or "Not
 * online". A document about another entity than the one asked for gives an empty map.
 */
final class PresenceParser {

    private PresenceParser() {
    }

    static Map<String, Object> parse(String entityUri, byte[] content) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (content == null) {
            return result;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName gives the local name, so "basic" and "note" match
            // whatever prefix the document gives them.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser find the encoding from the document itself.
            parser.setInput(new ByteArrayInputStream(content), null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("presence".equals(name)) {
                    String entity = parser.getAttributeValue(null, "entity");
                    // A null entityUri, or a presence element with no entity attribute, skips the
                    // check; a mismatch throws away anything already read and returns a new empty
                    // map.
                    if (entity != null && entityUri != null && !sameUri(entity, entityUri)) {
                        return new HashMap<String, Object>();
                    }
                    result.put("entity", entity);
                } else if (("basic".equals(name) || "note".equals(name)) && !result.containsKey(name)) {
                    result.put(name, parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            // a broken document tells nothing
        }
        // Also reached after a parse failure, holding the entries read up to that point.
        return result;
    }

    // "sip:86_123@host" and "sip:86_123@host;transport=udp" name the same entity.
    private static boolean sameUri(String a, String b) {
        return strip(a).equalsIgnoreCase(strip(b));
    }

    private static String strip(String uri) {
        int end = uri.indexOf(';');
        // Without a ';' the whole URI is kept, trimmed.
        return end < 0 ? uri.trim() : uri.substring(0, end).trim();
    }
}
