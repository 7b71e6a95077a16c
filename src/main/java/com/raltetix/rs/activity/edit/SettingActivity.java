/*
 * Edits the server address and an SSL switch, stored in the private "setting" preferences; the
 * form starts from the saved values, falling back to AppConfig.serverAddress and to SSL off.
 */
package com.raltetix.rs.activity.edit;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.raltetix.rs.activity.qihoo360.R;
import com.raltetix.rs.config.AppConfig;

/** Edits the server that the next connection uses. */
public class SettingActivity extends Activity implements View.OnClickListener {
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        pref = getSharedPreferences("setting", MODE_PRIVATE);
        ((EditText) findViewById(R.id.address)).setText(pref.getString("address", AppConfig.serverAddress));
        ((CheckBox) findViewById(R.id.ssl)).setChecked(pref.getBoolean("ssl", false));
        findViewById(R.id.save).setOnClickListener(this);
    }

    public void onClick(View v) {
        SharedPreferences.Editor editor = pref.edit();
        // The address is trimmed, so spaces around a typed host:port are dropped; an empty field
        // is saved as an empty string.
        editor.putString("address", ((EditText) findViewById(R.id.address)).getText().toString().trim());
        editor.putBoolean("ssl", ((CheckBox) findViewById(R.id.ssl)).isChecked());
        // commit writes synchronously before finish, so whatever reads the preferences next sees
        // the new values.
        editor.commit();
        finish();
    }
}
