package com.cyvevia.audiverobase;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Routes the media buttons to MusicIntentReceiver while the app plays.
 */
public class MediaButtonHelper
{
	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver)
	{
		// The most recent registration gets the media buttons, so registering again takes them
		// back.
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
