/*
 * Wraps a SoundPool on the music stream. add loads a resource and returns a sound ID, play starts
 * that sound at the device's current music volume and returns a stream ID, and stop halts that
 * stream.
 */
package com.milelor.jexam.s001;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class Sound
{
	private SoundPool mSoundPool;
	private AudioManager mAudioManager;

	public Sound(Context context, int maxStreams)
	{
		mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);

		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public int add(Context context, int resId)
	{
		return mSoundPool.load(context, resId, 1);
	}

	public int play(int soundID, int loop, float rate)
	{
		// The current music level divided by its maximum, for example 7 of 15 giving about 0.47,
		// is used for both channels.
		float volume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
			/ mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		return mSoundPool.play(soundID, volume, volume, 1, loop, rate);
	}

	public int play(int soundID)
	{
		return play(soundID, 0, 1.0f);
	}

	public void stop(int streamID)
	{
		mSoundPool.stop(streamID);
	}
}
