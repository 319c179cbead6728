/*
 * Feeds a RecyclerView from an adapter-owned list that mixes header rows and scanner rows. Callers
 * edit it one item at a time with insertItem and removeItem, which notify the exact position so
 * the list can animate the change. Each item's kind is its view type, which picks the layout, and
 * the holder binds text from the item's value. Clicks and long clicks are forwarded to the
 * listener with the adapter and the row's current position.
 */
package com.selvito.scanner.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvito.scanner.R;
import com.selvito.scanner.core.ScannerItem;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentViewHolder> {
    private OnRecentItemListener listener;
    private List<RecentItem> items = new ArrayList<>();

    public RecentAdapter(OnRecentItemListener listener) {
        this.listener = listener;
    }

    /**
     * Position must lie within 0 to size, or the list throws before any notification is sent.
     */
    public void insertItem(RecentItem item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Position must lie within the current range; the remaining rows shift up and only this
     * removal is notified.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public RecentItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item kind doubles as the view type, so onCreateViewHolder gets the kind and picks
        // the matching layout.
        return items.get(position).getKind();
    }

    @Override
    public RecentAdapter.RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only VALUE and HEADER are mapped to a layout.
        int resource = 0;
        switch (viewType) {
            case RecentItem.VALUE:
                resource = R.layout.recent_item_detail;
                break;
            case RecentItem.HEADER:
                resource = R.layout.recent_item_header;
                break;
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new RecentViewHolder(inflater.inflate(resource, parent, false));
    }

    @Override
    public void onBindViewHolder(RecentViewHolder holder, int position) {
        holder.bind(position);
    }

    public interface OnRecentItemListener {
        void onItemClick(RecentAdapter adapter, View view, int position);
        void onItemLongClick(RecentAdapter adapter, View view, int position);
    }

    protected class RecentViewHolder extends RecyclerView.ViewHolder {
        private TextView headerText;
        private TextView titleText, locationText, playedText;

        public RecentViewHolder(View itemView) {
            super(itemView);

            // Each layout holds only one set of these ids, so the other set's fields stay null;
            // bind touches only the fields that match the kind.
            headerText = (TextView)itemView.findViewById(R.id.recent_item_header_text);

            titleText = (TextView)itemView.findViewById(R.id.recent_item_detail_title);
            locationText = (TextView)itemView.findViewById(R.id.recent_item_detail_location);
            playedText = (TextView)itemView.findViewById(R.id.recent_item_detail_played);

            // Listeners are attached only when the inflated root is flagged clickable or
            // long-clickable, so each layout decides whether its rows react.
            if (itemView.isClickable()) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The position is read at click time rather than captured at bind
                            // time, so it stays right after inserts and removals; a negative value
                            // means the row has no current position and is skipped.
                            int position = getAdapterPosition();
                            if (position >= 0) listener.onItemClick(RecentAdapter.this, v, position);
                        }
                    }
                });
            }

            if (itemView.isLongClickable()) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            int position = getAdapterPosition();
                            if (position >= 0) listener.onItemLongClick(RecentAdapter.this, v, position);
                        }
                        // The long click is always consumed, even with no listener, so no ordinary
                        // click follows it.
                        return true;
                    }
                });
            }
        }

        public void bind(int position) {
            // Looks the item up at bind time so the current list contents are shown.
            RecentItem item = getItem(position);

            switch (item.getKind()) {
                case RecentItem.HEADER: {
                    // HEADER must hold a String and VALUE a ScannerItem, or these casts throw.
                    String text = (String)item.getValue();
                    headerText.setText(text);
                    break;
                }

                case RecentItem.VALUE: {
                    ScannerItem scanner = (ScannerItem)item.getValue();
                    titleText.setText(scanner.getTitle());
                    locationText.setText(scanner.getRegionText());
                    playedText.setText(scanner.getPlayedText());
                    break;
                }
            }
        }
    }
}
