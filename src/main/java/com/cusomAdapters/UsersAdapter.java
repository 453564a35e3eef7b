package com.cusomAdapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallebex.R;
import com.images.ImageLoadListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import vv.ddcc.ItemInfo;

/**
 * A list of users: picture, username and full name; a tap tells the listener the row.
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.Holder> {

    private final Activity activity;
    private ArrayList<ItemInfo> users;
    private ClickListeners.ItemClickListener listener;

    public UsersAdapter(Activity activity, ArrayList<ItemInfo> users) {
        this.activity = activity;
        this.users = users;
    }

    public void setOnItemClickListener(ClickListeners.ItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<ItemInfo> users) {
        this.users = users;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.r_user, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ItemInfo user = users.get(position);
        holder.username.setText(user.getUsername());
        holder.fullName.setText(user.getFullName());
        Picasso.with(activity).load(user.getProfilePicUrl()).placeholder(R.drawable.user_blank).transform(new ImageLoadListener()).into(holder.picture);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class Holder extends RecyclerView.ViewHolder {

        final ImageView picture;
        final TextView username;
        final TextView fullName;

        Holder(View row) {
            super(row);
            picture = row.findViewById(R.id.ivUser);
            username = row.findViewById(R.id.tvUsername);
            fullName = row.findViewById(R.id.tvFullName);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }
}
