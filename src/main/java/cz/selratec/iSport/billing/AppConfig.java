/*
 * Holds app branding settings in static fields shared by the whole process. The constructor
 * records whether the device counts as a tablet. fetchConfig downloads an XML file into app
 * storage and copies attributes from its first Settings and Android elements into the fields. The
 * static getters then read those fields, choosing tablet or phone variants of the banner and ad
 * URLs, and return null until a fetch has parsed.
 */
package cz.selratec.iSport.billing;

import android.content.Context;
import android.text.TextUtils;

import cd.Api;

import cz.dornetix.ads.HttpClient;
import cz.selratec.iSport.R;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppConfig {

    private static String versionName;
    private static String splashLogo;
    private static String bannerUrl;
    private static String banner780Url;
    private static String adUrl;
    private static String adUrlTablet;
    private static String tabName;
    private static String tabUrl;
    
    /**
     * Set only by the constructor; while no instance exists it stays false, so getBannerUrl and
     * getAdUrl return the phone variants.
     */
    private static boolean isTablet = false;

    public AppConfig(Context ctx) {
        // A positive value of this dimension resource marks the device as a tablet; zero or a
        // negative value leaves it a phone.
        isTablet = ctx.getResources().getDimension(R.dimen.is_10_tablet) > 0;
    }

    public void fetchConfig(Context ctx) {
        File f = new File(ctx.getFilesDir().getAbsolutePath() + File.separator + "cfg");
        HttpClient.downloadFile(Api.getServerUrl() + "/static/data/sport/app-branding/app_cfg.xml", f, ctx);
        try {
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Makes the parser reject any document containing a DOCTYPE declaration; parsers
                // without this feature keep their defaults.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(f);

            // If there is no Settings element, item(0) yields null and the next line throws; the
            // catch swallows it and every field keeps its previous value. A missing attribute
            // yields an empty string, not null.
            NodeList ln = doc.getElementsByTagName("Settings");
            Element settings = (Element) ln.item(0);
            adUrl = settings.getAttribute("ad_url");
            adUrlTablet = settings.getAttribute("ad_url_tablet");
            tabName = settings.getAttribute("tab_name");
            tabUrl = settings.getAttribute("tab_url");

            // A missing Android element leaves the four Settings fields already updated while the
            // branding fields below keep their old values.
            NodeList ln2 = doc.getElementsByTagName("Android");
            Element android = (Element) ln2.item(0);
            versionName = android.getAttribute("version_name");
            splashLogo = android.getAttribute("splash_logo");
            bannerUrl = android.getAttribute("banner");
            banner780Url = android.getAttribute("banner780");

        } catch (Exception ignored) {
        }
    }

    public static boolean hasVersionName() {
        return !TextUtils.isEmpty(versionName);
    }

    public static boolean isSponsorVersion() {
        return versionName != null && versionName.equals("tipsport");
    }

    public static String getSplashLogo() {
        return splashLogo;
    }
    
    public static String getBannerUrl() {
        return isTablet ? banner780Url : bannerUrl;
    }
    
    public static String getAdUrl() {
        return isTablet ? adUrlTablet : adUrl;
    }
    
    public static String getTabUrl() {
        return tabUrl;
    }
    
    public static String getTabName() {
        return tabName;
    }

}
