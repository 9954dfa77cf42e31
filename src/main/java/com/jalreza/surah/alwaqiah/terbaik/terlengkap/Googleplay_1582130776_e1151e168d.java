/*
 * Opens the store link in the string resource Googleplay_1582130776_e1151e168d_sublink, chosen by
 * which app market IntentHelper detects. Each branch passes an app-store URI and a web URI to
 * IntentHelper.openUri.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1582130776_e1151e168d {
    public void runIntent(final Context context) {
        final String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1582130776_e1151e168d_sublink);
        if (IntentHelper.isAmazonMarket()) {
            final String id = IntentHelper.extractAppId(link);
            // With no app ID extracted, a toast is shown and nothing is opened.
            if (id.length() > 0) {

                final String uri = "amzn://apps/" + id;
                final String webUri = "http://www.amazon.com/gp/mas/dl/" + id;
                IntentHelper.openUri(context, uri, webUri);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (IntentHelper.isAlternateMarket()) {
            final String uri = IntentHelper.getAlternateMarketUri(context, link);
            // A null or empty alternate-market URI opens nothing and shows no message.
            if (uri != null && !uri.equals("")) {
                final String myUri = uri;
                final String webUri = uri;
                IntentHelper.openUri(context, myUri, webUri);
            }
        }
        else {
            String myUri = "market://" + link;
            String webUri;
            if (link.startsWith("details?") || link.startsWith("developer?")) {
                webUri = "http://play.google.com/store/apps/";
            }
            else if (link.startsWith("dev?")) {
                webUri = "https://play.google.com/store/apps/";
            }
            else {
                // Links with any other prefix go under the general store path rather than the apps
                // path.
                webUri = "http://play.google.com/store/";
            }
            webUri = webUri + link;
            IntentHelper.openUri(context, myUri, webUri);
        }
    }
}
