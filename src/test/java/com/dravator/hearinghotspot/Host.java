package com.dravator.hearinghotspot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, as Android gives it to an installed app: a signed package.
 */
public class Host
{
	static Application install()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("308201") };
		return app;
	}
}
