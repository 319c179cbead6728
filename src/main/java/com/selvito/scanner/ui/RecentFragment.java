/*
 * Shows the recently used scanners from SettingsStore as a list, split into a favorites section
 * and a rest section by two header rows. refreshScanners rebuilds every row from the stored JSON
 * when the view is created and whenever a RecentStateUpdated event arrives, and the EventBus
 * subscription lasts from onCreateView to onDestroyView. Tapping a scanner row opens
 * PlayerActivity for that scanner. A long press offers listen or remove, and removeScanner updates
 * the stored JSON and the adapter together, dropping any header whose section is left empty.
 */
package com.selvito.scanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvito.scanner.R;
import com.selvito.scanner.core.EventBus;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.ScannerItem;
import com.selvito.scanner.core.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RecentFragment extends BaseFragment implements EventBus.EventSubscriber, RecentAdapter.OnRecentItemListener
{
    /**
     * Exactly one of the list and the empty placeholder is visible; both are toggled after every
     * rebuild or removal, based on the adapter's row count.
     */
    private RecyclerView listView;
    private View emptyView;

    private RecentAdapter adapter;
    private SettingsStore preferences;

    /**
     * Rebuilds all rows from stored state. The second header is placed by position, right after
     * the first favoriteCount scanners, so the sections line up only when the stored order puts
     * favorites first. Example: two favorites and three others give header, F, F, header, O, O, O.
     * With no favorites there is no header at all, and with only favorites there is just the first
     * header.
     */
    private void refreshScanners()
    {
        Logger.logFormat("RecentFragment %08X - loadScanners", System.identityHashCode(this));

        ScannerList scannerList = new ScannerList();
        scannerList.loadJson(preferences.getRecentState());

        // Rows are removed from the end one at a time, so no remaining index shifts while
        // clearing.
        while (adapter.getItemCount() > 0)
        {
            adapter.removeItem(adapter.getItemCount() - 1);
        }

        int favoriteCount = 0;

        for (ScannerItem scanner : scannerList.getScanners())
        {
            adapter.insertItem(new RecentItem(RecentItem.VALUE, scanner), adapter.getItemCount());

            if (scanner.isFavorite())
            {
                favoriteCount++;
            }
        }

        if (favoriteCount > 0)
        {
            // Inserted at 0 only after all scanner rows are in, which shifts every scanner down by
            // one.
            adapter.insertItem(new RecentItem(RecentItem.HEADER, getString(R.string.recent_fragment_header_1)), 0);
        }

        // The second header goes to favoriteCount + 1 because the first header has already pushed
        // the scanners down by one. It is skipped when there are no non-favorites, since that
        // section would be empty.
        if (favoriteCount > 0 && scannerList.getScanners().length > favoriteCount)
        {
            adapter.insertItem(new RecentItem(RecentItem.HEADER, getString(R.string.recent_fragment_header_2)), favoriteCount + 1);
        }

        listView.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing when the fragment is detached or the row is a header. The scanner is handed
     * over as a JSON string under the "scanner" extra.
     */
    private void openScanner(int position)
    {
        Logger.logFormat("RecentFragment %08X - openScanner: %d", System.identityHashCode(this), position);

        if (getActivity() == null)
        {
            return;
        }

        RecentItem item = adapter.getItem(position);
        if (item.getKind() != RecentItem.VALUE)
        {
            return;
        }

        ScannerItem scanner = (ScannerItem) item.getValue();

        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        // CLEAR_TOP brings an existing PlayerActivity in the task forward and closes the
        // activities above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("scanner", scanner.toJsonString());
        startActivity(intent);
    }

    /**
     * Deletes every stored entry equal to the row's scanner. The list is read fresh from settings
     * rather than taken from the adapter, then the row is removed and the headers are tidied.
     */
    private void removeScanner(int position)
    {
        Logger.logFormat("RecentFragment %08X - removeScanner: %d", System.identityHashCode(this), position);

        RecentItem item = adapter.getItem(position);
        if (item.getKind() != RecentItem.VALUE)
        {
            return;
        }

        ScannerItem scanner = (ScannerItem) item.getValue();

        ScannerList scannerList = new ScannerList();
        scannerList.loadJson(preferences.getRecentState());

        List<ScannerItem> recentScanners = new ArrayList<>(Arrays.asList(scannerList.getScanners()));
        Iterator<ScannerItem> i = recentScanners.iterator();
        while (i.hasNext())
        {
            // Removal goes through the iterator so that several equal entries can all be dropped
            // in one pass without disturbing the loop.
            if (i.next().equals(scanner))
            {
                i.remove();
            }
        }

        scannerList.setScanners(recentScanners.toArray(new ScannerItem[0]));

        preferences.setRecentState(scannerList.toJson());
        adapter.removeItem(position);

        // Two headers at the top mean the favorites section is now empty, so both go. Index 1 is
        // removed first so that index 0 still points at the first header. Example: header, F,
        // header, O minus F leaves header, header, O, which becomes O.
        if (adapter.getItemCount() > 1 && adapter.getItem(0).getKind() == RecentItem.HEADER && adapter.getItem(1).getKind() == RecentItem.HEADER)
        {
            adapter.removeItem(1);
            adapter.removeItem(0);
        }

        // A header in last place has no rows under it. Example: header, F, header, O minus O
        // leaves header, F, header, and this step trims it to header, F.
        if (adapter.getItemCount() > 0 && adapter.getItem(adapter.getItemCount() - 1).getKind() == RecentItem.HEADER)
        {
            adapter.removeItem(adapter.getItemCount() - 1);
        }

        listView.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume()
    {
        Logger.logFormat("RecentFragment %08X - onResume", System.identityHashCode(this));

        super.onResume();
    }

    @Override
    public void onStart()
    {
        Logger.logFormat("RecentFragment %08X - onStart", System.identityHashCode(this));

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Logger.logFormat("RecentFragment %08X - onStop", System.identityHashCode(this));

        super.onStop();
    }

    @Override
    public void onItemClick(RecentAdapter adapter, View view, int position)  // OnRecentItemListener
    {
        Logger.logFormat("RecentFragment %08X - onItemClick: %d", System.identityHashCode(this), position);

        listView.smoothScrollToPosition(position);

        // Header rows ignore taps apart from the scroll.
        if (this.adapter.getItem(position).getKind() == RecentItem.VALUE)
        {
            openScanner(position);
        }
    }

    @Override
    public void onItemLongClick(RecentAdapter adapter, View view, int position)  // OnRecentItemListener
    {
        Logger.logFormat("RecentFragment %08X - onItemLongClick: %d", System.identityHashCode(this), position);

        listView.smoothScrollToPosition(position);

        // Only scanner rows get the popup. The chosen menu item acts on the position captured at
        // the long press.
        if (this.adapter.getItem(position).getKind() == RecentItem.VALUE)
        {
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            popup.inflate(R.menu.recent_item);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    if (item.getItemId() == R.id.menu_listen)
                    {
                        openScanner(position);
                        return true;
                    }

                    if (item.getItemId() == R.id.menu_remove)
                    {
                        removeScanner(position);
                        return true;
                    }

                    return false;
                }
            });

            popup.show();
        }
    }

    @Override
    public void onEventBusEvent(EventBus.Event event)  // EventSubscriber
    {
        // Every event except MediaEngineStatus is logged, and only RecentStateUpdated triggers a
        // rebuild.
        if (!event.isNamed("MediaEngineStatus"))
        {
            Logger.logFormat("RecentFragment %08X - onEventBusEvent: %s", System.identityHashCode(this), event.getName());
        }

        if (event.isNamed("RecentStateUpdated"))
        {
            refreshScanners();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.logFormat("RecentFragment %08X - onCreateView", System.identityHashCode(this));

        View view = inflater.inflate(R.layout.recent_fragment, container, false);

        // preferences and adapter must exist before refreshScanners runs below, since it reads
        // both.
        preferences = SettingsStore.getInstance(view.getContext());

        adapter = new RecentAdapter(this);

        listView = view.findViewById(R.id.recent_fragment_list_view);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        emptyView = view.findViewById(R.id.recent_fragment_empty_view);

        refreshScanners();

        // Subscribes after the first load. onDestroyView undoes this, so events stop reaching
        // views that no longer exist.
        EventBus.subscribe(this);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        Logger.logFormat("RecentFragment %08X - onDestroyView", System.identityHashCode(this));

        super.onDestroyView();

        EventBus.unsubscribe(this);
    }

    @Override
    public void onPause()
    {
        Logger.logFormat("RecentFragment %08X - onPause", System.identityHashCode(this));

        super.onPause();
    }
}
