/*
 * Checks the main screen before any server is found. The activity is built only through create, so
 * no resume, focus or looper waiting happens. The test expects play disabled, sixteen channel
 * entries starting at "1", the searching indicator shown and a start request for
 * HearingHotspotService.
 */
package com.dravator.hearinghotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@After
	public void stopService() throws Exception
	{
		Host.stop();
	}

	// the main screen opens, the play button waits for a server, and the service is asked for
	@Test
	public void mainActivityOpensTheMainScreenAndBindsTheService()
	{
		// Only install is called, not launch, so this test grants no permissions and sets up no
		// Wi-Fi; it only signs the package and registers the service binding.
		Host.install();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

		assertFalse(((ImageButton) activity.findViewById(R.id.play)).isEnabled());
		ListView channels = (ListView) activity.findViewById(R.id.channelListView);
		assertEquals(16, channels.getAdapter().getCount());
		assertEquals("1", channels.getAdapter().getItem(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.searchingForServer).getVisibility());
		// getNextStartedService gives back the startService intents in the order they were issued,
		// so this checks the first one the activity sent.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(HearingHotspotService.class.getName(), service.getComponent().getClassName());
	}
}
