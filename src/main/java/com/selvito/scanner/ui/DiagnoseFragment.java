/*
 * Runs a NetworkDiagnostic for the scanner passed in the arguments and streams its text output
 * into a scrolling view, with a spinner shown while the diagnostic reports it is running. The
 * fragment is retained across configuration changes, so the diagnostic object survives a rotation.
 * Each new view reattaches a listener to that same diagnostic instead of starting another, and
 * onDestroyView clears the listener before the old views are dropped. The close button defers to
 * the activity's back handling.
 */
package com.selvito.scanner.ui;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvito.scanner.R;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.NetworkDiagnostic;
import com.selvito.scanner.core.ScannerItem;

public class DiagnoseFragment extends BaseFragment {

    /**
     * The scanner is passed as JSON; without one, the arguments carry no scanner key and the
     * diagnostic receives null.
     */
    public static Fragment newInstance(ScannerItem scanner) {
        Bundle args = new Bundle();
        if (scanner != null) {
            args.putString("scanner", scanner.toJsonString());
        }
        Fragment fragment = new DiagnoseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private View closeButton;
    private ProgressBar busyView;
    private NetworkDiagnostic diagnoser;
    private ScrollView scrollView;
    private TextView outputView;

    @Override
    public void onResume() {

        Logger.logFormat("DiagnoseFragment %08X - onResume",
                System.identityHashCode(this));
        super.onResume();
    }

    @Override
    public void onStart() {

        Logger.logFormat("DiagnoseFragment %08X - onStart",
                System.identityHashCode(this));
        super.onStart();
    }

    @Override
    public void onStop() {

        Logger.logFormat("DiagnoseFragment %08X - onStop",
                System.identityHashCode(this));
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.logFormat("DiagnoseFragment %08X - onCreate",
                System.identityHashCode(this));
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes is what lets the diagnoser field
        // outlive the view and be reused in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.logFormat("DiagnoseFragment %08X - onCreateView",
                System.identityHashCode(this));

        View view = inflater.inflate(R.layout.diagnose_fragment, container, false);

        this.closeButton = view.findViewById(R.id.diagnose_fragment_close_button);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        this.busyView = view.findViewById(R.id.diagnose_fragment_busy_view);
        // Tints the spinner with the theme's colorIcon attribute; SRC_IN keeps the drawable's
        // shape and replaces its color. If the attribute does not resolve, the default color
        // stays.
        Drawable indeterminate = this.busyView.getIndeterminateDrawable();
        if (indeterminate != null) {
            TypedValue tintColor = new TypedValue();
            if (this.busyView.getContext().getTheme().resolveAttribute(
                    R.attr.colorIcon, tintColor, true)) {
                Drawable wrapped = indeterminate;
                wrapped.setColorFilter(new PorterDuffColorFilter(
                        tintColor.data, PorterDuff.Mode.SRC_IN));
            }
        }

        this.scrollView = view.findViewById(R.id.diagnose_fragment_scroll_view);
        this.outputView = view.findViewById(R.id.diagnose_fragment_output_view);

        // Created only once per retained instance; a recreated view reuses the existing diagnostic
        // and its running state.
        if (this.diagnoser == null) {
            String scannerPayload = null;
            if (getArguments() != null) {
                scannerPayload = getArguments().getString("scanner");
            }
            this.diagnoser = new NetworkDiagnostic(view.getContext(), scannerPayload);
        }
        // The listener captures this view's widgets, so it is replaced on each onCreateView; text
        // appended to an earlier view is not carried over to the new output view.
        this.diagnoser.setListener(new NetworkDiagnostic.DiagnosticListener() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    outputView.append(result);
                }
                // Scrolling is posted so it runs after the appended text has been laid out;
                // scrolling immediately could stop short of the new last line.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                busyView.setVisibility(diagnoser.isRunning() ? View.VISIBLE : View.GONE);
            }
        });

        // Sets the spinner from the current state right away, since a diagnostic that has already
        // finished may send no further callback.
        this.busyView.setVisibility(this.diagnoser.isRunning() ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onDestroy() {

        Logger.logFormat("DiagnoseFragment %08X - onDestroy",
                System.identityHashCode(this));
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        Logger.logFormat("DiagnoseFragment %08X - onDestroyView",
                System.identityHashCode(this));
        super.onDestroyView();
        // Detaching here pairs with the setListener call in onCreateView.
        this.diagnoser.clearListener();
    }

    @Override
    public void onPause() {

        Logger.logFormat("DiagnoseFragment %08X - onPause",
                System.identityHashCode(this));
        super.onPause();
    }
}
