package com.gallebex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.garvinix.FeedsScreen;

/**
 * The saved files: images or videos, chosen by the tabs; the int extra "position" (0 images,
 * 1 videos) picks the first one shown.
 */
public class DownloadsAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_downloads);
        findViewById(R.id.btnImages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(0);
            }
        });
        findViewById(R.id.btnVideos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(1);
            }
        });
        if (savedInstanceState == null) {
            show(getIntent().getIntExtra("position", 0));
        }
    }

    private void show(int type) {
        findViewById(R.id.btnImages).setSelected(type == 0);
        findViewById(R.id.btnVideos).setSelected(type == 1);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flFiles, FeedsScreen.newInstance(type))
                .commitNow();
    }
}
