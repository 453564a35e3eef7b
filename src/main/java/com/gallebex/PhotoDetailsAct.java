/*
 * Shows one post taken from the static AppFonts.selectedRequest, which must be set before this
 * screen starts. onCreate fills the owner, counts and caption text views from it. It then calls
 * showMedia, which subclasses override to put other media into the llMedia container.
 */
package com.gallebex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import vv.ddcc.AppFonts;
import vv.ddcc.DownloadRequest;

/**
 * The post tapped in a grid, handed over in AppFonts.selectedRequest: its owner, counts, caption
 * and photo.
 */
public class PhotoDetailsAct extends AppCompatActivity {

    protected DownloadRequest item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_details);
        // The post comes from a shared static, not from intent extras, so a null value fails on
        // the first field read below.
        item = AppFonts.selectedRequest;
        ((TextView) findViewById(R.id.tvOwner)).setText("@" + item.username);
        ((TextView) findViewById(R.id.tvCounts)).setText(item.likeCount + " likes  " + item.commentCount + " comments");
        ((TextView) findViewById(R.id.tvCaption)).setText(item.caption);
        // Called last so that an override can already read item.
        showMedia((LinearLayout) findViewById(R.id.llMedia));
    }

    protected void showMedia(LinearLayout media) {
        media.addView(image(item.imageUrl));
    }

    /**
     * Picasso loads asynchronously, so the view is returned empty and filled once the image
     * arrives.
     */
    protected ImageView image(String url) {
        ImageView view = new ImageView(this);
        // Keeps the view's height matched to the image's aspect ratio inside the wrap-sized
        // layout.
        view.setAdjustViewBounds(true);
        Picasso.with(this).load(url).into(view);
        return view;
    }
}
