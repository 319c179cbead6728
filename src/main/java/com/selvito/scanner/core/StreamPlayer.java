/*
 * Plays one network audio url through ExoPlayer and reports state and errors to a StateListener,
 * passing itself so the listener can ignore a player it has replaced. ExoPlayer's four states
 * collapse into stopped, loading and playing. Bytes come from PlaylistDataSource, which opens the
 * url with HttpURLConnection, follows redirects itself, and for an M3U, PLS, XSPF or HTML response
 * reads the body for the first stream url and opens that instead. read then passes bytes straight
 * from whichever connection is open. release ends a session and may be called any number of times.
 */
package com.selvito.scanner.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebSettings;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StreamPlayer {
    public interface StateListener {
        void onStateChanged(StreamPlayer player, int state);
        void onError(StreamPlayer player, Exception e);
    }

    public static final int STATE_STOPPED = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_PLAYING = 2;

    private Context context;
    private SimpleExoPlayer exoPlayer;
    private StateListener listener;

    /**
     * ExoPlayer asks this factory for data sources, and each call gets a new PlaylistDataSource
     * with its own connection state.
     */
    public static class DataSourceFactory implements DataSource.Factory {
        private Context context;

        public DataSourceFactory(Context context) {
            this.context = context;
        }

        @Override
        public DataSource createDataSource() {
            return new PlaylistDataSource(context);
        }
    }

    public static class PlaylistDataSource implements DataSource {
        private Context context;
        /**
         * The currently open hop; openConnection replaces both fields on each request and
         * closeConnection nulls them.
         */
        private HttpURLConnection connection;
        private InputStream stream;

        public PlaylistDataSource(Context context) {
            this.context = context;
        }

        /**
         * Close errors are ignored and both fields are nulled, so calling again, or before any
         * open, does nothing.
         */
        private void closeConnection() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) { }

                stream = null;
            }

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) { }

                connection = null;
            }
        }

        private String getMimeType() {
            // Parameters after ';' are cut off, so "audio/x-scpls; charset=UTF-8" becomes
            // "audio/x-scpls". No Content-Type gives "", which resolveAndOpen plays as a direct
            // stream.
            String mimeType = connection.getContentType();

            if (mimeType == null) {
                mimeType = "";
            } else {
                int index = mimeType.indexOf(';');

                if (index >= 0) {
                    mimeType = mimeType.substring(0, index);
                }
            }

            return mimeType;
        }

        private void openConnection(String url) throws IOException {
            // Asks the previous connection for its User-Agent request property before the loop's
            // closeConnection discards it; a value found is sent again on the new request.
            String userAgent = null;

            if (connection != null) {
                userAgent = connection.getRequestProperty("User-Agent");
            }

            int redirectCount = 0;

            while (true) {
                closeConnection();

                // Each hop is a fresh connection with 8 second connect and read timeouts, no cache
                // and automatic redirects off, so the redirects are handled below.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);

                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }

                // Asks the server for in-band ICY metadata. Request properties must be set before
                // getResponseCode, which sends the request.
                connection.setRequestProperty("Icy-MetaData", "1");

                int statusCode = connection.getResponseCode();

                // Only 200 counts as success; any other status that is not a redirect throws an
                // IOException such as "404 Not Found".
                if (statusCode == 200) {
                    break;
                }

                if (statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307 || statusCode == 308) {
                    String location = connection.getHeaderField("Location");

                    // The post-increment allows ten redirects: counts 0 to 9 pass and the eleventh
                    // redirect sees 10 and throws, as does any redirect without a Location.
                    if (location == null || redirectCount++ >= 10) {
                        String message = connection.getResponseMessage();
                        throw new IOException(statusCode + " " + (message != null ? message : ""));
                    }

                    /*
                     * Redirects from the app's own service may name the user agent for the next request.
                     */
                    if (url.startsWith(TaskEngine.BASE_URL)) {
                        // The header replaces any earlier agent, so a hop without it sends no
                        // custom agent next; the literal *WebView* is swapped for the device's
                        // default WebView agent.
                        userAgent = connection.getHeaderField("X-Redirect-UA");

                        if (context != null && "*WebView*".equals(userAgent)) {
                            userAgent = WebSettings.getDefaultUserAgent(context);
                        }
                    }

                    // Location is resolved against the current url, so a relative target such as
                    // /stream works.
                    url = new URL(new URL(url), location).toString();

                    continue;
                }

                String message = connection.getResponseMessage();
                throw new IOException(statusCode + " " + (message != null ? message : ""));
            }

            // The stream stays open for read or for a parser to consume.
            stream = connection.getInputStream();
        }

        private String parseHtmlAudioSource() throws IOException {
            String result = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            while ((result = reader.readLine()) != null) {
                int left, right;

                if ((left = result.indexOf("<audio")) >= 0 && (left = result.indexOf("src=\"", left + 6)) >= 0 && (right = result.indexOf("\"", left + 5)) >= 0) {
                    result = result.substring(left + 5, right);
                    break;
                }
            }

            return result;
        }

        private String parseM3uUrl() throws IOException {
            String result = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            while ((result = reader.readLine()) != null) {
                if (result.startsWith("http://") || result.startsWith("https://")) {
                    break;
                }
            }

            return result;
        }

        private String parsePlsUrl() throws IOException {
            final String PREFIX = "File1=";
            String result = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            while ((result = reader.readLine()) != null) {
                if (result.startsWith(PREFIX)) {
                    result = result.substring(PREFIX.length());
                    break;
                }
            }

            return result;
        }

        /**
         * Returns the text between the first <location> and </location> pair found on a single
         * line; a tag split across lines is not matched.
         */
        private String parseXspfLocation() throws IOException {
            final String START_TAG = "<location>";
            final String END_TAG = "</location>";
            String result = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            while ((result = reader.readLine()) != null) {
                int left, right;

                if ((left = result.indexOf(START_TAG)) >= 0 && (right = result.indexOf(END_TAG, left + START_TAG.length())) >= 0) {
                    result = result.substring(left + START_TAG.length(), right);
                    break;
                }
            }

            return result;
        }

        /*
         * DataSource overrides
         */
        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Reads straight from the open stream; its -1 at end of input matches ExoPlayer's
            // end-of-input result.
            return stream.read(buffer, offset, length);
        }

        @Override
        public void close() {
            closeConnection();
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // The DataSpec position and length are not used; each open starts at the beginning of
            // the url.
            return resolveAndOpen(dataSpec.uri.toString());
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            // Headers of the last hop, or an empty map before open or after close.
            return connection != null ? connection.getHeaderFields() : Collections.emptyMap();
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {

        }

        @Override
        public Uri getUri() {
            // The url of the last opened hop, after redirects and playlist resolution; null when
            // closed.
            return connection != null ? Uri.parse(connection.getURL().toString()) : null;
        }

        /*
         * Opens the url and, for playlist and page types, opens the stream they point to.
         */
        public long resolveAndOpen(String url) throws IOException {
            openConnection(url);
            String urlResult = null;

            // Mime types must match exactly as written. Any other type, including plain audio and
            // an empty type, plays from the first connection, and -1 tells ExoPlayer the length is
            // unknown.
            switch (getMimeType()) {
            case "audio/mpegurl":
            case "audio/x-mpegurl":
                urlResult = parseM3uUrl();
                break;
            case "audio/x-scpls":
                urlResult = parsePlsUrl();
                break;
            case "application/xspf+xml":
            case "text/xml":
                urlResult = parseXspfLocation();
                break;
            case "text/html":
                urlResult = parseHtmlAudioSource();
                break;
            default:
                return -1;
            }

            // The resolved url replaces the playlist connection and is not resolved again, so its
            // bytes go to the player whatever its type.
            openConnection(urlResult);

            return -1;
        }
    }

    public StreamPlayer(Context context, StateListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public int getAudioSessionId() {
        // 0 before play or after release.
        return exoPlayer != null ? exoPlayer.getAudioSessionId() : 0;
    }

    public int getPlaybackState() {
        // STATE_STOPPED is also returned when there is no player.
        int result = STATE_STOPPED;

        if (exoPlayer != null) {
            /*
             * Buffering and ready map to loading and playing.
             */
            switch (exoPlayer.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                result = STATE_LOADING;
                break;
            case Player.STATE_READY:
                result = STATE_PLAYING;
                break;
            }
        }

        // ExoPlayer idle and ended also stay STATE_STOPPED, which MediaEngine treats as the end of
        // the session.
        return result;
    }

    public String getStreamTitle() {
        String result = null;

        // A title is offered only while playing, and an empty title reads as null.
        if (getPlaybackState() == STATE_PLAYING) {
            MediaMetadata metadata = exoPlayer.getMediaMetadata();

            if (metadata != null && metadata.title != null && metadata.title.length() > 0) {
                result = metadata.title.toString();
            }
        }

        return result;
    }

    public void play(String url) {
        // Any earlier ExoPlayer is released first, so one StreamPlayer never drives two; a null
        // url leaves it released.
        release();

        if (url == null) {
            return;
        }

        exoPlayer = new SimpleExoPlayer.Builder(context).build();
        // Playback begins as soon as prepare has buffered enough, with no separate start call.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (listener != null) {
                    // Reports the mapped state, not ExoPlayer's raw value, on every ExoPlayer
                    // state change.
                    listener.onStateChanged(StreamPlayer.this, getPlaybackState());
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (listener != null) {
                    listener.onError(StreamPlayer.this, error);
                }
            }
        });

        // Every load goes through DataSourceFactory, so playlist urls are resolved inside the data
        // source rather than by ExoPlayer.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DataSourceFactory(context)).createMediaSource(MediaItem.fromUri(url));

        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
    }

    public void setVolume(float volume) {
        if (exoPlayer != null) {
            exoPlayer.setVolume(volume);
        }
    }

    /**
     * Repeated calls do nothing further, and afterwards getPlaybackState reports STATE_STOPPED.
     */
    public void release() {
        if (exoPlayer != null) {
            exoPlayer.release();
        }

        exoPlayer = null;
    }
}
