// Stand-in for the Facebook SDK's ShareDialog (a sign-in and share service that is not rebuilt
// here): the link goes to Android's share sheet, and its result comes back through the activity's
// onActivityResult into the CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog
{
	public static final int REQUEST_CODE = 0xface;
	private final Activity activity;

	public ShareDialog(Activity activity)
	{
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType)
	{
		return contentType == ShareLinkContent.class;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback)
	{
		callbackManager.registerCallback(REQUEST_CODE, callback);
	}

	public void show(ShareLinkContent content)
	{
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, content.contentTitle);
		send.putExtra(Intent.EXTRA_TEXT, content.contentDescription + " " + content.contentUrl);
		activity.startActivityForResult(Intent.createChooser(send, content.contentTitle), REQUEST_CODE);
	}
}
