package com.cusomAdapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallebex.R;

import java.util.ArrayList;

/**
 * A list of rows with a picture, a title and a subtitle; a tap tells the listener the row. The
 * list is shared with the caller, which changes it and then calls refresh.
 */
public abstract class RowAdapter<T> extends RecyclerView.Adapter<RowAdapter.Holder> {

    protected final Activity activity;
    private ArrayList<T> rows;
    private ClickListeners.ItemClickListener listener;

    RowAdapter(Activity activity, ArrayList<T> rows) {
        this.activity = activity;
        this.rows = rows;
    }

    /** Fills a row's views from its item. */
    protected abstract void bind(T item, ImageView picture, TextView title, TextView subtitle);

    public void setOnItemClickListener(ClickListeners.ItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<T> rows) {
        this.rows = rows;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder = new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.r_user, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        bind(rows.get(position), holder.picture, holder.title, holder.subtitle);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {

        final ImageView picture;
        final TextView title;
        final TextView subtitle;

        Holder(View row) {
            super(row);
            picture = row.findViewById(R.id.ivUser);
            title = row.findViewById(R.id.tvUsername);
            subtitle = row.findViewById(R.id.tvFullName);
        }
    }
}
