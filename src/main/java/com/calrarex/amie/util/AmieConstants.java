/*
 * Holds app-wide constants: string keys, AWS settings with a fixed region, retry numbers, two
 * parallel tag tables that deCompressSitemap uses to expand compressed sitemap XML, and the server
 * status codes.
 */
package com.calrarex.amie.util;

import com.amazonaws.regions.Regions;

public interface AmieConstants {

    public static final String CONNECTION_MODE = "ConnectionMode";
    public static final String PREF_SMART_ALERT_OPTION = "smartAlertOption";
    public static final String PREF_STORED_CONTACTS = "PrefStoredContacts";
    public static final String PREF_STORED_GROUP_ID = "PrefStoredGroupId" ;
    public static final String MAIN_ACTIVITY_INTENT_TYPE = "startingMainActivityFromLoginActivity";
    public static final String MAIN_ACTIVITY_INTENT = "mainActivityIntent";
    public static final String PREFERENCE_LAST_INTERACTION = "default_openhab_last_interaction";
    public static final String CAMERA_START = "camStarted";
    public static final String AWS_CUSTOMER_SPECIFIC_ENDPOINT = "YOUR_IOT_ENDPOINT.iot.us-east-1.amazonaws.com";
    public static final Regions AWS_AMIE_REGION = Regions.US_EAST_1;
    public static final String updateTimeStamp = "";
    public static final String AWS_COGNITO_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    public static final String AWS_DEVELOPER_PROVIDER = "YOUR_DEVELOPER_PROVIDER_NAME";
    public static final String AMIE_HUB_IMAGE_HOST = "https://api.hub-service.example/app/";
    public static final int DELAY_ON_RETRY = 2000;
    public static final int NUMBER_OF_RETRY = 3;
    public static final String pathSection = "hubData";
    /**
     * Each entry is paired by index with actualSitemapTags, so both arrays must keep the same
     * length and order. Both hold 38 tags, and index 14, "<wg>", maps to "<widget>".
     */
    public static final String[] compressedSitemapTags = new String[]{
            "<sm>","</sm>","<nm>","</nm>","<lb>","</lb>","<ln>","</ln>","<hp>","</hp>","<tl>","</tl>",
            "<lf>","</lf>","<wg>","</wg>","<wgId>","</wgId>","<tp>","</tp>","<ic>","</ic>","<it>",
            "</it>","<st>","</st>","<mnV>","</mnV>","<mxV>","</mxV>","<sp>","</sp>","<lp>","</lp>",
            "<swS>","</swS>","<snF>","</snF>"
    };
    /**
     * These are inserted through Matcher.appendReplacement, where '$' and '\' would be special
     * characters; none of these tags contains either.
     */
    public static final String[] actualSitemapTags = new String[]{
            "<sitemap>","</sitemap>","<name>","</name>","<label>","</label>","<link>","</link>",
            "<homepage>","</homepage>","<title>","</title>","<leaf>","</leaf>","<widget>","</widget>",
            "<widgetId>","</widgetId>","<type>","</type>","<icon>","</icon>","<item>","</item>",
            "<state>","</state>","<minValue>","</minValue>","<maxValue>","</maxValue>","<step>","</step>",
            "<linkedPage>","</linkedPage>","<switchSupport>","</switchSupport>",
            "<sendFrequency>","</sendFrequency>",
    };

    /**
     * Enum to store server codes related to hub and app
     */
    public static enum ServerCodes{
        /**
         * The constants are not listed in numeric order, so ordinal() does not follow the codes.
         */
        NoToken(405), InvalidToken(406), HubUnlinked(407), ServiceExpired(403);
        private int serverCode;
        private ServerCodes(int serverCode){
            this.serverCode = serverCode;
        }
        /**
         * Returns the number given in the constant's declaration, e.g. ServiceExpired.value() is
         * 403.
         */
        public int value(){
            return this.serverCode;
        }
    }

}
