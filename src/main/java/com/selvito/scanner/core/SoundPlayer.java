/*
 * Loads every .ogg file in the sounds asset folder into one SoundPool when first constructed, and
 * plays each by its file name without the extension. A single process-wide instance, built from
 * the application context, owns both the pool and the clip map. Each clip remembers the stream it
 * last started, so replaying it first stops that stream. Keys with no loaded clip are ignored by
 * play.
 */
package com.selvito.scanner.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SoundPlayer {
  private static SoundPlayer instance;

  public static synchronized SoundPlayer getInstance(Context ctx) {
    if (instance == null) {
      instance = new SoundPlayer(ctx);
    }
    return instance;
  }

  /**
   * streamId is -1 when no stream started by this clip is recorded.
   */
  private class SoundClip {
    private int soundId;
    private int streamId;

    public SoundClip(AssetFileDescriptor file) {
      // SoundPool loads in the background, so a clip may not sound until loading finishes.
      this.soundId = pool.load(file, 1);
      this.streamId = -1;
    }
    public void play() {
      stop();
      this.streamId = pool.play(this.soundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }
    public void stop() {
      if (streamId >= 0) {
        pool.stop(streamId);
        streamId = -1;
      }
    }
  }

  private Map<String, SoundClip> clips;

  private SoundPool pool;

  private SoundPlayer(Context rootCtx) {
    Context ctx = rootCtx.getApplicationContext(); /* use the application context */
    this.clips = new HashMap<>();
    // At most four streams play at once across all clips.
    this.pool = new SoundPool.Builder().
      setMaxStreams(4).
      setAudioAttributes(new AudioAttributes.Builder().
        setUsage(AudioAttributes.USAGE_MEDIA).
        setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).
        build()).
      build();
    try {
      AssetManager am = ctx.getAssets();
      String[] assets = am.list("sounds");
      if (assets == null) {
        throw new IOException();
      }
      for (String fn : assets) {
        if (fn.endsWith(".ogg")) {
          AssetFileDescriptor afd = null;
          try {
            afd = am.openFd(new File("sounds", fn).getPath());
            // Drops the four-character ".ogg" suffix, so "beep.ogg" becomes key "beep".
            String key = fn.substring(0, fn.length() - 4);
            SoundClip value = new SoundClip(afd);
            clips.put(key, value);
          } catch (IOException ex) {
            // Skip sounds that cannot be opened
          } finally {
            // The descriptor is closed on both success and failure paths.
            try {
              if (afd != null) {
                afd.close();
              }
            } catch (IOException ex) {
            }
          }
        }
      }
    } catch (IOException ex) {
    }
  }

  public void play(String key) {
    SoundClip element = this.clips.get(key);
    if (element != null) {
      element.play();
    }
  }

  /**
   * An unknown or null key stops every clip instead.
   */
  public void stop(String key) {
    SoundClip element = this.clips.get(key);
    if (element != null) {
      element.stop();
    } else {
      for (SoundClip current : this.clips.values()) {
        current.stop();
      }
    }
  }

}
