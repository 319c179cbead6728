/*
 * Feeds a RecyclerView with SearchItem rows of two kinds, BUTTON and DETAIL. getItemViewType
 * returns each row's kind, so onCreateViewHolder inflates the matching layout and the holder's
 * bind fills the one text view that layout has. Taps are reported to a single OnItemClickListener
 * with the row's current adapter position. setItems replaces the whole list and redraws every row.
 */
package com.selvito.scanner.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvito.scanner.R;
import com.selvito.scanner.core.Station;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(SearchAdapter adapter, View v, int position);
    }

    /**
     * Looks up both text views, but each layout supplies only the one for its kind. bind touches
     * only the view that matches the row's kind.
     */
    protected class SearchViewHolder extends RecyclerView.ViewHolder
    {
        private TextView buttonText;
        private TextView detailText;

        public SearchViewHolder(View itemView)
        {
            super(itemView);

            buttonText = itemView.findViewById(R.id.search_item_button_text);
            detailText = itemView.findViewById(R.id.search_item_detail_text);

            // The click handler is attached only when the inflated layout marks the row as
            // clickable, so rows that are not clickable never reach the listener.
            if (itemView.isClickable())
            {
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            int position = getAdapterPosition();
                            // getAdapterPosition returns a negative value while the row is being
                            // removed or rebound, so such taps are dropped.
                            if (position >= 0)
                            {
                                listener.onItemClick(SearchAdapter.this, v, position);
                            }
                        }
                    }
                });
            }
        }

        public void bind(int position)
        {
            SearchItem item = getItem(position);

            switch (item.getKind())
            {
                case SearchItem.BUTTON:
                    // BUTTON rows hold a String, and DETAIL rows hold a Station whose name is
                    // shown.
                    buttonText.setText((String) item.getValue());
                    break;

                case SearchItem.DETAIL:
                    detailText.setText(((Station) item.getValue()).getName());
                    break;

                default:
                    break;
            }
        }
    }

    private List<SearchItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public SearchAdapter(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position)
    {
        holder.bind(position);
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        int layoutId = 0;

        // The view type is the row's kind, as returned by getItemViewType below.
        switch (viewType)
        {
            case SearchItem.BUTTON:
                layoutId = R.layout.search_item_button;
                break;

            case SearchItem.DETAIL:
                layoutId = R.layout.search_item_detail;
                break;

            default:
                break;
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutId, parent, false);

        return new SearchViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return getItem(position).getKind();
    }

    public SearchItem getItem(int position)
    {
        return items.get(position);
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list do not affect the
     * rows. A null argument clears all rows. notifyDataSetChanged then rebinds every visible row.
     */
    public void setItems(List<SearchItem> items)
    {
        this.items.clear();
        if (items != null)
        {
            this.items.addAll(items);
        }

        notifyDataSetChanged();
    }
}
