package com.cyvevia.audiverobase;

import android.media.AudioManager;

/**
 * Hands the service's remote control client to the audio manager, so the lock screen shows it.
 */
public class RemoteControlHelper
{
	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient)
	{
		// The constructor always sets this field, so only a null wrapper fails here.
		audioManager.registerRemoteControlClient(remoteControlClient.remoteControlClient);
	}
}
