/*
 * Static helpers: choosing an activity transition from a preference, rewriting IPv4 hub addresses,
 * loading fonts from assets, an SDK check, and handling the sitemap kept in default shared
 * preferences. That preference holds JSON whose message.sitemap field is an XML string.
 * getSiteMapFromPreference parses it into OpenHABSitemap objects. updateSiteMapInPreference parses
 * it to a DOM, walks it depth-first through iterateNodes and iterateItemNodeAndUpdateItem to
 * change one item's state, serializes it with getStringFromDocument and writes the JSON back.
 * deCompressSitemap expands short tags using the tag tables in AmieConstants.
 */
package com.calrarex.amie.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.api.client.util.Joiner;
import com.calrarex.amie.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.openhab.habdroid.model.OpenHABSitemap;
import org.openhab.habdroid.util.Util;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AmieUtil {

    /**
     * The default_openhab_animation preference gives three outcomes. The default "android" leaves
     * the system transition alone, and "ios" picks slide animations whose direction follows
     * isNext. Any other value passes 0, 0, which turns the transition off.
     */
    public static void overridePendingTransition(Activity activity, boolean isNext) {
        String animationType = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("default_openhab_animation", "android");

        if (!animationType.equals("android")) {
            if (PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("default_openhab_animation", "android")
                    .equals("ios")) {

                if (isNext) {
                    activity.overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_out_right);
                } else {
                    activity.overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                }
            } else {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    // Replaces the last octet of an IPv4 address with the hub's fixed host id
    public static String changeHostId(String hostname) {
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher matcher = pattern.matcher(hostname);
        if (matcher.find()) {
            return String.format("%s.%s.%s.%s", matcher.group(1), matcher.group(2),
                    matcher.group(3), "220");
        }
        return hostname;
    }

    public static String addSchema(String hostname) {
        // Always prefixes http without checking, so a string that already has a scheme would get a
        // second one.
        return String.format("%s://%s", "http", hostname);
    }

    public static String exatractIpAddress(String url) {
        Pattern pattern = Pattern.compile("https?://(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+):\\d+");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find())
            return String.format("%s.%s.%s.%s", matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
        else
            return url;

    }

    public static List<OpenHABSitemap> getSiteMapFromPreference(Context context, SharedPreferences settings) {
        String sitemapString = settings.getString(context.getString(R.string.pref_sitemap), null);
        // No sitemap stored yet: nothing to list.
        if (sitemapString == null) return new ArrayList<>();
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        // JSON, parser and XML failures are logged and give the same empty list as a missing
        // preference, so callers cannot tell the cases apart.
        try {
            JSONObject jsonObject = new JSONObject(sitemapString);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(jsonObject.getJSONObject("message").getString("sitemap")));
            Document doc = docBuilder.parse(inputSource);
            return Util.parseSitemapList(doc);
        } catch (ParserConfigurationException | SAXException | IOException | JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static String getSiteMapStringFromPreference(Context context) {
        String sitemapString = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_sitemap), null);
        // Unlike getSiteMapFromPreference, this returns the raw XML text, and any exception while
        // reading it gives null.
        try {
            JSONObject jsonObject = new JSONObject(sitemapString);
            return jsonObject.getJSONObject("message").getString("sitemap");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rewrites the stored sitemap with the first matching item's state set to status. It always
     * returns null, and with no stored sitemap or on a parse failure the preference is left as it
     * was.
     */
    public static String updateSiteMapInPreference(Context context, String item, String status) {
        String sitemapString = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_sitemap), null);
        if (sitemapString == null) return null;
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            JSONObject jsonObject = new JSONObject(sitemapString);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(jsonObject.getJSONObject("message").getString("sitemap")));
            Document doc = docBuilder.parse(inputSource);
            // The DOM is changed in place; when no item matches, the unchanged document is still
            // serialized and written back.
            iterateDocumentAndUpdateItem(doc, item, status);
            String sitemap = getStringFromDocument(doc);
            jsonObject.getJSONObject("message").put("sitemap", sitemap);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.pref_sitemap), jsonObject.toString()).apply();
        } catch (JSONException | SAXException | ParserConfigurationException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getStringFromDocument(Document doc) {
        try {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            // A transformer with no stylesheet copies the DOM unchanged to the writer as XML text;
            // a transform failure is logged and yields null.
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();
        } catch (TransformerException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static Typeface getHeroFont(Context context) {

        return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "Hero.otf");
    }

    public static Typeface getHeroLightFont(Context context) {

        return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "HeroLight.otf");
    }

    private static void iterateDocumentAndUpdateItem(Document doc, String item, String state) {
        // The search starts at the document's first child, which is the top element when nothing
        // precedes it in the XML.
        Node root = doc.getFirstChild();
        iterateNodes(root, item, state);
    }

    // Depth-first search for the first matching item node; stops once it has been updated
    private static boolean iterateNodes(Node root, String item, String state) {
        // An item node is never descended into. It is either the match or a dead end, and its
        // result decides whether the sibling loop stops.
        if (root.getNodeName().equals("item")) {
            return iterateItemNodeAndUpdateItem(root, item, state);
        } else {
            if (root.hasChildNodes()) {
                Node sibling = root.getFirstChild();
                boolean found = iterateNodes(sibling, item, state);
                // Siblings are tried left to right until one subtree reports a change. That true
                // result also stops every ancestor's loop, so at most one item is updated.
                while (!found) {
                    sibling = sibling.getNextSibling();
                    if (sibling != null)
                        found = iterateNodes(sibling, item, state);
                    else
                        break;
                }
                return found;
            } else return false;
        }
    }

    private static boolean iterateItemNodeAndUpdateItem(Node root, String item, String state) {
        NodeList children = root.getChildNodes();
        int length = children.getLength();
        boolean found = false;
        Node stateNode = null;
        // Only direct children are checked, in any order; if an item has more than one state
        // child, the last one is updated.
        for (int i = 0; i < length; i++) {
            Node child = children.item(i);
            if (child.getNodeName().equals("name") && child.getTextContent().equals(item))
                found = true;
            else if (child.getNodeName().equals("state")) {
                stateNode = child;
            }
        }
        // A matching item with no state child counts as not found, so the search goes on to later
        // items.
        if (found && stateNode != null) {
            stateNode.setTextContent(state);
            return true;
        } else
            return false;
    }

    public static String deCompressSitemap(String sitemap) {
        Map<String, String> replacements = new HashMap<>();
        int i = 0;
        for (String compressedTag : AmieConstants.compressedSitemapTags) {
            replacements.put(compressedTag, AmieConstants.actualSitemapTags[i]);
            i++;
        }
        // HashMap order is arbitrary, but each alternative ends in '>' and none is a prefix of
        // another, so the match is the same in any order. Text with none of the tags comes back
        // unchanged.
        String patternString = "(" + Joiner.on('|').join(replacements.keySet()) + ")";

        StringBuffer sb = new StringBuffer();

        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(sitemap);
        while (matcher.find()) {
            // appendReplacement copies the text before each match and then the full tag;
            // appendTail adds whatever follows the last match.
            matcher.appendReplacement(sb, replacements.get(matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static Boolean isAboveLollipop() {
        // LOLLIPOP_MR1 is API 22 and the test is strict, so this is true only on API 23 and later.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
