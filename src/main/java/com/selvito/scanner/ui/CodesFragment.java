/*
 * Shows a page of codes, rendered to HTML by CodesPageBuilder, in a transparent, non-focusable
 * WebView, with a close button that hands control to the activity's back handling. The page uses
 * two columns when the screen is at least 480 dp wide and one otherwise. The lifecycle overrides
 * only log and then defer to the superclass.
 */
package com.selvito.scanner.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.CodesPageBuilder;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.ScannerItem;

public class CodesFragment extends BaseFragment {

    /**
     * Stores the scanner as JSON under the scanner argument; a null scanner yields empty
     * arguments.
     */
    public static Fragment newInstance(ScannerItem scanner) {
        Bundle args = new Bundle();
        if (scanner != null) {
            args.putString("scanner", scanner.toJsonString());
        }
        Fragment fragment = new CodesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private View closeButton;
    private WebView webView;

    @Override
    public void onResume() {

        Logger.logFormat("CodesFragment %08X - onResume",
                System.identityHashCode(this));
        super.onResume();
    }

    @Override
    public void onStart() {

        Logger.logFormat("CodesFragment %08X - onStart",
                System.identityHashCode(this));
        super.onStart();
    }

    @Override
    public void onStop() {

        Logger.logFormat("CodesFragment %08X - onStop",
                System.identityHashCode(this));
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.logFormat("CodesFragment %08X - onCreateView",
                System.identityHashCode(this));

        View view = inflater.inflate(R.layout.codes_fragment, container, false);

        this.closeButton = view.findViewById(R.id.codes_fragment_close_button);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity returns null once the fragment is detached, so a late tap is
                // ignored.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Example: a 411 dp wide phone gets one column, and a 600 dp tablet gets two.
        int columnCount = 1;
        int screenWidth = AppUtils.getScreenWidthDp(view.getContext());
        if (screenWidth >= 480) {
            columnCount = 2;
        }

        String html = CodesPageBuilder.renderPage(view.getContext(), columnCount);
        this.webView = view.findViewById(R.id.codes_fragment_web_view);
        this.webView.setFocusable(false);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        // With a null base URL, the page is loaded as inline data from the string, decoded as
        // UTF-8.
        this.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        return view;
    }

    @Override
    public void onDestroyView() {

        Logger.logFormat("CodesFragment %08X - onDestroyView",
                System.identityHashCode(this));
        super.onDestroyView();
    }

    @Override
    public void onPause() {

        Logger.logFormat("CodesFragment %08X - onPause",
                System.identityHashCode(this));
        super.onPause();
    }
}
