/*
 * Runs a one-shot connectivity check on a background thread as soon as it is constructed, and
 * streams progress text to a listener on the main thread. The worker runs three checks in order
 * and stops at the first failure: an active network, an HTTP request to a public site, then
 * opening the scanner's stream. Each step posts text through report to a main-looper Handler. A
 * final null message marks completion, clearing the thread and then the listener. Construction and
 * every public method must run on the main thread.
 */
package com.selvito.scanner.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class NetworkDiagnostic {

    private Context appContext;
    private DiagnosticListener listener;
    private Handler handler;
    private ScannerItem source;
    /**
     * Non-null while the diagnostic runs; the handler sets it to null when the completion message
     * arrives, and isRunning reports exactly this.
     */
    private Thread thread;

    public NetworkDiagnostic(Context context, String listUrl) {
        assertMainThread();
        appContext = context.getApplicationContext();
        source = new ScannerItem(listUrl);
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String message = (String)msg.obj;

                if (thread != null) {
                    // Clearing thread before calling the listener means the listener sees
                    // isRunning() return false during the final callback.
                    if (message == null) {
                        thread = null;
                    }

                    if (listener != null) {
                        // The listener receives null as the completion signal after all progress
                        // text; messages arriving with no listener set are dropped.
                        listener.onResult(message);
                    }

                    if (message == null) {
                        // Dropping the listener after completion releases it, and setListener then
                        // refuses new ones because thread is null.
                        listener = null;
                    }
                }

                return true;
            }
        });

        thread = new Thread("Diagnose") {
            @Override
            public void run() {
                try {
                    // An Exception only ends the run early; the completion message below is still
                    // sent.
                    runDiagnostics();
                } catch (Exception e) {
                    // Ignore
                }

                // Send Completed Message
                report(null);
            }
        };

        thread.start();
    }

    private void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Not Main Thread");
        }
    }

    private boolean checkNetwork() {
        report("\n\u2022 Checking network status... ");

        try {
            ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                throw new IOException();
            }

            NetworkInfo info = cm.getActiveNetworkInfo();

            // No active network and a network that is not connected both reach the FAILED branch
            // through the thrown IOException.
            if (info == null || info.isConnected() == false) {
                throw new IOException();
            }

            String networkType = info.getTypeName();

            if (networkType == null || networkType.isEmpty()) {
                networkType = "?";
            }

            report(String.format(Locale.US, "OK! (%s)\n", networkType));

            return true;
        } catch (Exception e) {
            report("FAILED\n\nThere is no active network connection. Please ensure your device is not in airplane mode and has good signal strength.\n");
            return false;
        }
    }

    private boolean checkInternet() {
        report("\n\u2022 Checking internet connection... ");

        try {
            // The elapsed time covers opening the connection and waiting for the response code.
            long timeTaken = pingUrl("http://www.google.com");

            report(String.format(Locale.US, "OK! (%dms)\n", timeTaken));

            return true;
        } catch (Exception e) {
            report("FAILED\n\nThe internet is not reachable. Please ensure your device is not in roaming mode and has good signal strength.\n");
            return false;
        }
    }

    private boolean checkServer() {
        String name = source.getTitle();
        String url = source.getStream();

        // With no title or stream to test, the step is skipped and counts as passed.
        if (name.isEmpty() || url.isEmpty()) {
            return true;
        }

        report(String.format(Locale.US, "\n\u2022 Checking connection to %s... ", name));

        try {
            long timeTaken = probeStream(url);

            report(String.format(Locale.US, "OK! (%dms)\n", timeTaken));

            return true;
        } catch (Exception e) {
            report("FAILED\n\nThe server providing this scanner's audio is not responding. Please try a different scanner or wait for this scanner to come back online.\n");
            return false;
        }
    }

    private boolean runDiagnostics() {
        if (checkNetwork() == false) {
            return false;
        }

        if (checkInternet() == false) {
            return false;
        }

        if (checkServer() == false) {
            return false;
        }

        return true;
    }

    private void report(String message) {
        // Posting through the main looper keeps progress text in the order it was reported.
        handler.sendMessage(handler.obtainMessage(1, message));
    }

    private long pingUrl(String url) throws IOException {
        long startTime = SystemClock.elapsedRealtime();
        URL resource = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)resource.openConnection();

        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply counts as reachable; only a connection
            // error, an 8-second timeout or a response code below 0 fails the check.
            connection.setInstanceFollowRedirects(false);

            int responseCode = connection.getResponseCode();

            if (responseCode < 0) {
                throw new IOException();
            }

            long endTime = SystemClock.elapsedRealtime();

            return endTime - startTime;
        } finally {
            try {
                connection.disconnect();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    private long probeStream(String url) throws IOException {
        long startTime = SystemClock.elapsedRealtime();
        StreamPlayer.PlaylistDataSource dataSource = new StreamPlayer.PlaylistDataSource(appContext);
        try {
            dataSource.resolveAndOpen(url);
            long endTime = SystemClock.elapsedRealtime();
            return endTime - startTime;
        } finally {
            // The data source is closed whether or not opening succeeded.
            dataSource.close();
        }
    }

    public void setListener(DiagnosticListener listener) {
        assertMainThread();
        // A listener set after completion is discarded, so a late caller never gets a callback.
        if (thread != null) {
            this.listener = listener;
        }
    }

    public void clearListener() {
        assertMainThread();
        listener = null;
    }

    public boolean isRunning() {
        assertMainThread();
        return thread != null;
    }

    public interface DiagnosticListener {
        void onResult(String message);
    }

}
