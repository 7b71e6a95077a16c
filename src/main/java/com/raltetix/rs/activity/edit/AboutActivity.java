/*
 * Shows a single text view holding the app name string and the installed versionName, which is
 * read from the package manager when the screen is created.
 */
package com.raltetix.rs.activity.edit;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.raltetix.rs.activity.qihoo360.R;

/** The app's name and version. */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be found, the line shows a question mark in place of
            // the version.
            version = "?";
        }
        TextView text = new TextView(this);
        text.setText(getString(R.string.common_app_name) + " " + version);
        setContentView(text);
    }
}
