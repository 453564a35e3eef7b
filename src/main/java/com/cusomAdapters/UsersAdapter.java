package com.cusomAdapters;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallebex.R;
import com.images.ImageLoadListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import vv.ddcc.ItemInfo;

/**
 * A list of users: picture, username and full name.
 */
public class UsersAdapter extends RowAdapter<ItemInfo> {

    public UsersAdapter(Activity activity, ArrayList<ItemInfo> users) {
        super(activity, users);
    }

    @Override
    protected void bind(ItemInfo user, ImageView picture, TextView title, TextView subtitle) {
        title.setText(user.getUsername());
        subtitle.setText(user.getFullName());
        Picasso.with(activity).load(user.getProfilePicUrl()).placeholder(R.drawable.user_blank).transform(new ImageLoadListener()).into(picture);
    }
}
