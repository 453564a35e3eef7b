package com.elvaren.b;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.a.Post;
import com.elvaren.d.OnPostActionListener;
import com.elvaren.d.OnPostClickListener;
import com.elvaren.d.OnPostRemoveListener;
import com.gallebex.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The new posts: a row per post with its picture, username and caption, and the download, repost
 * and remove actions, which tell the listeners the row's position.
 */
public class NewPostAdapter extends RecyclerView.Adapter<NewPostAdapter.Holder> {

    private final Context context;
    private final ArrayList<Post> posts;
    private final boolean history;
    private OnPostRemoveListener removeListener;
    private OnPostActionListener actionListener;
    private OnPostClickListener clickListener;

    public NewPostAdapter(Context context, ArrayList<Post> posts) {
        this(context, posts, false);
    }

    NewPostAdapter(Context context, ArrayList<Post> posts, boolean history) {
        this.context = context;
        this.posts = posts;
        this.history = history;
    }

    public void setOnPostRemoveListener(OnPostRemoveListener listener) {
        removeListener = listener;
    }

    public void setOnPostActionListener(OnPostActionListener listener) {
        actionListener = listener;
    }

    public void setOnPostClickListener(OnPostClickListener listener) {
        clickListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.r_post, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Post post = posts.get(position);
        boolean loading = post.isPlaceholder();
        holder.username.setText(loading ? "Loading post..." : "@" + post.getUsername());
        holder.caption.setText(loading ? "" : post.getCaption());
        holder.kind.setText(loading ? "" : "Not Video".equals(post.getVideoUrl()) ? "PHOTO" : "VIDEO");
        holder.actions.setVisibility(loading ? View.GONE : View.VISIBLE);
        if (loading) {
            holder.picture.setImageDrawable(null);
        } else {
            Picasso.with(context).load(post.getDisplayUrl()).into(holder.picture);
        }
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView picture;
        final TextView username;
        final TextView caption;
        final TextView kind;
        final View actions;

        Holder(View row) {
            super(row);
            picture = row.findViewById(R.id.ivPost);
            username = row.findViewById(R.id.tvUsername);
            caption = row.findViewById(R.id.tvCaption);
            kind = row.findViewById(R.id.tvKind);
            actions = row.findViewById(R.id.llActions);
            row.findViewById(R.id.btnDownload).setOnClickListener(this);
            row.findViewById(R.id.btnRepost).setOnClickListener(this);
            row.findViewById(R.id.btnRemove).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (v.getId() == R.id.btnDownload) {
                if (history) clickListener.downloadHistoryItem(position);
                else clickListener.downloadNewItem(position);
            } else if (v.getId() == R.id.btnRepost) {
                if (history) actionListener.saveHistoryItem(position);
                else actionListener.saveNewItem(position);
            } else if (history) {
                removeListener.removeHistoryItem(position);
            } else {
                removeListener.removeNewItem(position);
            }
        }
    }
}
