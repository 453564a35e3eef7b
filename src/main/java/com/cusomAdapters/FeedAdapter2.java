package com.cusomAdapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallebex.R;
import com.listeners.CheckedListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import vv.ddcc.DownloadRequest;

/**
 * A grid of posts with a mark for videos and albums. In the normal mode (8) a tap opens a post; a
 * long press or a check box starts the selection mode, where a tap checks or unchecks a post.
 */
public class FeedAdapter2 extends RecyclerView.Adapter<FeedAdapter2.Holder> {

    public static final int MODE_NORMAL = 8;
    public static final int MODE_SELECTING = 1;

    public int mode = MODE_NORMAL;
    private final Context context;
    private ArrayList<DownloadRequest> items;
    /** Checked state, one per item; grown by setLoaded after an append. */
    private final ArrayList<Boolean> checked = new ArrayList<>();
    private ClickListeners.ItemClickListener itemClickListener;
    private CheckedListener checkedListener;

    public FeedAdapter2(Context context, ArrayList<DownloadRequest> items) {
        this.context = context;
        setItems(items);
    }

    public void setOnItemClickListener(ClickListeners.ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setCheckedListener(CheckedListener listener) {
        checkedListener = listener;
    }

    /** Shows another list, nothing checked. */
    public void setItems(ArrayList<DownloadRequest> items) {
        this.items = items;
        checked.clear();
        setLoaded();
        notifyDataSetChanged();
    }

    /** Takes in the items appended to the list. */
    public void setLoaded() {
        while (checked.size() < items.size()) {
            checked.add(false);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public ArrayList<DownloadRequest> getSelectedItems() {
        ArrayList<DownloadRequest> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (checked.get(i)) {
                selected.add(items.get(i));
            }
        }
        return selected;
    }

    public void selectAll() {
        for (int i = 0; i < checked.size(); i++) {
            checked.set(i, true);
        }
        changed();
    }

    /** Unchecks everything and goes back to the normal mode. */
    public void clearSelection() {
        for (int i = 0; i < checked.size(); i++) {
            checked.set(i, false);
        }
        changed();
    }

    private void toggle(int position) {
        checked.set(position, !checked.get(position));
        changed();
    }

    private void changed() {
        boolean any = checked.contains(true);
        mode = any ? MODE_SELECTING : MODE_NORMAL;
        notifyDataSetChanged();
        if (checkedListener != null) {
            checkedListener.onCheckedChanged(any);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.r_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DownloadRequest item = items.get(position);
        holder.mark.setText(item.type == 1 ? "VIDEO" : item.type == 8 ? "ALBUM" : "");
        holder.mark.setVisibility(item.type == 1 || item.type == 8 ? View.VISIBLE : View.GONE);
        holder.check.setChecked(checked.get(position));
        Picasso.with(context).load(item.thumbnailUrl).fit().centerCrop().into(holder.image);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class Holder extends RecyclerView.ViewHolder {

        final ImageView image;
        final TextView mark;
        final CheckBox check;

        Holder(View cell) {
            super(cell);
            image = cell.findViewById(R.id.ivThumb);
            mark = cell.findViewById(R.id.tvMark);
            check = cell.findViewById(R.id.cbSelect);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    if (mode == MODE_NORMAL) {
                        if (itemClickListener != null) itemClickListener.onItemClick(v, position);
                    } else {
                        toggle(position);
                    }
                }
            });
            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return false;
                    toggle(position);
                    return true;
                }
            });
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) toggle(position);
                }
            });
        }
    }
}
