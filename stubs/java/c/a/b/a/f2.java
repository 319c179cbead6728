/*
 * Stand-in (stubs/) for the player library's player (ExoPlayer 2, whose shrunk names are not
 * served and which has no codecs under Robolectric). Preparing opens the media source's DataSource
 * on a worker thread and reads it as a player consumes a live stream: state 2 (buffering) at once,
 * 3 (ready) when audio bytes arrive, 4 (ended) at the end of the stream. An IOException reaches the
 * listeners as a w0 before the state goes back to 1 (idle). ICY metadata blocks are taken out of
 * the stream and give the title. No sound is output: that is the device's part.
 */
package c.a.b.a;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import c.a.b.a.s2.f0;
import c.a.b.a.v2.m;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class f2 {
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<s1.e> listeners = new CopyOnWriteArrayList<>();
    private f0 mediaSource;
    private boolean playWhenReady;
    private int state = 1;
    private int audioSessionId;
    private float volume = 1.0f;
    private volatile j1 metadata;
    private volatile boolean released;

    private f2(Context context) {
        this.context = context;
    }

    public void v0(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void a0(s1.e listener) {
        listeners.add(listener);
    }

    public void u0(f0 source) {
        mediaSource = source;
    }

    public void p0() {
        state = 2;
        post(null, 2);
        final f0 source = mediaSource;
        new Thread("Player") {
            @Override
            public void run() {
                read(source);
            }
        }.start();
    }

    public int l0() {
        return state;
    }

    public int h0() {
        if (audioSessionId == 0) {
            audioSessionId = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
        }
        return audioSessionId;
    }

    public j1 i0() {
        return metadata;
    }

    public void y0(float volume) {
        this.volume = volume;
    }

    /** Stops reading; the worker closes the source at its next read. */
    public void q0() {
        released = true;
        listeners.clear();
    }

    private void setState(int newState) {
        state = newState;
        for (s1.e listener : listeners) {
            listener.P(newState);
        }
    }

    private void post(final IOException error, final int newState) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (error != null) {
                    for (s1.e listener : listeners) {
                        listener.u(new w0(error));
                    }
                }
                setState(newState);
            }
        });
    }

    private void read(f0 source) {
        m dataSource = null;
        try {
            dataSource = source.open();
            int metaInterval = icyMetaInterval(dataSource.g());
            byte[] buffer = new byte[8192];
            int untilMeta = metaInterval;
            boolean ready = false;
            while (!released) {
                int length = dataSource.b(buffer, 0, metaInterval > 0 ? Math.min(buffer.length, untilMeta) : buffer.length);
                if (length < 0) {
                    post(null, 4);
                    return;
                }
                if (length > 0 && !ready) {
                    ready = true;
                    post(null, 3);
                }
                untilMeta -= length;
                if (metaInterval > 0 && untilMeta == 0) {
                    readMetadata(dataSource);
                    untilMeta = metaInterval;
                }
            }
        } catch (IOException e) {
            post(e, 1);
        } finally {
            if (dataSource != null) {
                try {
                    dataSource.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static int icyMetaInterval(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if ("icy-metaint".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return Integer.parseInt(header.getValue().get(0).trim());
            }
        }
        return 0;
    }

    /** One length byte (in 16-byte units), then that many bytes of "StreamTitle='...';" text. */
    private void readMetadata(m dataSource) throws IOException {
        byte[] length = readFully(dataSource, 1);
        String text = new String(readFully(dataSource, (length[0] & 0xFF) * 16), StandardCharsets.UTF_8);
        Matcher matcher = STREAM_TITLE.matcher(text);
        if (matcher.find()) {
            metadata = new j1(matcher.group(1));
        }
    }

    private static byte[] readFully(m dataSource, int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int done = 0; done < count; ) {
            int length = dataSource.b(bytes, done, count - done);
            if (length < 0) {
                throw new EOFException();
            }
            done += length;
        }
        return bytes;
    }

    public static final class b_2 {
        private final Context context;

        public b_2(Context context) {
            this.context = context;
        }

        public f2 x() {
            return new f2(context);
        }
    }
}
