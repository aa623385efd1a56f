/*
 * Launches the app through Host with Wi-Fi connected, then waits up to ten seconds for the play
 * button to be enabled. Only after that does it check the hidden searching indicator, the site
 * name, the three channels and the marker file in the app's files folder.
 */
package com.dravator.hearinghotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest
{
	@After
	public void stopService() throws Exception
	{
		Host.stop();
	}

	// the service finds the server by multicast and the main screen follows
	@Test
	public void serviceFindsTheServerAndEnablesPlay() throws Exception
	{
		final MainActivity activity = Host.launch();

		assertTrue(Host.waitFor(10, () -> activity.findViewById(R.id.play).isEnabled()));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.searchingForServer).getVisibility());
		assertEquals("Sports Bar on Main", activity.siteName);
		assertEquals(3, activity.channelAdapter.getCount());
		assertTrue(new File(activity.getFilesDir(), "com.cyvevia.cyvevia.multicast_successful").exists());
	}
}
