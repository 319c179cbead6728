/*
 * Mirrors the shared MediaEngine in a foreground notification and a MediaSession. Notification
 * buttons send PendingIntents back to this service; onStartCommand maps each action to an engine
 * call and then rebuilds the notification, while session transport callbacks call the engine
 * directly. onCreate sets up the engine, session and icon that updateNotification needs, and
 * onDestroy releases the session and icon. When no media URL is loaded, updateNotification removes
 * the notification and stops the service.
 */
package com.selvito.scanner.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.selvito.scanner.R;

/**
 * <p>CLASS: MediaService</p>
 */
@SuppressWarnings("WeakerAccess")
public class MediaService extends Service
{
	// Action Intent Types
	public static final String STOP_ACTION = MediaService.class.getName() + ".ACTION_STOP";
	/**
	 * Each action string is prefixed with the class name; onStartCommand compares against these,
	 * and the play/pause button picks PAUSE_ACTION or RESUME_ACTION.
	 */
	public static final String PAUSE_ACTION = MediaService.class.getName() + ".ACTION_PAUSE";
	public static final String RESUME_ACTION = MediaService.class.getName() + ".ACTION_RESUME";
	
	// Local fields
	private MediaEngine engine;
	/**
	 * Created in onCreate; its token ties the notification's media style to this session, and its
	 * state is refreshed on each updateNotification that finds media loaded.
	 */
	private MediaSession mediaSession;
	private Bitmap largeIcon;
	
	
	/**
	 * <p>MediaControlCallback</p>
	 */
	private class MediaControlCallback extends MediaSession.Callback
	{
		/**
		 * onPause
		 */
		@Override
		public void onPause()
		{
			// Same engine call as PAUSE_ACTION in onStartCommand, so a transport-control pause
			// behaves like the notification button.
			engine.stopMedia();
		}
		
		/**
		 * onPlay
		 */
		@Override
		public void onPlay()
		{
			engine.playMedia();
		}
		
		/**
		 * onStop
		 */
		@Override
		public void onStop()
		{
			// Stop unloads media, matching STOP_ACTION, so the next updateNotification finds no
			// media URL.
			engine.unloadMedia();
		}
	}
	
	
	/**
	 * createActionIntent
	 */
	private PendingIntent createActionIntent(String action)
	{
		Intent intent = new Intent(this, getClass());
		intent.setAction(action);
		// Every action shares request code 1 and flags 0; the PendingIntents stay distinct because
		// their intents differ in action.
		return PendingIntent.getService(this, 1, intent, 0);
	}
	
	/**
	 * createContentIntent
	 */
	private PendingIntent createContentIntent()
	{
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		
		if (intent != null && intent.getComponent() != null)
		{
			intent.setPackage(null);
		}
		
		return PendingIntent.getActivity(this, 1001, intent, 0);
	}
	
	/**
	 * updateNotification
	 */
	@SuppressLint("WrongConstant")
	@SuppressWarnings("deprecation")
	private void updateNotification()
	{
		// Get the media details
		String mediaTitle = null;
		String artistText = null;
		// Only a ScannerItem tag supplies title and region text; any other tag, or none, falls
		// back to the app name and an empty line.
		Object mediaInfo = engine.getMediaTag();
		
		if (mediaInfo instanceof ScannerItem)
		{
			ScannerItem programInfo = (ScannerItem)mediaInfo;
			mediaTitle = programInfo.getTitle();
			artistText = programInfo.getRegionText();
		}
			
		// Ensure the title and artist do not contain nulls
		if (mediaTitle == null || mediaTitle.length() == 0)
		{
			mediaTitle = getString(R.string.app_name);
		}
		if (artistText == null)
		{
			artistText = "";
		}
		// Read once, so the button, chronometer and playback state below all reflect the same
		// moment.
		boolean isPlaying = engine.isActive();
		
		// Create the builder
		Notification.Builder builder = new Notification.Builder(this);
		
		// Basic properties
		builder.setWhen(0);
		builder.setColor(getResources().getColor(R.color.blue));
		builder.setOngoing(true);
		builder.setShowWhen(false);
		builder.setCategory(Notification.CATEGORY_TRANSPORT);
		builder.setSmallIcon(R.drawable.icon_notification);
		builder.setLargeIcon(largeIcon);
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		
		// Visible content
		builder.setContentText(artistText);
		builder.setContentTitle(mediaTitle);
		builder.setContentIntent(createContentIntent());
		
		// Android Oreo Channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Creating a channel whose id already exists does not add a second one, so repeating
			// this on every update leaves a single channel.
			NotificationChannel channel = new NotificationChannel("MEDIA", getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager notifMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			if (notifMgr != null)
			{
				notifMgr.createNotificationChannel(channel);
			}
			builder.setChannelId(channel.getId());
			builder.setColorized(false);
		}
		
		// Media Controls
		Notification.MediaStyle mediaStyle = new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken());
		// Indexes 0 and 1 refer to the two addAction calls below, play/pause then stop, so their
		// order must stay.
		mediaStyle.setShowActionsInCompactView(0, 1);
		builder.setStyle(mediaStyle);
		
		// Media Buttons
		int buttonIcon = isPlaying ? R.drawable.icon_pause : R.drawable.icon_play;
		String buttonLabel = getString(isPlaying ? R.string.action_pause : R.string.action_play);
		String buttonActionType = isPlaying ? PAUSE_ACTION : RESUME_ACTION;
		builder.addAction(buttonIcon, buttonLabel, createActionIntent(buttonActionType));
		builder.addAction(R.drawable.icon_stop, getString(R.string.action_stop), createActionIntent(STOP_ACTION));
		
		// Build the notification
		Notification notification = builder.build();
		
		// Sleep timer countdown chronometer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isPlaying)
		{
			long sleepTime = engine.getSleepTimerRemaining();
			
			if (sleepTime > 0)
			{
				// The timestamp is set to the timer's end so the chronometer counts down to it;
				// for example, 90000 ms left shows 1:30 and falls to zero.
				notification.when = System.currentTimeMillis() + sleepTime;
				notification.extras.putBoolean(Notification.EXTRA_SHOW_CHRONOMETER, true);
				notification.extras.putBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN, true);
			}
		}
		
		// Display the notification
		startForeground(1, notification);
			
		// Check the media URL (cancel notification if nothing is loaded)
		if (engine.getMediaUrl() == null)
		{
			// The notification has just been posted with startForeground even though nothing is
			// loaded; it is removed here, then stopSelf runs and the return skips the session
			// update.
			try
			{
				stopForeground(true);
			}
			catch (Exception e)
			{
				// Ignore
			}
			
			stopSelf();
			return;
		}
			
		// Set the current state and metadata
		mediaSession.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, mediaTitle).putString(MediaMetadata.METADATA_KEY_ARTIST, artistText).build());
		// Position -1 marks it unknown; speed is 1 while playing and 0 when paused.
		PlaybackState.Builder builderState = isPlaying ? new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, -1, 1f) : new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, -1, 0f);
		// The advertised actions match what MediaControlCallback handles: pause or play, depending
		// on state, plus stop.
		long stateActions = isPlaying ? PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP : PlaybackState.ACTION_PLAY | PlaybackState.ACTION_STOP;
		builderState.setActions(stateActions);
		mediaSession.setPlaybackState(builderState.build());
		mediaSession.setActive(true);
	}
	
	
	/**
	 * onBind
	 */
	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * onCreate
	 */
	@SuppressLint("WrongConstant")
	@Override
	public void onCreate()
	{
		Logger.logFormat("MediaService %08X - onCreate", System.identityHashCode(this));
		engine = MediaEngine.getInstance(this);
		mediaSession = new MediaSession(this, "MEDIA");
		// These flags route media buttons and transport controls to MediaControlCallback.
		mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mediaSession.setCallback(new MediaControlCallback());
		largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification_big);
	}
	
	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy()
	{
		Logger.logFormat("MediaService %08X - onDestroy", System.identityHashCode(this));
		
		if (mediaSession != null)
		{
			// Both fields are nulled after release; updateNotification dereferences mediaSession,
			// so it must not run after this.
			mediaSession.release();
			mediaSession = null;
		}
		if (largeIcon != null)
		{
			largeIcon.recycle();
			largeIcon = null;
		}
	}
	
	/**
	 * onStartCommand
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Get the action
		String action = intent != null ? intent.getAction() : null;
		Logger.logFormat("MediaService %08X - onStartCommand: %s", System.identityHashCode(this), action != null ? action : "<NULL>");
		
		// Handle the action
		if (STOP_ACTION.equals(action))
		{
			engine.unloadMedia();
		}
		else if (PAUSE_ACTION.equals(action))
		{
			engine.stopMedia();
		}
		else if (RESUME_ACTION.equals(action))
		{
			engine.playMedia();
		}
		
		// Runs for every command, including a null intent or an unknown action that matched no
		// branch above.
		updateNotification();
		// START_NOT_STICKY: the system does not restart the service on its own after killing it.
		return START_NOT_STICKY;
	}
}
