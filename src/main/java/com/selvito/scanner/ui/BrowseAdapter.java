/*
 * Displays a flat list of BrowseItem rows in a RecyclerView, where each row's integer type picks
 * both its layout and its binding: 0 is a button with text, 1 a section header and 2 a scanner
 * detail row. getItemViewType passes that type to onCreateViewHolder, which inflates the matching
 * layout. onBindViewHolder hands the position to the holder, which reads the item back through
 * getItem. The owner changes the list only through addItem, setItem and removeItem, each of which
 * sends the matching change notice so the RecyclerView stays in step. Taps go back to the
 * ItemClickListener given at construction.
 */
package com.selvito.scanner.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.ScannerItem;

import java.util.ArrayList;
import java.util.List;

public class BrowseAdapter extends RecyclerView.Adapter<BrowseAdapter.ItemViewHolder> {

    /**
     * Callbacks receive the adapter position current at the moment of the tap, not the position
     * the holder was last bound at.
     */
    public interface ItemClickListener {
        void onItemClick(BrowseAdapter adapter, View view, int position);
        void onItemLongClick(BrowseAdapter adapter, View view, int position);
    }

    /**
     * Holds whichever of the six text views the inflated layout contains; findViewById leaves the
     * others null, so bind touches only the views that belong to the item's own type.
     */
    protected class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView buttonText;
        private TextView cardView;
        private TextView detailDistance;
        private TextView detailLocation;
        private TextView detailTitle;
        private TextView headerText;

        public ItemViewHolder(View itemView) {

            super(itemView);
            this.cardView = (TextView) itemView.findViewById(R.id.browse_item_button_card);
            // Only layouts that contain the card view get the elevation setup.
            if (cardView != null) {
                AppUtils.setElevationStates(this.cardView, 2.0f, 8.0f);
            }
            this.buttonText = (TextView) itemView.findViewById(R.id.browse_item_button_text);
            this.headerText = (TextView) itemView.findViewById(R.id.browse_item_header_text);
            this.detailTitle = (TextView) itemView.findViewById(R.id.browse_item_detail_title);
            this.detailLocation = (TextView) itemView.findViewById(R.id.browse_item_detail_location);
            this.detailDistance = (TextView) itemView.findViewById(R.id.browse_item_detail_distance);
            // Listeners are attached only when the inflated layout marks its root clickable or
            // long-clickable, so whether a row type reacts to taps is decided by its layout XML,
            // not here.
            if (itemView.isClickable()) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the
                            // holder is being removed or its position is not yet known; such taps
                            // are dropped rather than reported with a stale index.
                            int position = ItemViewHolder.this.getAdapterPosition();
                            if (position >= 0) {
                                listener.onItemClick(BrowseAdapter.this, v, position);
                            }
                        }
                    }
                });
            }
            if (itemView.isLongClickable()) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            int position = ItemViewHolder.this.getAdapterPosition();
                            if (position >= 0) {
                                listener.onItemLongClick(BrowseAdapter.this, v, position);
                            }
                        }
                        // Returning true consumes the long press, so the ordinary click listener
                        // does not also fire afterwards.
                        return true;
                    }
                });
            }
        }

        /**
         * Casts the content according to type: a String for types 0 and 1, a ScannerItem for type
         * 2; any other type leaves the views as they were.
         */
        public void bind(int position) {

            BrowseItem item = BrowseAdapter.this.getItem(position);
            int itemType = item.getType();
            if (itemType == 0) {
                this.buttonText.setText((String) item.getContent());
            } else
            if (itemType == 1) {
                this.headerText.setText((String) item.getContent());
            } else
            if (itemType == 2) {
                ScannerItem itemInfo = (ScannerItem) item.getContent();
                this.detailTitle.setText(itemInfo.getTitle());
                this.detailLocation.setText(itemInfo.getRegionText());
                this.detailDistance.setText(itemInfo.getDistanceText());
            }
        }
    }

    /**
     * List order is display order, and the adapter position is the index into this list.
     */
    private List<BrowseItem> items = new ArrayList<>();
    private BrowseAdapter.ItemClickListener listener;

    public BrowseAdapter(BrowseAdapter.ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder viewHolder, int position) {
        viewHolder.bind(position);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // viewType is the value getItemViewType returned, i.e. the BrowseItem type, so each type
        // gets its own layout.
        int resid = 0;
        if (viewType == 0) {
            resid = R.layout.browse_item_button;
        } else
        if (viewType == 1) {
            resid = R.layout.browse_item_header;
        } else
        if (viewType == 2) {
            resid = R.layout.browse_item_detail;
        }
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(resid, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Each mutator changes the list first and then notifies; positions must be in range for the
     * list call (0..size-1 for remove and set, 0..size for add) or the list throws before any
     * notice is sent.
     */
    public void removeItem(int position) {
        this.items.remove(position);
        notifyItemRemoved(position);
    }

    public void setItem(BrowseItem item, int position) {
        this.items.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    public void addItem(BrowseItem item, int position) {
        this.items.add(position, item);
        notifyItemInserted(position);
    }

    public BrowseItem getItem(int position) {
        return this.items.get(position);
    }
}
