package com.selvito.scanner.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>CLASS: AudioFocusHelper</p>
 */
@SuppressWarnings("WeakerAccess")
public class AudioFocusHelper
{
	// Focus request cache
	private static Map<AudioManager.OnAudioFocusChangeListener, AudioFocusRequest> focusRequests = new HashMap<>();
	
	
	/**
	 * Requests audio focus
	 */
	public synchronized static void requestFocus(Context context, AudioManager.OnAudioFocusChangeListener listener)
	{
		// Handle null, empty and invalid values
		if (context == null || listener == null)
		{
			return;
		}
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null)
		{
			return;
		}
		
		// Use the legacy method before Android O
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			// Before O the listener itself identifies the focus owner.
			audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		
		// Use the focus request method
		else
		{
			// Reuse the cached request for this listener
			AudioFocusRequest request = focusRequests.get(listener);
			
			// Build a new request
			if (request == null)
			{
				// With pause-when-ducked set, the system does not duck this stream, so the
				// listener must handle duck losses itself. Delayed gain is off, so a request is
				// granted or fails at once.
				request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setWillPauseWhenDucked(true).setAcceptsDelayedFocusGain(false).setOnAudioFocusChangeListener(listener).build();
				focusRequests.put(listener, request);
			}
			
			// Request focus
			audioManager.requestAudioFocus(request);
		}
	}
	
	/**
	 * Abandon audio focus
	 */
	public synchronized static void abandonFocus(Context context, AudioManager.OnAudioFocusChangeListener listener)
	{
		// Handle null, empty and invalid values
		if (context == null || listener == null)
		{
			return;
		}
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null)
		{
			return;
		}
		
		// Use the legacy method before Android O
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			audioManager.abandonAudioFocus(listener);
		}
		
		// Use the focus request method
		else
		{
			// A listener that never requested focus on O or later has nothing to abandon.
			AudioFocusRequest request = focusRequests.remove(listener);
			if (request != null)
			{
				audioManager.abandonAudioFocusRequest(request);
			}
		}
	}
}
