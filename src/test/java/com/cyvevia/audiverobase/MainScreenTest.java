package com.cyvevia.audiverobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravator.audiverobase.R;
import com.dravator.hearinghotspot.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	@After
	public void stopService()
	{
		Host.stop();
	}

	static AVMainActivity found() throws Exception
	{
		final AVMainActivity activity = Host.launch();
		assertTrue(Host.waitFor(15, () -> activity.localCoupons.size() == 2 && activity.localCoupons.get(1).hasImage
				&& activity.localPDFs.size() == 1 && activity.localPDFs.get(0).hasFile));
		return activity;
	}

	static CyveviaService service()
	{
		return Host.service.get();
	}

	// job 5: up and down wrap at the server's three channels, a list row selects, labels follow
	@Test
	public void channelsStepWrapAndPick() throws Exception
	{
		final AVMainActivity activity = found();
		final TextView label = (TextView) activity.findViewById(R.id.channelNumber);

		activity.channelDown(null);
		assertTrue(Host.waitFor(5, () -> "03".equals(label.getText().toString())));
		activity.channelUp(null);
		assertTrue(Host.waitFor(5, () -> "ESPN".equals(label.getText().toString())));
		ListView list = (ListView) activity.findViewById(R.id.channelListView);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertTrue(Host.waitFor(5, () -> "NEWS".equals(label.getText().toString())));
		assertEquals(1, service().selectedChannel);
	}

	// job 7: share activates every coupon and keeps them; a social coupon asks for a share of its own link first
	@Test
	public void extrasShareCouponsPdfAndPrivacy() throws Exception
	{
		final AVMainActivity activity = found();
		activity.extras(null);
		GridView grid = (GridView) activity.findViewById(R.id.extrasGridView);
		assertEquals(6, grid.getAdapter().getCount());

		grid.performItemClick(null, 3, 0);
		Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT)
				.contains("http://www.sportsbar.example/dessert"));
		assertFalse(activity.localCoupons.get(1).activated);
		activity.onActivityResult(com.facebook.share.widget.ShareDialog.REQUEST_CODE, Activity.RESULT_OK, null);
		assertTrue(activity.localCoupons.get(1).activated);
		assertTrue(new java.io.File(activity.getFilesDir(), "couponList.ser").exists());

		grid.performItemClick(null, 3, 0);
		Host.waitFor(0.1, () -> true);
		assertEquals(R.id.couponRelativeLayout, activity.couponAnimator.getCurrentView().getId());
		assertEquals("Thanks for sharing: one free dessert", ((TextView) activity.findViewById(R.id.couponText)).getText().toString());
		activity.flipBack(null);
		assertEquals(R.id.mainTickerText, activity.couponAnimator.getCurrentView().getId());

		grid.performItemClick(null, 4, 0);
		Intent pdf = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		assertTrue(pdf.getData().getPath().endsWith("/menu.pdf"));
		grid.performItemClick(null, 5, 0);
		assertEquals("http://www.vendor.example/Privacy/privacy_policy.html", shadowOf(activity).getNextStartedActivity().getDataString());
	}

}
