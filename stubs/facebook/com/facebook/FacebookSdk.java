// Stand-in for the Facebook SDK (a sign-in and share service that is not rebuilt here): nothing to
// set up, since sharing goes through Android's share sheet.
package com.facebook;

import android.content.Context;

public class FacebookSdk
{
	public static void sdkInitialize(Context applicationContext)
	{
	}
}
