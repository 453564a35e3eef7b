/*
 * Ties three check boxes to boolean default preferences. Each box shows its stored value and
 * writes it back on every change. A button opens the pro dialog. The defaults passed here only
 * apply to keys never saved, so they should agree with the defaults used where the keys are read.
 */
package com.gallebex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Settings: the switches for the preferences that the screens read, and the pro dialog.
 */
public class SetAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_settings);
        bind(R.id.cbHideDialog, "hideDialog", false);
        bind(R.id.cbCopyCaption, "copyCaption", true);
        // Preference keys are case-sensitive, so readers must use this exact capitalised spelling.
        bind(R.id.cbShowCaptionDialog, "ShowCaptionDialog", true);
        findViewById(R.id.btnPro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showProDialog(SetAct.this);
            }
        });
    }

    /**
     * Reads the key with its default, so a key never saved shows defaultValue.
     */
    private void bind(int id, final String key, boolean defaultValue) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBox box = findViewById(id);
        // The box is checked before the listener is attached, so loading the stored value does not
        // write it back.
        box.setChecked(prefs.getBoolean(key, defaultValue));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply saves asynchronously without blocking the UI thread, and later reads see
                // the new value at once.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
