package com.cyvevia.audiverobase;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Holds the platform's RemoteControlClient for the service: transport flags, playback state and
 * the lock screen's metadata.
 */
public class RemoteControlClientCompat
{
	/**
	 * Left package-visible so RemoteControlHelper can hand this client to the audio manager.
	 */
	RemoteControlClient remoteControlClient;

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent)
	{
		// The lock screen's transport buttons fire this pending intent.
		remoteControlClient = new RemoteControlClient(mediaButtonIntent);
	}

	public void setTransportControlFlags(int flags)
	{
		remoteControlClient.setTransportControlFlags(flags);
	}

	public void setPlaybackState(int state)
	{
		remoteControlClient.setPlaybackState(state);
	}

	/**
	 * True discards the metadata already set; false keeps it, and the puts overwrite only their
	 * own keys.
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty)
	{
		return new MetadataEditorCompat(remoteControlClient.editMetadata(startEmpty));
	}

	/**
	 * Chains the metadata calls onto the platform's editor; apply sends them all at once.
	 */
	public class MetadataEditorCompat
	{
		private final RemoteControlClient.MetadataEditor editor;

		MetadataEditorCompat(RemoteControlClient.MetadataEditor metadataEditor)
		{
			editor = metadataEditor;
		}

		public MetadataEditorCompat putString(int key, String value)
		{
			editor.putString(key, value);
			// Returns itself so that puts can be chained before apply.
			return this;
		}

		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap)
		{
			editor.putBitmap(key, bitmap);
			return this;
		}

		public void apply()
		{
			// Nothing put reaches the lock screen until this runs.
			editor.apply();
		}
	}
}
