package com.selvito.scanner.core;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;

/**
 * <p>CLASS: AudioEffects</p>
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioEffects
{
	// Loudness Enhancement
	private LoudnessEnhancer loudnessEnhancer;
	private int loudnessGain;
	private int loudnessMax;
	private boolean loudnessEnabled;
	
	// Equalizer
	private Equalizer equalizer;
	private int[] bandLevels;
	private int[] bandLevelMin;
	private int[] bandLevelMax;
	private int[] bandCenterFreqs;
	private boolean equalizerEnabled;
	
	// Audio Session
	private int currentSessionId;
	
	
	/**
	 * Creates a LoudnessEnhancer for the given audio session
	 * @param audioSessionId Audio session ID
	 */
	private void createLoudnessEnhancer(int audioSessionId)
	{
		// Any previous enhancer is released first, so a failure below leaves the field null.
		releaseLoudnessEnhancer();
		
		try
		{
			loudnessEnhancer = new LoudnessEnhancer(audioSessionId);
			applyLoudness();
		}
		catch (Exception e)
		{
			releaseLoudnessEnhancer();
		}
	}
	
	/**
	 * Creates an Equalizer for the given audio session
	 * @param audioSessionId Audio session ID
	 */
	private void createEqualizer(int audioSessionId)
	{
		releaseEqualizer();
		
		try
		{
			// Priority 0; if construction throws, the catch leaves no equalizer.
			equalizer = new Equalizer(0, audioSessionId);
			applyEqualizer();
		}
		catch (Exception e)
		{
			releaseEqualizer();
		}
	}
	
	/**
	 * Creates an audio track used for capabilities check
	 * @return Dummy AudioTrack instance
	 */
	private AudioTrack createTestTrack()
	{
		AudioTrack test = null;

		try
		{
			AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
			// 8-bit mono PCM at 8000 Hz with an 8000-byte buffer holds one second of audio, and it
			// is used only to obtain a session id. Returns null on failure.
			AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_8BIT).setSampleRate(8000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
			test = new AudioTrack(attributes, format, 8000, AudioTrack.MODE_STATIC, 0);
		}
		catch (Exception e)
		{
			// Ignore
		}
		
		return test;
	}
	
	/**
	 * Releases the LoudnessEnhancer
	 */
	private void releaseLoudnessEnhancer()
	{
		if (loudnessEnhancer != null)
		{
			try
			{
				loudnessEnhancer.release();
			}
			catch (Exception e)
			{
				// Ignore
			}
			
			loudnessEnhancer = null;
		}
	}
	
	/**
	 * Releases the Equalizer
	 */
	private void releaseEqualizer()
	{
		if (equalizer != null)
		{
			try
			{
				equalizer.release();
			}
			catch (Exception e)
			{
				// Ignore
			}
			
			equalizer = null;
		}
	}
	
	
	/**
	 * Determine the default LoudnessEnhancer values
	 */
	private void probeLoudness()
	{
		// Initialize local fields
		AudioTrack test = null;
		LoudnessEnhancer dummy = null;
		int audioSessionId = 0;
		
		// Defaults are reset first, so any failure leaves loudness disabled with a max of 0.
		loudnessEnabled = false;
		loudnessGain = 0;
		loudnessMax = 0;
		
		// Initialize capabilities
		try
		{
			// Create audio track
			test = createTestTrack();
			if (test == null)
			{
				return;
			}
			
			// Get audio session ID
			audioSessionId = test.getAudioSessionId();
			
			// Create loudness enhancer
			dummy = new LoudnessEnhancer(audioSessionId);
			
			// Loudness is supported, use the default max gain
			loudnessMax = 2500;
		}
		catch (Exception e)
		{
			// Loudness not supported
			return;
		}
		finally
		{
			// Release the resources
			if (dummy != null)
			{
				try
				{
					dummy.release();
				}
				catch (Exception e)
				{
					// Not used
				}
			}
			if (test != null)
			{
				try
				{
					test.release();
				}
				catch (Exception e)
				{
					// Not used
				}
			}
		}
	}
	
	/**
	 * Determine the default Equalizer values
	 */
	private void probeEqualizer()
	{
		// Initialize local fields
		AudioTrack test = null;
		Equalizer dummy = null;
		int audioSessionId = 0;
		
		equalizerEnabled = false;
		// Empty arrays keep the getters and setters in bounds when probing fails.
		bandLevels = new int[0];
		bandCenterFreqs = new int[0];
		bandLevelMin = new int[0];
		bandLevelMax = new int[0];
		
		// Initialize capabilities
		try
		{
			// Create audio track
			test = createTestTrack();
			if (test == null)
			{
				return;
			}
			
			// Get audio session ID
			audioSessionId = test.getAudioSessionId();
			
			// Create equalizer
			dummy = new Equalizer(0, audioSessionId);
			
			// Determine how many bands there are
			short newBandCount = dummy.getNumberOfBands();
			// A negative count is clamped to 0 so the array sizes below stay valid.
			if (newBandCount < 0)
			{
				newBandCount = 0;
			}
			
			// Initialize band count and allocate local fields
			int[] newBandLevels = new int[newBandCount];
			int[] newBandLevelMin = new int[newBandCount];
			int[] newBandLevelMax = new int[newBandCount];
			int[] newBandCenterFreqs = new int[newBandCount];
			
			for (short bandIndex = 0; bandIndex < newBandCount; bandIndex++)
			{
				// Store the band min and max range
				short[] bandMinMax = dummy.getBandLevelRange();
				newBandLevelMin[bandIndex] = bandMinMax[0];
				newBandLevelMax[bandIndex] = bandMinMax[1];
				newBandCenterFreqs[bandIndex] = dummy.getCenterFreq(bandIndex);
			}
			
			// Store the new details
			bandLevels = newBandLevels;
			bandLevelMin = newBandLevelMin;
			bandLevelMax = newBandLevelMax;
			bandCenterFreqs = newBandCenterFreqs;
		}
		catch (Exception e)
		{
			// Ignore
		}
		finally
		{
			// Release the resources
			if (dummy != null)
			{
				try
				{
					dummy.release();
				}
				catch (Exception e)
				{
					// Not used
				}
			}
			if (test != null)
			{
				try
				{
					test.release();
				}
				catch (Exception e)
				{
					// Not used
				}
			}
		}
	}
	
	/**
	 * Apply the loudness gain values to the input audio
	 */
	private void applyLoudness()
	{
		if (loudnessEnhancer != null)
		{
			try
			{
				// Gain is set before enabling, so the enhancer never runs with a stale gain.
				loudnessEnhancer.setTargetGain(loudnessGain);
				loudnessEnhancer.setEnabled(loudnessEnabled);
			}
			catch (Exception e)
			{
				// Ignore
			}
		}
	}
	
	/**
	 * Apply the equalizer band gain values to the input audio
	 */
	private void applyEqualizer()
	{
		if (equalizer != null)
		{
			try
			{
				for (int i = 0; i < bandLevels.length; i++)
				{
					short bandIndex = (short)i;
					// The cast cannot overflow, because levels are clamped to min and max values
					// that were read as shorts.
					short bandLevel = (short)bandLevels[bandIndex];
					equalizer.setBandLevel(bandIndex, bandLevel);
				}
				
				equalizer.setEnabled(equalizerEnabled);
			}
			catch (Exception e)
			{
				// Ignore
			}
		}
	}
	
	
	/**
	 * Constructor
	 */
	public AudioEffects()
	{
		// Determine device capabilities
		probeEqualizer();
		// Both probes reset their own state, so this order does not matter.
		probeLoudness();
	}
	
	/**
	 * Sets the audio session ID
	 */
	public void setSessionId(int sessionId)
	{
		// Check if changed
		if (sessionId == currentSessionId)
		{
			return;
		}
		
		// Recreate effects
		reset();
		// An id of 0 only releases the effects, and currentSessionId stays 0.
		if (sessionId != 0)
		{
			// The new effects take the stored settings through applyEqualizer and applyLoudness.
			createEqualizer(sessionId);
			createLoudnessEnhancer(sessionId);
			currentSessionId = sessionId;
		}
	}
	
	/**
	 * Resets the instance back to an empty state
	 */
	public void reset()
	{
		currentSessionId = 0;
		releaseEqualizer();
		releaseLoudnessEnhancer();
	}
	
	/**
	 * Determines if loudness enhancing is enabled
	 */
	public boolean isLoudnessEnabled()
	{
		return loudnessEnabled;
	}
	
	/**
	 * Returns the gain value in millibels
	 */
	public int getLoudnessGain()
	{
		return loudnessGain;
	}
	
	/**
	 * Returns the greatest valid gain value in millibels
	 */
	public int getLoudnessMax()
	{
		return loudnessMax;
	}
	
	/**
	 * Returns the number of bands in the equalizer
	 */
	public int getBandCount()
	{
		return bandLevels.length;
	}
	
	/**
	 * Returns the specified band center value in milliHertz
	 */
	public int getBandCenterFreq(int bandIndex)
	{
		// An out-of-range index returns 0 instead of throwing.
		if (bandIndex >= 0 && bandIndex < bandCenterFreqs.length)
		{
			return bandCenterFreqs[bandIndex];
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Returns the specified band gain value in millibels
	 */
	public int getBandLevel(int bandIndex)
	{
		if (bandIndex >= 0 && bandIndex < bandLevels.length)
		{
			return bandLevels[bandIndex];
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Returns the greatest valid band gain value in millibels
	 */
	public int getBandMax(int bandIndex)
	{
		if (bandIndex >= 0 && bandIndex < bandLevelMax.length)
		{
			return bandLevelMax[bandIndex];
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Returns the smallest valid band gain value in millibels
	 */
	public int getBandMin(int bandIndex)
	{
		if (bandIndex >= 0 && bandIndex < bandLevelMin.length)
		{
			return bandLevelMin[bandIndex];
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Determines if equalizer is enabled
	 */
	public boolean isEqualizerEnabled()
	{
		return equalizerEnabled;
	}
	
	/**
	 * Enable or disable loudness enhancing
	 */
	public void setLoudnessEnabled(boolean enabled)
	{
		loudnessEnabled = enabled;
		applyLoudness();
	}
	
	/**
	 * Sets the loudness gain in millibels
	 */
	public void setLoudnessGain(int gain)
	{
		if (gain < 0)
		{
			gain = 0;
		}
		if (gain > loudnessMax)
		{
			gain = loudnessMax;
		}
		
		loudnessGain = gain;
		applyLoudness();
	}
	
	/**
	 * Sets the specified equalizer band value in millibels
	 */
	public void setBandLevel(int bandIndex, int level)
	{
		// An out-of-range index is ignored, and the level is clamped to that band's range.
		if (bandIndex >= 0 && bandIndex < bandLevels.length)
		{
			if (level < bandLevelMin[bandIndex])
			{
				level = bandLevelMin[bandIndex];
			}
			if (level > bandLevelMax[bandIndex])
			{
				level = bandLevelMax[bandIndex];
			}
			
			bandLevels[bandIndex] = level;
			applyEqualizer();
		}
	}
	
	/**
	 * Enable or disable the equalizer
	 */
	public void setEqualizerEnabled(boolean enabled)
	{
		equalizerEnabled = enabled;
		applyEqualizer();
	}
}
