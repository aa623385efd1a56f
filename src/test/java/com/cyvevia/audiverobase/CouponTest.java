/*
 * Fills the coupon list with one coupon per month, weekday and time window and checks that
 * assignExtrasAdapter keeps only the coupons whose windows contain the current moment.
 */
package com.cyvevia.audiverobase;

import static org.junit.Assert.assertEquals;

import com.dravator.hearinghotspot.Host;
import com.dravator.hearinghotspot.MainActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CouponTest
{
	@After
	public void stopService() throws Exception
	{
		Host.stop();
	}

	/**
	 * Clones the calendar so the caller's now stays unchanged, then formats the shifted time as
	 * 24-hour HH:mm; at 14:50, minutes -30 gives 14:20 and 30 gives 15:20.
	 */
	static String time(Calendar now, int minutes)
	{
		Calendar c = (Calendar) now.clone();
		c.add(Calendar.MINUTE, minutes);
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	// only coupons inside their time, day and month windows reach the extras grid
	@Test
	public void couponsOutsideTheirWindowsAreNotListed()
	{
		Host.install();
		AVMainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		Calendar now = Calendar.getInstance();
		// Weekdays and months are single bits: on a Tuesday, day is 1 << 2 = 4, and 127 & ~4 sets
		// all the other six days; in March, month is 1 << 2, and 4095 & ~month covers the other
		// eleven months.
		int day = 1 << (now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
		int month = 1 << now.get(Calendar.MONTH);
		String[][] windows = {
				{ null, null, null, null },                                              // always
				{ "" + month, "" + day, time(now, -30), time(now, 30) },                  // inside all
				{ "" + (4095 & ~month), null, null, null },                              // another month
				{ null, "" + (127 & ~day), null, null },                                 // another day
				{ null, null, time(now, 30), time(now, 90) },                            // later today
				{ null, null, time(now, 30), time(now, -30) },                           // overnight, now outside
				{ "x", null, null, null } };                                             // unreadable
		for (String[] w : windows)
			activity.localCoupons.add(new AVCoupon(activity, new byte[] { 127, 0, 0, 1 }, "none.png", "t", "", "0", "1",
					null, null, w[0], w[1], w[2], w[3]));
		activity.assignExtrasAdapter();
		// Only the always coupon and the inside-all coupon pass, so two reach the snapshot.
		assertEquals(2, activity.snapshotLocalCoupons.size());
	}
}
