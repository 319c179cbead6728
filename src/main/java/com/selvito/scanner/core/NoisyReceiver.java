package com.selvito.scanner.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * <p>CLASS: NoisyReceiver</p>
 */
@SuppressWarnings("WeakerAccess")
public class NoisyReceiver
{
	// Local fields
	private BroadcastReceiver noisyReceiver;
	private NoisyListener listener;
	private Context context;
	
	
	/**
	 * <p>INTERFACE: NoisyListener</p>
	 */
	public interface NoisyListener
	{
		// Event handlers
		void onBecomingNoisy();
	}
	
	
	/**
	 * Constructor
	 * @param context The context used to register the receiver
	 * @param listener Listener notified when audio is becoming noisy
	 */
	public NoisyReceiver(Context context, final NoisyListener listener)
	{
		// Handle null arguments
		if (context == null || listener == null)
		{
			// throw null raises a NullPointerException.
			throw null;
		}
		
		// Initialize fields
		this.context = context.getApplicationContext();
		this.listener = listener;
		
		// Initialize the noisy receiver
		noisyReceiver = new BroadcastReceiver()
		{
			/**
			 * onReceive
			 */
			@Override
			public void onReceive(Context context, Intent intent)
			{
				NoisyReceiver.this.listener.onBecomingNoisy();
			}
		};
		
		// This broadcast arrives when audio output is about to move to the speaker, for example
		// when headphones are unplugged.
		this.context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}
}
