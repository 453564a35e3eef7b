package com.cusomAdapters;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallebex.R;

import java.util.ArrayList;

import vv.ddcc.HashTag;

/**
 * A list of hashtags with their post counts.
 */
public class HashTagsAdapter extends RowAdapter<HashTag> {

    public HashTagsAdapter(Activity activity, ArrayList<HashTag> hashTags) {
        super(activity, hashTags);
    }

    @Override
    protected void bind(HashTag hashTag, ImageView picture, TextView title, TextView subtitle) {
        picture.setImageResource(R.drawable.hashtag);
        title.setText("#" + hashTag.getName());
        subtitle.setText(hashTag.getMediaCount() + " posts");
    }
}
