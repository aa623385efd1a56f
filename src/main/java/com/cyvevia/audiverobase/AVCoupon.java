package com.cyvevia.audiverobase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//
//	AVCoupon describes a coupon and loads a coupon image
//
//	Initialized by just passing a lot of the attribs, that's pretty much all we do
//	With these we'll get a few textual descriptions in our initial list,
//	And then if the coupon is clicked we'll create a text box with all the details
//	
//	Key fields:  flags, for social it (flags & SOCIAL_COUPON),
//				 ticker (optional ticker / marquee when clicked)
//				 title (optional string for title, comes up on clicking)
//				 name (image file) for picture
//				 nid for id?
//				 shareText for sharing
//				 month, day of week, time start, time end for time/date valid
//	

public class AVCoupon
{
	String name;
	String title;
	String ticker;
	/**
	 * flags, month and dow stay raw strings and are parsed on every check, so a bad value makes
	 * the coupon inactive rather than failing here.
	 */
	String flags;
	String nid;
	String attach;
	String shareText;
	String month;
	String dow;
	String timeStart;
	String timeEnd;
	
	boolean hasImage = false;
	public boolean activated = false;

	Bitmap bMap;	
	String couponURL;
	
	static final int SOCIAL_COUPON = 1;
	
	
	AVCoupon(final AVMainActivity thisActivity, final byte[] ipBytes,
					String imgFile, String trTitle, String trTicker, String trFlags, 
					String trNid, String trAttach, String trShareText,
					String trMonth, String trDow, String trStart, String trEnd) {
	
		name = imgFile;
		title = trTitle;
		ticker = trTicker;
		flags = trFlags;
		nid = trNid;
		attach = trAttach;
		shareText = trShareText;
		month = trMonth;
		dow = trDow;
		timeStart = trStart;
		timeEnd = trEnd;
		
		couponURL = String.format("http://%d.%d.%d.%d/Cyvevia/%s",
									ipBytes[0]&0xFF,
									ipBytes[1]&0xFF,
									ipBytes[2]&0xFF,
									ipBytes[3]&0xFF,
									Uri.encode(imgFile, "/"));
									
		// we'll retrieve this in a second thread
		Thread imageThread = new Thread() {
			public void run() {
				try {
					//Create a new HTTP Client
					DefaultHttpClient defaultClient = new DefaultHttpClient();
					// Setup the get request
					HttpGet httpGetRequest = new HttpGet(couponURL);
					//Execute the request
					HttpResponse httpResponse;
					httpResponse = defaultClient.execute(httpGetRequest);

					//Get the input stream from the httpResponse object
					InputStream iStream = httpResponse.getEntity().getContent();
					
					//Decode the input stream into a bitmap (set free memory)
					System.gc();
					Bitmap b = BitmapFactory.decodeStream(iStream);
					defaultClient.getConnectionManager().shutdown();
					// No drop shadow is applied here; the decoded bitmap is kept as is. A failed
					// decode leaves hasImage false and the extras untouched.
					if (b != null) {
						bMap = b;
						thisActivity.enableExtrasFromAnotherThread();
						hasImage = true;
					}
				} catch (MalformedURLException e)
				{
				} catch (IOException e)
				{
				} 
			}
		};
		
		imageThread.start();
	}
	
	
	//
	//  is the coupon "active"?  We'll compare it to the current Time to check,
	//  with everything AND'd together, time, month, and day-of-week
	//  Start with dates
	//
	
	boolean isActive()
	{
		Calendar now = Calendar.getInstance();
		
		// what month & dow & hr & minute?
		int nowDOW = now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;	//0 = Sunday, 6 = Saturday
		int nowMonth = now.get(Calendar.MONTH);
		int nowHr = now.get(Calendar.HOUR_OF_DAY);
		int nowMin = now.get(Calendar.MINUTE);
		// Zero-padded 24-hour "HH:MM", so plain string comparison matches time order. timeStart
		// and timeEnd must use the same format, e.g. "09:30" sorts before "17:00".
		String nowMinString = String.format("%02d:%02d", nowHr, nowMin);
		
		//
		// compare the hr & minute range only if both start & end non-null and defined...
		// if timeStart = timeEnd we're at " all day "
		// if timeStart < timeEnd only a particular range shows,
		// otherwise the range is *outside* this (ie it'll include midnight)
		//
		if (timeStart != null && timeEnd != null && timeStart.compareTo(timeEnd) != 0)
		{
			if (timeStart.compareTo(timeEnd) < 0)
			{
				if (nowMinString.compareTo(timeStart) < 0  || nowMinString.compareTo(timeEnd) >= 0)
					return false;
			}
			else
			{
				// Overnight range: start "22:00" and end "02:00" hide only from 02:00 to 21:59, so
				// 23:15 and 01:00 both pass.
				if (nowMinString.compareTo(timeStart) < 0  && nowMinString.compareTo(timeEnd) >= 0)
					return false;
			}
		}

		//
		//  now, compare month and dow
		//  kind of a pain in the ass as they are strings
		//  both have first day be 0, day = 0 = Sunday, month = January
		//
		
		if (dow != null)
		{
			// dow is a bitmask, bit 0 Sunday through bit 6 Saturday; 62 (bits 1 to 5) means Monday
			// to Friday.
			int dowInt;
			
			try {
				dowInt = Integer.parseInt(dow.toString());
			} catch (NumberFormatException e) {
				return false;	//don't show it, we can't parse
			}
			
			// if 0 is dow then we hit Sunday which is 0 as nowDOW
			// and dowInt tells us the allowable dow masks
			// And we make up (2 ^ nowDOW), if it's on then active, else not
			if ((dowInt & (1 << nowDOW)) == 0)
				return false;
		}

		if (month != null)
		{
			int monthInt;
			
			try {
				monthInt = Integer.parseInt(month.toString());
			} catch (NumberFormatException e) {
				return false;	//don't show it, we can't parse
			}
			
			// month is a bitmask with bit 0 for January, since Calendar.MONTH is zero-based; 4095
			// covers every month.
			if ((monthInt & (1 << nowMonth)) == 0)
				return false;
		}
		
		return true;
	}
	
	//
	//  return the particular flag test
	//
	
	private boolean flagTest(int testVal)
	{
		if (flags != null)
		{
			int trVal;
			
			try {
				trVal = Integer.parseInt(flags);
			} catch (NumberFormatException e) {
				return false;	//can't parse, no flags set
			}
			// A null or non-numeric flags string counts as no flags set.
			if ((trVal & testVal) > 0)
				return true;
		}
		
		return false;
	}
	
	//
	//  is this coupon a social coupon?
	//
	
	public boolean isSocialCoupon()
	{
		return flagTest(SOCIAL_COUPON);
	}
	
	public void deleteResources()
	{
	}
}
