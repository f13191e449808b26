/*
 * Handles an incoming view intent by relaunching the app's own launcher activity with the link and
 * then closing this task. When the data is a content URI, or a file URI whose MIME type contains
 * xml, the file is parsed for name and url tags. The url then replaces the link that is passed on,
 * and after the relaunch the name and url go to a redirect helper. If either tag is absent, the
 * original URI is passed on unchanged and no redirect runs.
 */
package com.oracle.ofsc.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;

import unnamed.RedirectHandler;
import unnamed.TagParser;
import unnamed.WebViewVersionException;

public class HandleURL extends Activity {
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        String scheme = intent.getScheme();
        String type = intent.getType();

        boolean isShare = false;
        String appName = null;
        String instanceUrl = null;

        // A content URI is parsed whatever its type, while a file URI needs a type that contains
        // xml.
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) ||
                (ContentResolver.SCHEME_FILE.equals(scheme) && type != null && type.indexOf("xml") != -1)) {
            TagParser tagParser = new TagParser(uri);
            // The parser fills this map with the tags read from the shared XML file
            HashMap<String, String> map = tagParser.tags;

            try {
                tagParser.parse(getContentResolver());

                if (!map.containsKey("name")) {
                    throw new WebViewVersionException("Tag is not found in XML file");
                }

                appName = map.get("name");

                if (!map.containsKey("url")) {
                    throw new WebViewVersionException("Tag is not found in XML file");
                }

                instanceUrl = map.get("url");
                uri = Uri.parse(instanceUrl);
                isShare = true;
            } catch (WebViewVersionException ex) {
                ex.getMessage();
            }
        }

        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without data the app is started plainly, with no link attached.
        if (uri != null) {
            launchIntent.setDataAndNormalize(uri);
        }
        startActivity(launchIntent);

        // Closes this activity and any activity below it in the same task, after the relaunch has
        // been started in a new task.
        finishAffinity();

        if (isShare) {
            try {
                RedirectHandler handler = new RedirectHandler(appName, instanceUrl);
                handler.redirect(pm, getPackageName(), getApplicationContext());
            } catch (WebViewVersionException ex) {
                ex.getMessage();
            }
        }
    }
}
