/*
 * Launches the main activity through Host and waits until check-in has filled banners, coupons,
 * PDFs and the skin. It then checks the labels, the ticker, the links, the background and the lock
 * artwork that reached the service. A second phase edits a server file so that one channel
 * description changes, then restores that file.
 */
package com.cyvevia.audiverobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravator.audiverobase.R;
import com.dravator.hearinghotspot.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest
{
	@After
	public void stopService() throws Exception
	{
		// Stops what Host started, so the next test begins from a fresh launch.
		Host.stop();
	}

	// on server found the activity checks in and shows what the server sent
	@Test
	public void checkInBringsLabelsExtrasAndSkinAndLabelUpdateReplacesLabels() throws Exception
	{
		final AVMainActivity activity = Host.launch();

		// The wait covers the second banner's image and both skin files, not just the list size,
		// so the view checks below run only after those downloads are done.
		assertTrue(Host.waitFor(15, () -> activity.localBanners.size() == 2 && activity.localBanners.get(1).hasImage
				&& activity.skinInfo != null && activity.skinInfo.hasBackgroundFile && activity.skinInfo.hasLockFile));
		assertEquals("ESPN", ((TextView) activity.findViewById(R.id.channelNumber)).getText().toString());
		assertEquals("Happy hour 4-6 pm: half-price wings", ((TextView) activity.findViewById(R.id.mainTickerText)).getText().toString());
		// Index 2 is the third channel: its abbreviation reads 03, and the composite joins that
		// abbreviation to the channel's name.
		assertEquals("03", activity.abbreviationForChannel(2));
		assertEquals("03 - Golf", activity.compositeForChannel(2));
		assertEquals(2, activity.localCoupons.size());
		assertTrue(activity.localCoupons.get(1).isSocialCoupon());
		assertEquals("Menu", activity.localPDFs.get(0).title);
		assertEquals("http://www.sportsbar.example/specials", activity.localBanners.get(0).link);
		assertTrue(Host.waitFor(5, () -> ((ImageView) activity.findViewById(R.id.mainBackground)).getDrawable() instanceof TransitionDrawable));

		// the lock image reaches the service for the remote control's artwork
		final CyveviaService service = Host.service.get();
		assertTrue(Host.waitFor(5, () -> "SKIN_LOCK_skin_lock.png".equals(service.albumArtworkFileName)));
		assertNotNull(AVSkinInfo.getAlbumArtwork(activity, service.albumArtworkFileName));

		// changeServer returns the file's previous bytes; restoring them in finally keeps the edit
		// out of later tests even when an assertion fails.
		byte[] saved = Host.changeServer("label_update.xml", "Evening news", "Late news");
		try {
			activity.openCloseSelectChannel(null);
			assertTrue(Host.waitFor(10, () -> "Late news".equals(activity.descriptionForChannel(1))));
			// The banner count stays at 2, which shows that a label update replaces only the
			// channel labels.
			assertEquals(2, activity.localBanners.size());
		}
		finally {
			Host.restoreServer("label_update.xml", saved);
		}
	}
}
