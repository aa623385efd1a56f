// Stand-in for the Facebook SDK's CallbackManager (a sign-in and share service that is not rebuilt
// here): hands an activity result back to the callback registered for its request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.Sharer;

import java.util.HashMap;

public class CallbackManager
{
	private final HashMap<Integer, FacebookCallback<Sharer.Result>> callbacks = new HashMap<Integer, FacebookCallback<Sharer.Result>>();

	public static class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager();
		}
	}

	public void registerCallback(int requestCode, FacebookCallback<Sharer.Result> callback)
	{
		callbacks.put(requestCode, callback);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		FacebookCallback<Sharer.Result> callback = callbacks.get(requestCode);
		if (callback == null)
			return false;
		// Any result but RESULT_OK counts as a cancel here, so onError never comes.
		if (resultCode == Activity.RESULT_OK)
			callback.onSuccess(new Sharer.Result());
		else
			callback.onCancel();
		return true;
	}
}
