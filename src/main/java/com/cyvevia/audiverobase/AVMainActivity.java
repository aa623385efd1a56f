/*
 * Main screen of a client that drives a bound background service through Messengers. It sends
 * play, channel and lifecycle commands with sendServiceMessage and reacts to the service's replies
 * in IncomingHandler. Once the service reports a server address, a worker thread fetches an XML
 * check-in from that host, and parseXMLResponse, run on the UI thread, rebuilds the channel labels
 * and the banner, PDF and coupon lists. A one-second Timer drives bannerTimerTick, which
 * auto-hides the channel and extras panels and rotates banners through nextBanner and
 * setBannerImage, while gestures flip banners or open links. Social coupons unlock after a
 * successful share, and their activation times persist in a private serialized map whose entries
 * count for 12 hours. onCreate only sets up sharing, so doPreCreateFunctions and then
 * doFinalCreateFunctions must run before anything reads channelItems, couponAnimator or the timer.
 */
package com.cyvevia.audiverobase;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dravator.audiverobase.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AVMainActivity extends Activity
		implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	/**
	 * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; they
	 * must stay distinct so the switch there picks the right branch.
	 */
	private final static int REQUEST_WRITE_STORAGE = 112;
	private final static int REQUEST_FINE_LOCATION = 113;
	private final static int REQUEST_COARSE_LOCATION = 114;

	/**
	 * Pixel offset used as translationY when slideChannelScreen hides the channel panel; the shown
	 * position is 0.
	 */
	public float channelSelectDistance;
	/**
	 * Pixel offset, negated, used as translationY when slideExtrasScreen hides the extras panel
	 * upwards; the shown position is 0.
	 */
	public float extrasSettingsDistance;
	/**
	 * Height over width of the default display, computed once in doPreCreateFunctions.
	 */
	public float aspect;
	/**
	 * Channel labels keyed by the one-based input number padded to three digits, e.g. channel
	 * index 4 is stored under "005". Every lookup here builds its key with the same %03d format,
	 * or it would miss.
	 */
	public HashMap<String, ChannelItem> channelItems;
	private boolean gotProfileFromLogin;
	/**
	 * Map intent kept while location permissions are requested, so onRequestPermissionsResult can
	 * launch it once both are granted.
	 */
	Intent savedMapIntent;

	public static final String VIEWTAG = "Cyvevia View";
	/**
	 * Indicates whether we are currently bound to the service
	 */
	public boolean isBound = false;
	/**
	 * Messenger to the bound service; null until onServiceConnected and again after a disconnect.
	 * The send helpers check isBound before using it.
	 */
	public Messenger cyveviaService = null;
	/**
	 * Reply channel put in the replyTo of every outgoing message; its handler is created while the
	 * activity is constructed, on the main thread, so replies are handled there.
	 */
	public final Messenger mMessenger = new Messenger(new IncomingHandler());
	private GestureDetector gestureDetector;
	/**
	 * Replaced by each skin tag in a check-in; hasSkin reads it, so it must not be called before a
	 * skin tag has been parsed.
	 */
	AVSkinInfo skinInfo;

	int hostPort;
	/**
	 * Coupon whose share is in progress; null when the share comes from the share button.
	 */
	AVCoupon facebookCoupon = null;

	ArrayList<String> audioChecked = new ArrayList<String>();
	/**
	 * Must be assigned before setChannelText or MSG_CHANNEL_INFO run, since both call
	 * notifyDataSetChanged on it.
	 */
	public ChannelArrayAdapter channelAdapter;
	boolean allowCheckForBanners = false;
	boolean firstFacebookSession = true;
	/**
	 * Which of the two flipper slots holds a shown banner; both are false after a clear.
	 * nextBanner reads them to decide whether a single banner or the share banner still has to be
	 * put up.
	 */
	private boolean ads1IsShowing = false;
	private boolean ads2IsShowing = false;
	private Timer bannerTimer;

	/**
	 * Follows the service's play state from MSG_SET_STOP_TEXT and MSG_SET_PLAY_TEXT;
	 * openCloseSelectChannel refreshes labels from the server only while this is false.
	 */
	public boolean audioIsPlaying = false;
	/**
	 * True while the channel panel is shown. With animation it flips only at the end of the slide,
	 * so during a slide it still holds the state before it.
	 */
	public boolean channelUp = true;
	/**
	 * True while the extras panel is shown; like channelUp it flips only when its slide ends.
	 */
	public boolean extrasShowing = true;
	public boolean firstTime = true;
	/**
	 * True until MSG_FOUND_SERVER and again on MSG_SEARCHING_FOR_SERVER; while true banners do not
	 * rotate and a double tap opens the map instead of a banner link.
	 */
	public boolean searchingForServer = true;
	/**
	 * True when the last check-in held at least one social coupon not activated in the last 12
	 * hours; it adds the built-in share banner to the rotation.
	 */
	public boolean hasSocialCoupons = false;
	/**
	 * Set by the check-in thread from its deferredPopup argument and read after parsing, or after
	 * a network failure, to decide whether to slide the channel panel.
	 */
	boolean deferredChannelList = false;
	public String siteName;
	String siteURL;
	String facebookLikePage;
	String facebookLikeID;
	/**
	 * Share text from the facebook tag; when null or empty, socialCheckInOrLike builds a localized
	 * message from siteName and siteURL instead.
	 */
	String facebookText;
	boolean fromFacebookLike  = false;
	/**
	 * True when the multicast marker file holds the current OS release string; sent to the service
	 * as arg1 of MSG_REGISTER_CLIENT.
	 */
	boolean hasDoneMulticast = false;
	/**
	 * Coupon nid mapped to the time a share activated it; saved to couponList.ser and reloaded at
	 * each full check-in.
	 */
	HashMap<String, Date> socialCouponMap;
	/**
	 * True while the shown banner is the built-in share image, so a double tap opens the extras
	 * panel rather than a link.
	 */
	boolean bannerIsFacebook = false;

	/**
	 * Time of the last user action on the elapsedRealtime clock; the timer hides the extras panel
	 * 10 s and the channel panel 5 s after it.
	 */
	public long functionClickedTime = SystemClock.elapsedRealtime();
	/**
	 * Index into localBanners of the banner shown. It may step to localBanners.size(), or to -1,
	 * to mark the share banner as shown, and nextBanner brings it back into range on the following
	 * step.
	 */
	int currentImage = 0;
	/**
	 * elapsedRealtime of the last banner change; starting at 0 means the first tick after a server
	 * is found changes the banner unless the device has been up under ten seconds.
	 */
	long bannerTime = 0;
	/**
	 * Latency index last reported by the service; SelectArrayAdapter highlights the row at this
	 * position.
	 */
	public int currentLatency = 1;
	/**
	 * Zero-based index of the current channel; the channel list highlights this row and refreshes
	 * redraw the label from it.
	 */
	public int lastChannelLabel = 0;
	/**
	 * Row count of the channel list, replaced by MSG_CHANNEL_INFO; rows with no label get
	 * placeholder items.
	 */
	int maxChannels = 16;

	/**
	 * Extras from the latest check-in, read by the banner code and the extras grid;
	 * destroyLocalExtrasStorage deletes their resources and empties the lists before a full
	 * check-in refills them.
	 */
	ArrayList<AVBannerImage> localBanners = new ArrayList<AVBannerImage>();
	ArrayList<AVPDFFile> localPDFs = new ArrayList<AVPDFFile>();
	ArrayList<AVCoupon> localCoupons = new ArrayList<AVCoupon>();
	/**
	 * Active coupons copied from localCoupons when the extras adapter is built; it is cleared and
	 * refilled in place each time the grid is rebuilt.
	 */
	ArrayList<AVCoupon> snapshotLocalCoupons = new ArrayList<AVCoupon>();
	ViewAnimator couponAnimator;

	public boolean isAnimating = false;

	/**
	 * Server IPv4 address, most significant byte first, filled by setLocalHostAddress; Java bytes
	 * are signed, so URL code masks each with 0xff.
	 */
	byte[] hostAddress = new byte[4];

	/**
	 * Returns the label's abbreviation, or the one-based number padded to two digits when there is
	 * no label or the abbreviation is empty; e.g. index 2 without a label gives "03".
	 */
	public String abbreviationForChannel(int channel)
	{
		String retString = null;
		// Indexes here are zero-based while labels are keyed by the one-based input, so index 0
		// looks up "001".
		String code = String.format("%03d", channel+1);
		ChannelItem channelItem = channelItems.get(code);
		if(channelItem != null && channelItem.abbreviation.length() > 0)
		{
			retString = channelItem.abbreviation;
		}
		else
		{
			retString = String.format("%02d", channel+1);
		}


		return retString;
	}

	/**
	 * Never returns null. A missing label yields a placeholder using the one-based number for
	 * input, channel and abbreviation, the localized channel word as description, no detail and
	 * 12:00 as both times; e.g. index 6 gives "7". The placeholder is not stored, so each call
	 * builds a new one.
	 */
	public ChannelItem getChannelInfoForInput(int channel)
	{
		String code = String.format("%03d", channel+1);

		ChannelItem channelItem = channelItems.get(code);
		if(channelItem == null)
		{
			channelItem = new ChannelItem(this,
					String.format("%d", channel+1),
					String.format("%d", channel+1),
					String.format("%d", channel+1),
					getResources().getString(R.string.channel),
					"",
					"12:00",
					"12:00");
		}
		return channelItem;
	}

	/**
	 * Returns null rather than an empty string when there is no label or its description is empty;
	 * compositeForChannel treats both the same.
	 */
	public String descriptionForChannel(int channel)
	{
		String retString = null;
		String code = String.format("%03d", channel+1);
		ChannelItem channelItem = channelItems.get(code);
		if(channelItem != null && channelItem.description.length() > 0)
		{
			retString = channelItem.description;
		}
		return retString;
	}

	/**
	 * Joins abbreviation and description, e.g. "SP - Sports"; without a description it falls back
	 * to the localized channel word followed by the abbreviation, e.g. that word then "03".
	 */
	public String compositeForChannel(int channel)
	{
		String abbreviation = abbreviationForChannel(channel);
		String description = descriptionForChannel(channel);
		String retString;

		if(description != null && description.length() > 0)
		{
			retString = String.format("%s - %s", abbreviation, description);
		}
		else
		{
			retString = String.format("%s %s", getResources().getString(R.string.channel), abbreviation);
		}

		return retString;
	}

	/**
	 * Stores the index first so the adapter's highlight follows it, then updates the label and
	 * redraws the list on the UI thread, so it may be called from any thread.
	 */
	public void setChannelText(final int msgText)
	{
		lastChannelLabel = msgText;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final TextView textChannel = (TextView)findViewById(R.id.channelNumber);
				textChannel.setText(abbreviationForChannel(msgText));


				channelAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Called from IncomingHandler, which runs on the main thread, when playback stops or the
	 * server state changes.
	 */
	public void setPlayTextOrImage()
	{
		final Button playButton = (Button)findViewById(R.id.play);
		playButton.setText(this.getResources().getString(R.string.play));
	}

	public void setStopTextOrImage()
	{
		final Button playButton = (Button)findViewById(R.id.play);
		playButton.setText(this.getResources().getString(R.string.stop));
	}

	public void EnableDisableShareButton(final boolean enable)
	{
	}

	public void EnableDisablePlayButton(final boolean enable)
	{
		final Button playButton = (Button)findViewById(R.id.play);
		playButton.setEnabled(enable);
	}

	public void indicateCurrentLatency(final int msgText, final int old)
	{
	}

	/**
	 * Walks the check-in tag by tag and reacts only to start tags, so nesting does not matter. A
	 * root tag resets state, label tags fill channelItems, and skin, pdf, banner and coupon tags
	 * each build an object from their attributes. A parse or read error ends the walk early and is
	 * only logged: whatever was added so far stays, and the final channel refresh is skipped.
	 */
	private void parseXMLResponse(String response)
	{
		XmlPullParserFactory factory;
		try
		{
			factory = XmlPullParserFactory.newInstance();
			// Tags are matched by their plain names, so namespace handling is turned off.
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(response));
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if(eventType == XmlPullParser.START_TAG)
				{
					AVCoupon thisCoupon;

					if(xpp.getName().equals("cyvevia"))
					{
						// An <cyvevia> root tag marks a full check-in. Labels, downloaded extras
						// and stale data files are all discarded before the new ones are parsed,
						// and the activation map is reloaded so that hasCouponBeenActivated sees
						// the persisted times.
						channelItems.clear();
						destroyLocalExtrasStorage();
						cleanDataDirectory();
						facebookLikePage = null;
						facebookLikeID = null;
						facebookText = null;
						readActivatedCouponListFromFile();
					}

					else if(xpp.getName().equals("labelupdate"))
					{
						// A label-only update clears labels but keeps the downloaded extras and
						// the share settings.
						channelItems.clear();
					}

					else if(xpp.getName().equals("label"))
					{
						// Label tags without an input attribute are skipped; a non-numeric input
						// builds the item but is then dropped by the catch below before it is
						// stored.
						String stringInput = xpp.getAttributeValue(null, "input");
						if(stringInput != null && stringInput.length() > 0)
						{
							try
							{
								ChannelItem thisChannel = new ChannelItem(this,
										stringInput,
										xpp.getAttributeValue(null, "channel"),
										xpp.getAttributeValue(null, "abbreviation"),
										xpp.getAttributeValue(null, "description"),
										xpp.getAttributeValue(null, "detail"),
										xpp.getAttributeValue(null, "starttime"),
										xpp.getAttributeValue(null, "endtime")
								);
								// Normalises the key to three digits, so input "7" and "007" both
								// land on "007", and the later tag wins.
								String hashValue = String.format("%03d", Integer.parseInt(stringInput));
								channelItems.put(hashValue, thisChannel);
							}
							catch(NumberFormatException e)
							{
							}
						}
					}

					else if(xpp.getName().equals("ticker"))
					{
						setNewTickerText(xpp.getAttributeValue(null, "text"));
					}

					else if(xpp.getName().equals("facebook"))
					{
						String link = xpp.getAttributeValue(null, "link");
						String text = xpp.getAttributeValue(null, "sharetext");
						String id = xpp.getAttributeValue(null, "id");

						// Each attribute overrides only when non-empty, so several facebook tags
						// merge field by field.
						if(link != null && link.length() > 0)
							facebookLikePage = link;
						if(text != null && text.length() > 0)
							facebookText = text;
						if(id != null && id.length() > 0)
							facebookLikeID = id;
					}

					else if(xpp.getName().equals("banners"))
					{
					}

					else if(xpp.getName().equals("pdfs"))
					{
					}

					else if(xpp.getName().equals("coupons"))
					{
						// Reset when the coupons tag opens and set again below by any social
						// coupon not yet activated.
						hasSocialCoupons = false;
					}

					else if(xpp.getName().equals("skins"))
					{
					}

					else if(xpp.getName().equals("skin"))
					{
						skinInfo = new AVSkinInfo(this,
								hostAddress,
								xpp.getAttributeValue(null, "background"),
								xpp.getAttributeValue(null, "lock"));
					}

					else if(xpp.getName().equals("pdf"))
					{
						// PDFs, banners and coupons are appended; only the root cyvevia tag
						// empties these lists first, so a label-only update leaves them as they
						// were.
						localPDFs.add(new AVPDFFile(this,
								hostAddress,
								xpp.getAttributeValue(null, "type"),
								xpp.getAttributeValue(null, "name"),
								xpp.getAttributeValue(null, "title")));

					}
					else if(xpp.getName().equals("banner"))
					{
						localBanners.add(new AVBannerImage(this,
								hostAddress,
								xpp.getAttributeValue(null, "name"),
								xpp.getAttributeValue(null, "link")));
					}
					else if(xpp.getName().equals("coupon")|| xpp.getName().equals("social_coupon"))
					{
						// Both coupon and social_coupon tags build the same object; the coupon's
						// own isSocialCoupon decides whether it needs a share.
						thisCoupon = new AVCoupon(this,
								hostAddress,
								xpp.getAttributeValue(null, "name"),
								xpp.getAttributeValue(null, "title"),
								xpp.getAttributeValue(null, "ticker"),
								xpp.getAttributeValue(null, "flags"),
								xpp.getAttributeValue(null, "nid"),
								xpp.getAttributeValue(null, "attach"),
								xpp.getAttributeValue(null, "sharetext"),
								xpp.getAttributeValue(null, "month"),
								xpp.getAttributeValue(null, "dow"),
								xpp.getAttributeValue(null, "timestart"),
								xpp.getAttributeValue(null, "timeend"));

						if(thisCoupon.isSocialCoupon())
						{
							// Uses the activation map reloaded at the root tag, so a coupon shared
							// within the last 12 hours comes back already activated.
							thisCoupon.activated = hasCouponBeenActivated(thisCoupon);
							if(thisCoupon.activated == false)
								this.hasSocialCoupons = true;
						}

						localCoupons.add(thisCoupon);
					}
				}
				eventType = xpp.next();
			}
			// Parsing runs on the UI thread, so runOnUiThread inside runs the UI work at once.
			setChannelText(lastChannelLabel);

		}
		catch (XmlPullParserException e)
		{
			Log.d("PULLParser", "XML Pull Parser Exception", e);
		}
		catch (IOException e)
		{
			Log.d("PULLParser", "IO Exception", e);
		}
	}

	/**
	 * Fetches either the label-only update or the full check-in from the server on a new thread,
	 * then parses it on the UI thread. onlyLabels picks the endpoint; deferredPopup makes the
	 * channel panel slide once the response is handled, or after a network failure, so the user
	 * still gets the panel.
	 */
	public void retrieveXMLBannerFile(boolean onlyLabels, boolean deferredPopup)
	{
		// Stays false until the storage permission has been answered or was already granted
		// (MSG_FOUND_SERVER or onRequestPermissionsResult). Check-ins requested before then are ignored,
		// including a deferred channel popup.
		if(allowCheckForBanners)
		{
			// Final copies so the anonymous thread can read the arguments.
			final boolean onlyLabelsCopy = onlyLabels;
			final boolean deferredPopupCopy = deferredPopup;

			Thread checkIn = new Thread()
			{
				// the deferred channel slide, which must run on the UI thread
				final Runnable slideChannels = new Runnable()
				{
					@Override
					public void run()
					{
						slideChannelScreen(400);
					}
				};

				@Override
				public void run()
				{
					try
					{
						String checkInURL;
						// The device id is sent in the query string so the server can tell devices
						// apart.
						String android_id = Settings.Secure.getString(getContentResolver(),
								Settings.Secure.ANDROID_ID);

						deferredChannelList = deferredPopupCopy;

						if(onlyLabelsCopy)
						{
							// Each signed byte is masked to print 0 to 255; e.g. the byte -64
							// prints as 192.
							checkInURL = String.format("http://%d.%d.%d.%d"+ "/Cyvevia/label_update.php?deviceid=%s",
									hostAddress[0]&0xff, hostAddress[1]&0xff, hostAddress[2]&0xff, hostAddress[3]&0xff, android_id);
						}
						else
						{
							checkInURL = String.format("http://%d.%d.%d.%d"+ "/Cyvevia/checkin.php?deviceid=%s",
									hostAddress[0]&0xff, hostAddress[1]&0xff, hostAddress[2]&0xff, hostAddress[3]&0xff, android_id);
						}

						String response = null;
						// The blocking request runs here on the worker thread; the response body
						// is read as UTF-8 whatever the status code.
						DefaultHttpClient httpClient = new DefaultHttpClient();
						HttpGet request = new HttpGet(checkInURL);
						HttpResponse httpResponse;
						httpResponse = httpClient.execute(request);

						response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						httpClient.getConnectionManager().shutdown();

						// Parsing clears and refills localBanners, localCoupons and localPDFs,
						// which the banner code and the adapters read on the UI thread, so it
						// runs there too, and so does the deferred channel slide.
						final String responseCopy = response;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Takes one of the semaphore's permits around the parse and the
								// slide, matching the banner and cleanup code.
								LockSemaphore();
								parseXMLResponse(responseCopy);

								if(deferredChannelList)
								{
									slideChannelScreen(400);
								}

								ReleaseSemaphore();
							}
						});
					}
					catch (MalformedURLException e)
					{
						// On a failed request nothing is parsed and the previous lists stay; only
						// a pending channel popup is still shown.
						if(deferredChannelList)
						{
							runOnUiThread(slideChannels);
						}
					}
					catch (IOException e)
					{
						if(deferredChannelList)
						{
							runOnUiThread(slideChannels);
						}
					}
				}
			};
			checkIn.start();
		}
	}

	/**
	 * Holds a settings row's text and check box so a recycled row skips findViewById.
	 */
	private static class SelectViewHolder
	{
		private CheckBox checkBox;
		private TextView textView;

		public SelectViewHolder() {
		}

		public SelectViewHolder(TextView textView, CheckBox checkBox) {
			this.checkBox = checkBox;
			this.textView = textView;
		}

		public CheckBox getCheckBox() {
			return checkBox;
		}

		public void setCheckBox(CheckBox checkBox) {
			this.checkBox = checkBox;
		}

		public TextView getTextView() {
			return textView;
		}

		public void setTextView(TextView textView) {
			this.textView = textView;
		}
	}

	/**
	 * One row of the settings list: a label and its check state, with toString returning the
	 * label.
	 */
	public static class audioItem
	{
		private String description = "";
		private boolean checked = false;

		public audioItem()
		{
		}

		public audioItem(String description)
		{
			this.description = description;
		}

		public audioItem(String description, boolean checked)
		{
			this.description = description;
			this.checked = checked;
		}

		public String getDescription()
		{
			return description;
		}

		public void setDescription(String description)
		{
			this.description = description;
		}

		public boolean isChecked()
		{
			return checked;
		}

		public void setChecked(boolean checked)
		{
			this.checked = checked;
		}

		@Override
		public String toString()
		{
			return description;
		}

		public void toggleChecked()
		{
			checked = !checked;
		}
	}

	/**
	 * Settings list adapter that reuses rows through the holder tag and highlights the row whose
	 * position equals currentLatency.
	 */
	public class SelectArrayAdapter extends ArrayAdapter<audioItem>
	{
		private LayoutInflater inflater;

		public SelectArrayAdapter(Context context, List<audioItem> audioSettingList) {
			super(context, R.layout.settings_list, R.id.settings_list_text, audioSettingList);

			// Cache the LayoutInflater to avoid asking for a new one each time.
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Setting to display
			audioItem currentSetting = this.getItem(position);

			// The child views in each row.
			CheckBox checkBox;
			TextView textView;

			// Create a new row view
			if (convertView == null)
			{
				// Inflated without a parent, so layout parameters on the row's XML root are not
				// applied.
				convertView = inflater.inflate(R.layout.settings_list, null);

				// Find the child views.
				textView =(TextView) convertView.findViewById(R.id.settings_list_text);
				checkBox = (CheckBox) convertView.findViewById(R.id.settings_list_check);

				// Tag the row with its child views, so we don't have to
				// call findViewById() later when we reuse the row.
				convertView.setTag(new SelectViewHolder(textView,checkBox));
			}
			// Reuse existing row view
			else
			{
				// Because we use a ViewHolder, we avoid having to call findViewById().
				SelectViewHolder viewHolder = (SelectViewHolder) convertView.getTag();
				checkBox = viewHolder.getCheckBox();
				textView = viewHolder.getTextView();
			}

			// Both branches set a colour because a recycled row keeps the background from its
			// previous position.
			if(position == currentLatency)
			{
				convertView.setBackgroundColor( getResources().getColor(R.color.audiohighlight));
			}
			else
			{
				convertView.setBackgroundColor( getResources().getColor(R.color.transwhite));
			}

			// Tag the CheckBox with the setting it is displaying.
			checkBox.setTag(currentSetting);

			// Display setting data
			checkBox.setChecked(currentSetting.isChecked());
			textView.setText(currentSetting.getDescription());

			return convertView;
		}
	}

	/**
	 * Channel list adapter whose row count comes from maxChannels and whose rows are drawn by
	 * position from getChannelInfoForInput; getView never reads the array passed to the
	 * constructor.
	 */
	public class ChannelArrayAdapter extends ArrayAdapter<String>
	{
		private LayoutInflater inflater;

		public ChannelArrayAdapter(Context context, int textLayout, int textViewResourceId, String[] objects) {
			super(context, textLayout, textViewResourceId, objects);

			// Cache the LayoutInflater to avoid asking for a new one each time.
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Counting maxChannels lets MSG_CHANNEL_INFO grow or shrink the list with a notify,
			// without building a new adapter.
			return maxChannels;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.channel_item, null);
			}

			// Recycled rows keep their old colour, so both branches set one; only the row at
			// lastChannelLabel is highlighted.
			if(position == lastChannelLabel)
				convertView.setBackgroundColor( getResources().getColor(R.color.highlightblue));
			else
				convertView.setBackgroundColor( getResources().getColor( android.R.color.transparent ) );

			ChannelItem thisChannel = getChannelInfoForInput(position);

			// format this data
			TextView textView = (TextView)convertView.findViewById(R.id.channellabel);
			// When channel and abbreviation are equal, as for placeholders, one line is shown;
			// otherwise both, e.g. "SP" over "12".
			if(thisChannel.channel.equals(thisChannel.abbreviation))
			{
				textView.setText(thisChannel.abbreviation);
			}
			else
			{
				textView.setText(String.format("%s\n%s", thisChannel.abbreviation, thisChannel.channel));
			}

			textView = (TextView)convertView.findViewById(R.id.description);
			textView.setText(thisChannel.description);

			textView = (TextView)convertView.findViewById(R.id.detail);
			textView.setText(thisChannel.detail);

			textView = (TextView)convertView.findViewById(R.id.startend);
			// Shows the time window, e.g. "12:00-12:00" for a placeholder.
			textView.setText(String.format("%s-%s", thisChannel.starttime, thisChannel.endtime));

			return convertView;
		}
	}

	public void setNewTickerText(final String text)
	{
	}

	/**
	 * Cross-fades an ImageView from its current drawable to newImage over fadeTime milliseconds;
	 * with nothing shown it sets the image at once.
	 */
	public static void setImageDrawableWithFade(ImageView imageView, Drawable newImage, int fadeTime) {
		Drawable currentDrawable = imageView.getDrawable();

		// Create a transition only if there's already a drawable in the view
		if (currentDrawable != null) {
			Drawable[] layers = new Drawable[2];

			if (currentDrawable instanceof TransitionDrawable) {
				// Assumed to have been created by this method; the second
				// layer is the image currently shown.
				TransitionDrawable oldTransitionDrawable =
						(TransitionDrawable) currentDrawable;
				layers[0] =
						(BitmapDrawable) oldTransitionDrawable.getDrawable(1);
			} else {
				layers[0] = currentDrawable;
			}

			// Set up the TransitionDrawable
			layers[1] = newImage;
			TransitionDrawable transitionDrawable =
					new TransitionDrawable(layers);
			// Cross-fade fades the first layer out as the second fades in, so transparent parts of
			// the new image do not show the old one.
			transitionDrawable.setCrossFadeEnabled(true);
			imageView.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(fadeTime);

		} else {
			imageView.setImageDrawable(newImage);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// arg1 0 tells the service the activity is in the foreground; like every send, it is
		// dropped if the service is not bound yet.
		sendServiceMessage(CyveviaService.MSG_IN_BACKGROUND, 0, 0);
		Log.i(VIEWTAG, "We're resuming");

		if(fromFacebookLike)
		{
			fromFacebookLike = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// arg1 1 tells the service the activity has gone to the background.
		sendServiceMessage(CyveviaService.MSG_IN_BACKGROUND, 1, 0);
		Log.i(VIEWTAG, "We're pausing!!!!");
	}

	/**
	 * Loads persisted state, binds the service and starts the banner timer. The multicast file is
	 * read before binding because onServiceConnected sends hasDoneMulticast.
	 */
	public void doFinalCreateFunctions(Bundle savedInstanceState)
	{
		readActivatedCouponListFromFile();
		hasDoneMulticast = readMulticastFile();

		doBindService();

		// The Timer fires every 1000 ms on its own thread starting at once; bannerMethod moves
		// each tick to the UI thread. onDestroy cancels it.
		bannerTimer = new Timer();
		bannerTimer.schedule(new TimerTask()
		{
			@Override
			public void run() {bannerMethod();}

		}, 0, 1000);

		// Touch events reach this detector only through onTouchEvent below.
		gestureDetector = new GestureDetector(getApplicationContext(), this);



		if(savedInstanceState != null)
		{
			sendServiceMessage(CyveviaService.MSG_REPORT_STATE, 0, 0);
		}

		Log.i(VIEWTAG, "After do final");
	}

	/**
	 * This activity, kept for runnables, listeners and the handler that need it as a Context or as
	 * the activity requesting permissions.
	 */
	final Activity activity = this;
	/**
	 * The storage result enables check-ins whatever the answer; the location results start the
	 * saved map intent only when both location permissions are held.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode)
		{
			case REQUEST_WRITE_STORAGE:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
				}
				// Set before retrieveXMLBannerFile, which does nothing while it is false.
				allowCheckForBanners = true;
				retrieveXMLBannerFile(false, false);
				setChannelText(lastChannelLabel);
				break;
			case REQUEST_FINE_LOCATION:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					// The map needs both location permissions. Each result checks the other one,
					// and the map starts only once both are held; coarse asks for fine next.
					if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) ==
							PackageManager.PERMISSION_GRANTED )
					{
						startMapActivityWithIntent( savedMapIntent );
					}
				}
				break;
			case REQUEST_COARSE_LOCATION:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) ==
							PackageManager.PERMISSION_GRANTED )
					{
						startMapActivityWithIntent( savedMapIntent );
					}
					else
					{
						ActivityCompat.requestPermissions( activity, new String [] { android.Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_FINE_LOCATION );
					}
				}
				break;
		}
	}

	/**
	 * Creates the label and activation maps, logs display facts and sets up the coupon animator;
	 * it looks up views, so the content view must be set before it runs.
	 */
	public void doPreCreateFunctions(Bundle savedInstanceState)
	{
		channelItems = new HashMap<String, ChannelItem>();
		socialCouponMap = new HashMap<String, Date>();

		int screenLayout = getResources().getConfiguration().screenLayout;
		Log.i(VIEWTAG, "Screen density is " + getResources().getDisplayMetrics().density);

		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL)
		{
			Log.i(VIEWTAG, "Screen size is Small");
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			Log.i(VIEWTAG, "Screen size is Normal");
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			Log.i(VIEWTAG, "Screen size is Large");
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			Log.i(VIEWTAG, "Screen size is Extra Large");
		}
		Log.i(VIEWTAG, "Device manufacturer " + Build.MANUFACTURER + " brand " + Build.BRAND + " model " + Build.MODEL);
		Log.i(VIEWTAG, "SDK Build version is " + Build.VERSION.SDK_INT);

		Display display = getWindowManager().getDefaultDisplay();
		// These sizes follow the current orientation, so aspect differs between portrait and
		// landscape; e.g. 1080 by 1920 in portrait gives about 1.78.
		float width  = display.getWidth();
		float height = display.getHeight();
		aspect = height / width;
		Log.i(VIEWTAG, "Aspect ratio is " + aspect + " Height is " + height + " Width is " + width);

		// Set up fade animations on the coupon animator which controls flips to ticker and coupon lists
		couponAnimator = (ViewAnimator)findViewById(R.id.couponAnimator);
		// Both animations last 1000 ms, so views flipped in the coupon animator cross-fade.
		Animation inAnim = new AlphaAnimation(0.0f, 1.0f);
		inAnim.setDuration(1000);
		Animation outAnim = new AlphaAnimation(1.0f, 0.0f);
		outAnim.setDuration(1000);
		couponAnimator.setInAnimation(inAnim);
		couponAnimator.setOutAnimation(outAnim);
	}

	/**
	 * Routes share dialog results, which arrive in onActivityResult, to the callback registered in
	 * onCreate.
	 */
	CallbackManager callbackManager;
	ShareDialog shareDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(VIEWTAG, "Lib Activity Created " + savedInstanceState);
		super.onCreate(savedInstanceState);

		// The SDK is initialised before the callback manager and the share dialog are created.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				Log.i(VIEWTAG, "Successfully posted to FB");
				// A completed share activates every coupon of the current check-in, not only the
				// one tapped.
				markAllCurrentCouponsAsValid();
			}

			@Override
			public void onCancel() {
				Log.i(VIEWTAG, "Cancelled FB post");
			}

			@Override
			public void onError(FacebookException error) {
				Log.i(VIEWTAG, "Error posting to FB");

			}
		});

		Log.i(VIEWTAG, "Activity Created " + savedInstanceState);
	}


	/**
	 * Runs on the Timer thread; moves the tick onto the UI thread, where views and banner lists
	 * are touched.
	 */
	private void bannerMethod()
	{
		runOnUiThread(bannerTimerTick);
	}

	private Runnable bannerTimerTick = new Runnable()
	{
		@Override
		public void run()
		{
			// Auto-hide runs only while a panel is open and no slide is running, since the slides
			// toggle their flags when they end.
			if(!isAnimating && (extrasShowing || channelUp))
			{
				// While the coupon view is showing, keep the panels from auto-hiding
				if (couponAnimator.getCurrentView().getId() == R.id.couponRelativeLayout)
				{
					functionClickedTime = SystemClock.elapsedRealtime();
				}
				else
				{
					long currentTime = SystemClock.elapsedRealtime();

					// Each slide resets functionClickedTime, which restarts the other panel's
					// countdown. E.g. both panels open at 0 s: the channel panel closes at 5 s, so
					// the extras panel closes at 15 s.
					if(extrasShowing && currentTime - functionClickedTime >= 10000)
					{
						slideExtrasScreen(400);
					}

					if(channelUp && currentTime - functionClickedTime >= 5000)
					{
						slideChannelScreen(400);
					}
				}
			}

			if(!searchingForServer)
			{
				long currentTime = SystemClock.elapsedRealtime();

				// Banners change every 10 s once a server is found; a fling resets this clock too,
				// since nextBanner stamps bannerTime.
				if(currentTime - bannerTime >= 10000)
				{
					nextBanner(true);
				}
			}
		}
	};

	/**
	 * Steps to the next or previous banner, inserting the built-in share banner as an extra slot
	 * after the last banner when advancing, or before the first when going back, while social
	 * coupons are pending. A banner whose image has not loaded is skipped without a flip, leaving
	 * the current one shown. bannerTime is stamped first, so a manual fling also delays the next
	 * automatic change.
	 */
	private void nextBanner(boolean advance)
	{
		bannerTime = SystemClock.elapsedRealtime();
		// With no downloaded banners only the share banner can appear: it is put up when neither
		// slot is showing and then left alone.
		if(localBanners.size() == 0)
		{

			  if(this.hasSocialCoupons && !ads1IsShowing && !ads2IsShowing)
			  {
				  setBannerImage(advance, false, true);
			  }
		}

		else if(localBanners.size() > 1 || (!ads1IsShowing && !ads2IsShowing) || this.hasSocialCoupons)
		{
			// Reached with several banners, with a single one not yet shown, or with the share
			// banner pending; one banner already up and nothing pending leaves the flipper
			// untouched.
			if(advance)
			{
				// A negative index left by stepping back onto the share banner is clamped, so
				// advancing resumes at 0; e.g. -2 becomes -1, then 0.
				if(currentImage < -1)
					currentImage = -1;

				// E.g. with 3 banners and the share banner pending: index 2 steps to 3, which
				// shows the share banner and moves on to 4; the next step finds 5, which is not 3,
				// and wraps to 0.
				if(++currentImage >= localBanners.size())
				{
					if(this.hasSocialCoupons && currentImage == localBanners.size())
					{
						setBannerImage(advance, false, true);
						currentImage++;
						return;
					}
					else
					  currentImage = 0;
				}

				if(currentImage < localBanners.size() && localBanners.get(currentImage).hasImage == true)
					setBannerImage(advance, false, false);
			}
			else
			{
				// Mirror case: 0 steps back to -1, which shows the share banner and moves on to
				// -2; the next step back finds -3 and wraps to the last banner.
				if(--currentImage < 0)
				{

					  if(this.hasSocialCoupons && currentImage == -1)
					  {
						  setBannerImage(advance, false, true);
						  currentImage--;
						  return;
					  }
					  else if(localBanners.size() > 0)
						  currentImage = localBanners.size()-1 ;
					  else
						  currentImage = 0;
				}

				if(currentImage < localBanners.size() && localBanners.get(currentImage).hasImage == true)
					setBannerImage(advance, false, false);
			}
		}
	}

	/**
	 * The semaphore starts with 100 permits, so LockSemaphore only blocks once 100 holders are
	 * inside at the same time. The check-in parsing, the banner code and destroyLocalExtrasStorage
	 * are kept apart by all running on the UI thread.
	 */
	Semaphore criticalSection = new Semaphore(100);
	/**
	 * Blocks only while all permits are taken; every caller here releases on the same path it
	 * acquired.
	 */
	private void LockSemaphore()
	{
		try
		{
			criticalSection.acquire();
		}
		catch (InterruptedException e)
		{
		}
	}

	private void ReleaseSemaphore()
	{
		criticalSection.release();
	}

	/**
	 * True after a slot was blanked; a double tap then opens nothing.
	 */
	boolean bannerCleared = true;
    /**
     * Loads the hidden flipper slot and flips to it, with slide directions chosen by advance.
     * clear blanks the slot, isFacebookBanner loads the built-in share image, and otherwise the
     * banner at currentImage is used.
     */
    private void setBannerImage(boolean advance, boolean clear, boolean isFacebookBanner)
	{
		LockSemaphore();

		ImageView newImage;
		ViewFlipper bannerFlipper = (ViewFlipper) findViewById(R.id.flipper);

		// The flipper has two image slots; the hidden one is loaded, so the incoming view already
		// holds the new image when showNext runs.
		if (bannerFlipper.getCurrentView().getId() == R.id.banner1)
		{
			newImage = (ImageView) findViewById(R.id.banner2);
			ads1IsShowing = false;
			ads2IsShowing = true;
		}
		else
		{
			newImage = (ImageView) findViewById(R.id.banner1);
			ads1IsShowing = true;
			ads2IsShowing = false;
		}

		// Advancing slides in from the right and out to the left; going back reverses both.
		Animation in = advance ? AnimationUtils.loadAnimation(this, R.anim.flipinfromright) : AnimationUtils.loadAnimation(this, R.anim.flipinfromleft);
		Animation out = advance ? AnimationUtils.loadAnimation(this, R.anim.flipouttoleft) : AnimationUtils.loadAnimation(this, R.anim.flipouttoright);

		bannerFlipper.setInAnimation(in);
		bannerFlipper.setOutAnimation(out);

		if(clear)
		{
			// A clear still flips, so the blank slot becomes visible and the old banner slides
			// away.
			newImage.setImageBitmap(null);
			bannerCleared = true;
			ads1IsShowing = false;
			ads2IsShowing = false;
			bannerIsFacebook = false;
		}
		else
		{
			if(isFacebookBanner)
			{
				newImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.facebook_banner));
			} else if (currentImage < localBanners.size())
			{
				newImage.setImageBitmap(localBanners.get(currentImage).bMap);
			}
			else
			{
				newImage.setImageBitmap(null);
				bannerCleared = true;
				ads1IsShowing = false;
				ads2IsShowing = false;
				bannerIsFacebook = false;
			}

			bannerCleared = false;
			bannerIsFacebook = isFacebookBanner;
		}

		bannerFlipper.showNext();
		ReleaseSemaphore();
	}

	/**
	 * Before a server is found a double tap opens the map. Afterwards the share banner opens the
	 * extras panel, and a downloaded banner opens its link in a viewing activity; a cleared slot
	 * or an index outside the list does nothing. The event is always consumed.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{

		if(searchingForServer == false)
		{
			if(bannerIsFacebook)
			{
				if(!isAnimating)
				{
					// The channel panel closes first so the two panels are not open together.
					if(channelUp)
						slideChannelScreen(400);

					  assignExtrasAdapter();
					  slideExtrasScreen(400);
				}
			}
			else if(bannerCleared || currentImage >= localBanners.size())
			{
			}
			else
			{
				AVBannerImage b = localBanners.get(currentImage);

				// Banners without a loaded image or a link are ignored, and a missing viewing app
				// is caught without notice.
				if(b != null && b.hasImage && b.link != null)
				{
					Intent actionView = new Intent(Intent.ACTION_VIEW);
					actionView.setData(Uri.parse(b.link));
					try
					{
						startActivity(actionView);
					}
					catch (ActivityNotFoundException  e1)
					{
					}
				}
			}
		}
		else
		{
			startMapActivity(this);
		}

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	/**
	 * The activity only receives touches no child view consumed, so these gestures work on areas
	 * without their own handlers.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return gestureDetector.onTouchEvent(me);
	}

	/**
	 * A fling right, with positive x velocity, shows the previous banner and a fling left the
	 * next. E.g. 900 px/s gives mCount 3 and flips, while 250 px/s gives 0 and no flip.
	 */
	@Override
	public boolean onFling(MotionEvent start, MotionEvent finish,
			float xVelocity, float yVelocity)
	{
		try
		{
			// Slow flings give mCount == 0; the division then throws and the banner stays put
			int mCount= (int) Math.abs(xVelocity) / 300;
			int speedStep= 300 / mCount;

			if (xVelocity > 0)
			{
				nextBanner(false);
			}
			else
			{
				nextBanner(true);
			}
		}
		catch (java.lang.ArithmeticException e)
		{
		}
		return true;
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
	 * onServiceConnected, and sends before then are dropped.
	 */
	public void doBindService()
	{
		Intent serviceIntent = new Intent(this, CyveviaService.class);

		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unregisters from the service with MSG_UNREGISTER_CLIENT before unbinding. isBound guards against
	 * unbinding twice.
	 */
	public void doUnbindService()
	{
		if (isBound)
		{
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (cyveviaService != null)
			{
				try
				{
					Message msg = Message.obtain(null, CyveviaService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					cyveviaService.send(msg);
				}
				catch (RemoteException e)
				{
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			unbindService(serviceConnection);
			isBound = false;
		}
	}

  /**
   * Walks the view tree detaching each background drawable's callback, so the drawables stop
   * referring to their views; children of AdapterViews are not visited.
   */
  private void unbindDrawables(View view)
  {
    if (view.getBackground() != null)
    {
      view.getBackground().setCallback(null);
    }
    if (view instanceof ViewGroup && !(view instanceof AdapterView))
    {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
      {
        unbindDrawables(((ViewGroup) view).getChildAt(i));
      }
    }                                      
  }
	/**
	 * Stops the timer first so no tick touches views being torn down, then frees the extras,
	 * detaches drawables and unbinds; an unbind failure is only logged.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		bannerTimer.cancel();
		bannerTimer.purge();

		destroyLocalExtrasStorage();
    unbindDrawables(findViewById(R.id.couponAnimator));

		// Disconnect from the service.
		try
		{
			doUnbindService();
		}
		catch (Throwable t) 
		{
			Log.e(VIEWTAG, "Failed to unbind from the Cyvevia Service");
		}
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established; we talk to the service through a Messenger.
			cyveviaService = new Messenger(service);
			isBound = true;
			Log.i(VIEWTAG, "Service connected");

			// Register with the service as a client.
			try
			{
				Message msg = Message.obtain(null, CyveviaService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				// 1 when the marker file matched this OS release, else 0.
				msg.arg1 = hasDoneMulticast ? 1 : 0;
				cyveviaService.send(msg);
			}
			catch (RemoteException e)
			{
				// In this case the service has crashed before we could even
				// do anything with it; we can count on soon being
				// disconnected (and then reconnected if it can be restarted)
				// so there is no need to do anything here.
			}

			try
			{
				// MSG_REPORT_STATE is sent right after registering. doFinalCreateFunctions also sends it
				// on recreation, but that copy is dropped if the service is not bound yet.
				Message msg = Message.obtain(null, CyveviaService.MSG_REPORT_STATE);
				msg.replyTo = mMessenger;
				cyveviaService.send(msg);
			}
			catch (RemoteException e)
			{
				// Nothing to do if the service has already crashed.
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			cyveviaService = null;
			isBound = false;
			Log.i(VIEWTAG, "Service disconnected");
		}
	};

	/**
	 * Handles messages coming in from the service.
	 */
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Each case brings the UI to the state the service reports; int values come in arg1
			// and arg2, strings in the data bundle.
			switch (msg.what)
			{
			case CyveviaService.MSG_SET_STOP_TEXT: // playback started
				audioIsPlaying = true;
				setStopTextOrImage();
				break;
			
			case CyveviaService.MSG_SET_PLAY_TEXT: // playback stopped
				audioIsPlaying = false;
				setPlayTextOrImage();
				break;

			case CyveviaService.MSG_SEARCHING_FOR_SERVER: // searching for a server
				{
					searchingForServer = true;
					// clear is true, so the banner slot is blanked while no server is known.
					setBannerImage(true, true, false);

					setPlayTextOrImage();
					EnableDisablePlayButton(false);
					EnableDisableShareButton(false);

					ProgressBar b = (ProgressBar)findViewById(R.id.searchingForServer);
					b.setVisibility(android.view.View.VISIBLE);

					TextView tv = (TextView)findViewById(R.id.wifiReminder);
					tv.setVisibility(android.view.View.VISIBLE);

					Drawable d = getResources().getDrawable(R.drawable.searching_for_server);
					ImageView backgroundImage = (ImageView)findViewById(R.id.mainBackground);
					setImageDrawableWithFade(backgroundImage, d, 1000);
				}
				break;

			case CyveviaService.MSG_FOUND_SERVER: // server found
				{
					searchingForServer = false;
					// arg1 packs the IPv4 address with its most significant byte first and arg2
					// holds the port.
					setLocalHostAddress(msg.arg1, msg.arg2);
					setPlayTextOrImage();
					EnableDisablePlayButton(true);
					EnableDisableShareButton(true);

					ProgressBar b = (ProgressBar) findViewById(R.id.searchingForServer);
					b.setVisibility(android.view.View.INVISIBLE);
					TextView tv = (TextView) findViewById(R.id.wifiReminder);
					tv.setVisibility(android.view.View.INVISIBLE);

					Drawable d = getResources().getDrawable(R.drawable.background);
					ImageView backgroundImage = (ImageView) findViewById(R.id.mainBackground);
					setImageDrawableWithFade(backgroundImage, d, 1000);

					// If storage permission is denied, check-ins wait for
					// onRequestPermissionsResult; otherwise they are enabled and start at once.
					if(activity.getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED )
					{
						ActivityCompat.requestPermissions( activity, new String [] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_STORAGE );
					}
					else
					{
						allowCheckForBanners = true;
						retrieveXMLBannerFile(false, false);
						setChannelText(lastChannelLabel);
					}
				}
				break;

			case CyveviaService.MSG_CONNECTION_TYPE: // multicast result
				{
					// arg1 0 writes the marker file, so the next launch reports hasDoneMulticast;
					// a nonzero arg2 then also shows the Bluetooth warning.
					if(msg.arg1 == 0)
					{
						writeMulticastFile();
						if(msg.arg2 != 0)
							warnAboutBluetooth();
					}
				}
				break;
			case CyveviaService.MSG_SET_CHANNEL_TEXT: // channel changed
				{
					setChannelText(msg.arg1);
				}
				break;

			case CyveviaService.MSG_SET_LATENCY: // latency changed
				{
					// Only a change is forwarded, with the old value, before currentLatency is
					// updated.
					if(msg.arg1 != currentLatency)
					{
						indicateCurrentLatency(msg.arg1, currentLatency);
						currentLatency = msg.arg1;
					}
				}
				break;

			case CyveviaService.MSG_CHANNEL_INFO: // channel count changed
				{
					// getCount reads maxChannels, so a notify is enough to resize the list.
					maxChannels = msg.arg1;
					channelAdapter.notifyDataSetChanged();
				}
				break;

			case CyveviaService.MSG_SET_CHECKIN_INFO: // site name and URL
				{
					siteName = msg.getData().getString("siteName");
					siteURL = msg.getData().getString("siteURL");
					// Redraws the channel label and list after the site details change.
					setChannelText(lastChannelLabel);
				}
				break;

			case CyveviaService.MSG_NEW_BANNERS_AVAILABLE: // full check-in
				{
					retrieveXMLBannerFile(false, false);
				}
				break;

			case CyveviaService.MSG_NEW_LABELS_AVAILABLE: // label update only
				{
					// true asks for labels only, leaving the downloaded extras in place.
					retrieveXMLBannerFile(true, false);
				}
				break;

			case CyveviaService.MSG_TOO_MANY_CONNECTIONS:
				{
					Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.too_many_direct),
							Toast.LENGTH_LONG).show();
				}
				break;
			case CyveviaService.MSG_WIFI_DISCONNECTED: // no Wi-Fi
				{
					try
					{
						// The handler already runs on the main thread, so runOnUiThread runs the
						// dialog code at once, and the catch keeps a failed dialog from escaping
						// handleMessage.
						runOnUiThread(
								new Runnable()
								{
							@Override
							public void run()
							{
								AlertDialog.Builder ad = new AlertDialog.Builder( activity.getWindow().getDecorView().getRootView().getContext());
								TextView tv = new TextView(activity.getWindow().getDecorView().getRootView().getContext());

								tv.setTextSize(22);
								tv.setText( getResources().getString(R.string.no_wifi));
								tv.setGravity(Gravity.CENTER_HORIZONTAL);
								ad.setView( tv );


								ad.setPositiveButton(getResources().getString(R.string.enable_wifi),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton)
									{
										Intent actionView = new Intent(Settings.ACTION_WIFI_SETTINGS);
										startActivity(actionView);
									}});

								ad.show();
							}
								});
					}
					catch(Exception e)
					{
					}

				}
				break;

			default:
				super.handleMessage(msg);			
			}
		}
	}

	/**
	 * Shows a dialog with an ignore button and one that opens the system Bluetooth settings; it
	 * may be called from any thread.
	 */
	private void warnAboutBluetooth()
	{
		try
		{
			runOnUiThread(
					new Runnable()
					{
						@Override
						public void run()
						{
							AlertDialog.Builder ad = new AlertDialog.Builder( activity.getWindow().getDecorView().getRootView().getContext());
							TextView tv = new TextView(activity.getWindow().getDecorView().getRootView().getContext());

							tv.setTextSize(22);
							tv.setText( getResources().getString(R.string.bluetooth_warn));
							tv.setGravity(Gravity.CENTER_HORIZONTAL);
							ad.setView( tv );
							ad.setNegativeButton(getResources().getString(R.string.ignore),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton)
								{

								}});

							ad.setPositiveButton(getResources().getString(R.string.turn_off),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton)
								{
									Intent intentOpenBluetoothSettings = new Intent();
									intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
									startActivity(intentOpenBluetoothSettings);
								}});

							ad.show();
						}
					});
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Unpacks the 32-bit value byte by byte, top byte into index 0; e.g. a top byte of 0xC0 is
	 * stored as -64 and printed later as 192.
	 */
	private void setLocalHostAddress(int theAddress, int thePort)
	{
		hostPort = thePort;
		hostAddress[0] = (byte)((theAddress >> 24) & 0xff);
		hostAddress[1] = (byte)((theAddress >> 16) & 0xff);
		hostAddress[2] = (byte)((theAddress >> 8) & 0xff);
		hostAddress[3] = (byte)(theAddress & 0xff);
	}

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu;
    // this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return super.onCreateOptionsMenu(menu);
  }

	/**
	 * Button handlers only send commands; the play text changes when the service replies through
	 * IncomingHandler.
	 */
	public void playStop(View view)
	{
		sendServiceMessage(CyveviaService.MSG_PLAYSTOP, 0, 0);
	}

	/**
	 * arg1 is the step: +1 here and -1 in channelDown.
	 */
	public void channelUp(View view)
	{
		sendServiceMessage(CyveviaService.MSG_CHANNEL_ADD, 1, 0);
	}

	/**
	 * Closes extras first. While stopped it refreshes labels from the server and slides the
	 * channel panel after the reply; while playing it slides at once. Before check-ins are
	 * allowed, the stopped case shows nothing.
	 */
	public void openCloseSelectChannel(View view)
	{
		if(isAnimating == false)
		{
			if(extrasShowing)
				slideExtrasScreen(400);

			if(audioIsPlaying == false)
			{
				retrieveXMLBannerFile(true, true);
			}
			else
			{
				slideChannelScreen(400);
			}
		}
	}


	/**
	 * Toggles the channel panel. Before Honeycomb it swaps layout rules at once; later versions
	 * animate translationY and flip channelUp only when the animation ends, with isAnimating set
	 * meanwhile so buttons and the timer wait.
	 */
	public void slideChannelScreen(int duration)
	{
		functionClickedTime = SystemClock.elapsedRealtime();
		isAnimating = true;

		final RelativeLayout rel = (RelativeLayout)findViewById(R.id.channelWindowRelativeLayout);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			final RelativeLayout newRel = (RelativeLayout)findViewById(R.id.channelWindowRelativeLayout);
			RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			if(channelUp)
			{
				newParams.addRule(RelativeLayout.ALIGN_TOP, R.id.bottomToolbarRelativeLayout);
			}
			else
			{
				newParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.bottomToolbarRelativeLayout);
				newParams.addRule(RelativeLayout.ABOVE, R.id.bottomToolbarRelativeLayout);
			}
			newRel.setLayoutParams(newParams);

			// Toggled at once, since there is no animation to wait for.
			channelUp = channelUp ? false : true;
			isAnimating = false;
		}

		else
		{
			// The target depends on channelUp before the toggle: a shown panel moves down by
			// channelSelectDistance, a hidden one returns to 0.
			ObjectAnimator moveIt = ObjectAnimator.ofFloat(rel, "translationY", channelUp ? channelSelectDistance : 0);

			moveIt.setDuration(duration);

			moveIt.addListener( new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					channelUp = channelUp ? false : true;
					isAnimating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});
			moveIt.start();
		}
	}

	public void channelDown(View view)
	{
		sendServiceMessage(CyveviaService.MSG_CHANNEL_ADD, -1, 0);
	}

	/**
	 * Advances the coupon animator, the same call that showed the coupon view.
	 */
	public void flipBack(View view)
	{
		couponAnimator.showNext();
	}

	/**
	 * Forwards results to the callback manager, which is how share results reach the callback
	 * registered in onCreate.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Remembers the coupon and opens a link share. The text is the server's share text or a
	 * localized message built from siteName and siteURL; the link is the coupon's attachment or
	 * the site URL, with spaces written as %20. When the dialog cannot show, nothing happens.
	 */
	public void socialCheckInOrLike(final AVCoupon coupon)
	{
		facebookCoupon = coupon;
		if (ShareDialog.canShow(ShareLinkContent.class))
		{
			fromFacebookLike = false;

			String message;
			if(facebookText != null && facebookText.length() > 0)
			{
		         message = facebookText;
			}
			else
			{
			   message = String.format(this.getResources().getString(R.string.share_message), siteName, siteURL);
			}

			String uri;

			if(facebookCoupon != null && facebookCoupon.attach != null && facebookCoupon.attach.length() > 0)
			{
				uri = facebookCoupon.attach.replaceAll(" ", "%20");
			}
			else
			{
				// siteURL must have been set by MSG_SET_CHECKIN_INFO before a share without an
				// attachment.
				uri = siteURL.replaceAll(" ", "%20");
			}

			ShareLinkContent content = new ShareLinkContent.Builder()
					.setContentTitle(siteName)
					.setContentDescription(message)
					.setContentUrl(Uri.parse(uri))
					.build();

			shareDialog.show(content);
		}
	}
	public void share(View view) {
		socialCheckInOrLike(null);
	}

	/**
	 * Replaces the activation map with the current coupons all stamped now, so entries from
	 * earlier check-ins are dropped, then rebuilds the extras grid and saves the map.
	 */
	public void markAllCurrentCouponsAsValid()
	{
		Date now = new Date();
		hasSocialCoupons = false;
		socialCouponMap.clear();

		for (AVCoupon ac : localCoupons)
		{
			ac.activated = true;
			socialCouponMap.put(ac.nid, now);
		}

		assignExtrasAdapter();
		writeActivatedCouponListToFile();
	}

	/**
	 * True only if the nid was activated less than 12 hours ago; e.g. an entry 11 hours old
	 * counts, one 13 hours old does not, and a missing one never does.
	 */
	boolean hasCouponBeenActivated(AVCoupon coupon)
	{
		Date coupon_time;
		Date now = new Date();
		coupon_time = socialCouponMap.get(coupon.nid);
		if(coupon_time != null)
		{
			Log.i(VIEWTAG, "Coupon active for " + (now.getTime() - coupon_time.getTime()) + " milliseconds");
			if(now.getTime() - coupon_time.getTime() < 43200 * 1000) // 12 hours
				return true;
		}
		return false;
	}

	/**
	 * Serializes the whole map to private storage; a write error is printed and the in-memory map
	 * stays as it was.
	 */
	void writeActivatedCouponListToFile()
	{
		try
		{
			FileOutputStream fileOut = openFileOutput("couponList.ser", Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(socialCouponMap);
			out.close();
			fileOut.close();
		}
		catch(IOException i)
		{
			i.printStackTrace();
		}
	}

	/**
	 * Replaces socialCouponMap with the saved copy; a missing file or an unknown class starts an
	 * empty map, while other read errors keep the current one.
	 */
	void readActivatedCouponListFromFile()
	{
		try
		{
			FileInputStream fileIn = openFileInput("couponList.ser");
			ObjectInputStream in = new ObjectInputStream(fileIn);
			socialCouponMap = (HashMap<String, Date>) in.readObject();
			in.close();
			fileIn.close();
		}
		catch(FileNotFoundException ff)
		{
			Log.i(VIEWTAG, "File not found");
			socialCouponMap = new HashMap<String, Date>();
		}
		catch(IOException i)
		{
			i.printStackTrace();
		}
		catch(ClassNotFoundException c)
		{
			Log.w(VIEWTAG, "Social coupon class not found");
			socialCouponMap = new HashMap<String, Date>();
			c.printStackTrace();
		}
	}

	/**
	 * Saves the intent, then asks for coarse location, then fine, one request at a time; the map
	 * starts only when both are held, here or in onRequestPermissionsResult.
	 */
	public void startMapActivityWithIntent(Intent intent)
	{
		savedMapIntent = intent;

		if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) !=
				PackageManager.PERMISSION_GRANTED )
		{
			ActivityCompat.requestPermissions( activity, new String [] { android.Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_COARSE_LOCATION );
		}
		else if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) !=
				PackageManager.PERMISSION_GRANTED )
		{
			ActivityCompat.requestPermissions( activity, new String [] { android.Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_FINE_LOCATION );
		}
		else
		{
			startActivity(intent);
		}
	}

	public void startMapActivity(Context context)
	{
		Intent intent = new Intent(context, CyveviaMapActivity.class);
		startMapActivityWithIntent(intent);

	}
	/**
	 * Rebuilds the extras grid from the PDFs and the coupons active now, and sets one click
	 * handler that dispatches on the clicked item's type. Every click resets the auto-hide clock.
	 */
	public void assignExtrasAdapter()
	{
		snapshotLocalCoupons.clear();
		for (AVCoupon ac : localCoupons)
		{
			if(ac.isActive())
				snapshotLocalCoupons.add(ac);
		}

		final GridView extrasListView = (GridView)findViewById(R.id.extrasGridView);
		ExtrasAdapter adapter = new ExtrasAdapter(this, localPDFs, snapshotLocalCoupons);
		extrasListView.setAdapter(adapter);

		extrasListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				functionClickedTime = SystemClock.elapsedRealtime();
				Object whatWasClicked = parent.getAdapter().getItem(position);

				if(whatWasClicked instanceof AVFindLocation)
				{
					startMapActivity(view.getContext());
				}
				else if(whatWasClicked instanceof AVFacebookShare)
				{
					share(parent);
				}
				else if(whatWasClicked instanceof AVPrivacy)
				{
					Intent actionView = new Intent(Intent.ACTION_VIEW);
					actionView.setData(Uri.parse("http://www.vendor.example/Privacy/privacy_policy.html"));
					try
					{
						startActivity(actionView);
					}
					catch (ActivityNotFoundException  e1)
					{
					}
				}
				else if(whatWasClicked instanceof AVPDFFile)
				{
					AVPDFFile whichFile = (AVPDFFile)whatWasClicked;

					// The file name comes from the server, so a name that resolves outside
					// external storage, e.g. one containing "../", is refused.
					String PDFPath = Environment.getExternalStorageDirectory() + "/" + whichFile.fileName;
					File file = new File(PDFPath);
					if(!isInsideDirectory(Environment.getExternalStorageDirectory(), file))
					{
						return;
					}
					Uri path = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(path, "application/pdf");


					try
					{
						startActivity(intent);
					}
					catch (ActivityNotFoundException  e)
					{
						// Without a PDF viewer a dialog explains it; other failures are only
						// logged.
						AlertDialog alertDialog;
						alertDialog = new AlertDialog.Builder(view.getContext()).create();
						alertDialog.setTitle(getResources().getString(R.string.no_pdf_viewer));
						alertDialog.setMessage(getResources().getString(R.string.pdf_action));
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {	}});
						alertDialog.show();
					}
					catch(Exception e)
					{
						Log.i(VIEWTAG, "What the heck");
					}
				}
				else if(whatWasClicked instanceof AVCoupon)
				{
					AVCoupon whichCoupon = (AVCoupon)whatWasClicked;

					// An inactive social coupon starts a share; any other coupon shows its image
					// and scrolling ticker in the coupon view.
					if(whichCoupon.isSocialCoupon() && whichCoupon.activated == false)
					{
						socialCheckInOrLike(whichCoupon);
					}
					else
					{
						ImageView couponImage = (ImageView) findViewById(R.id.couponImage);
						TextView couponText = (TextView) findViewById(R.id.couponText);
						couponImage.setImageBitmap(whichCoupon.bMap);
						couponText.setText(whichCoupon.ticker);
						couponText.setSelected(true);

                        Context context = couponText.getContext();
                        // measure(0, 0) asks for an unspecified size, which gives the text's full
                        // unwrapped width.
                        couponText.measure(0, 0);

                        float textWidth = couponText.getMeasuredWidth();

                        float screenWidth = ((Activity) context)
                                .getWindowManager()
                                .getDefaultDisplay()
                                .getWidth();

                        // Scroll the ticker from the right screen edge until it has left on the left
                        float xLeft = screenWidth;
                        float xRight = -textWidth;

                        // E.g. on a 1080 px wide screen with 600 px of text, the ticker moves from
                        // x 1080 to -600 over 15 s and then restarts.
                        Animation mAnimation = new TranslateAnimation(
                                xLeft, xRight, 0, 0
                        );
                        mAnimation.setDuration(15000);
                        mAnimation.setRepeatMode(Animation.RESTART);
                        mAnimation.setRepeatCount(Animation.INFINITE);
                        mAnimation.setInterpolator(new LinearInterpolator());

                        couponText.setAnimation(mAnimation);

						couponAnimator.showNext();
					}
				}
			}});
	}

	/**
	 * Compares canonical paths, so links and ".." are resolved first; the separator is appended so
	 * a sibling like "/sdcard2" does not pass as inside "/sdcard". An IO error counts as outside.
	 */
	private static boolean isInsideDirectory(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Unless a slide is running, closes the channel panel, rebuilds the grid and slides the extras
	 * panel.
	 */
	public void extras(View view)
	{
		if(isAnimating == false)
		{
			if(channelUp)
				this.slideChannelScreen(400);

			assignExtrasAdapter();
			slideExtrasScreen(400);
		}
	}

	/**
	 * Mirror of slideChannelScreen for the extras panel, which hides upwards: translationY goes to
	 * minus extrasSettingsDistance when shown and back to 0 when hidden. Before Honeycomb it also
	 * swaps the tab image.
	 */
	public void slideExtrasScreen(int duration)
	{
		functionClickedTime = SystemClock.elapsedRealtime();
		isAnimating = true;

		final RelativeLayout rel = (RelativeLayout)findViewById(R.id.extrasWindowRelativeLayout);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			final RelativeLayout newRel = (RelativeLayout)findViewById(R.id.extrasWindowRelativeLayout);
			RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			final ImageView extrasTab = (ImageView)findViewById(R.id.topExtras);

			if(extrasShowing)
			{
				newParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.topToolbarRelativeLayout);
				extrasTab.setImageResource(R.drawable.extras_tab);
			}
			else
			{
				newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				newParams.addRule(RelativeLayout.ABOVE, R.id.bottomToolbarRelativeLayout);
				extrasTab.setImageResource(R.drawable.top_close_tab);
			}
			newRel.setLayoutParams(newParams);

			extrasShowing = extrasShowing ? false : true;
			isAnimating = false;
		}
		else
		{

			ObjectAnimator moveIt = ObjectAnimator.ofFloat(rel, "translationY", extrasShowing ? -extrasSettingsDistance : 0);

			moveIt.setDuration(duration);

			moveIt.addListener( new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					extrasShowing = extrasShowing ? false : true;
					isAnimating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});
			moveIt.start();
		}
	}

	public void hasSkin(int bg)
	{
		// 0: background image, 1: lock file
		if(bg == 0)
		{
			// Loads the skin image on the UI thread and cross-fades it in, keeping the current
			// background when loading yields null.
			try
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Drawable skinBackground = skinInfo.loadBackgroundImage(activity);
						if (skinBackground != null)
						{
							ImageView backgroundImage = (ImageView) findViewById(R.id.mainBackground);
							setImageDrawableWithFade(backgroundImage, skinBackground, 1000);
						}
					}
				});

			}
			catch (Exception e)
			{

			}
		}
		else if(bg == 1)
		{
			// Sends the lock file name to the service; other values of bg do nothing.
			sendServiceStrings(CyveviaService.MSG_SET_ALBUM_ARTWORK, "fileName", skinInfo.lockFileName, "pad", "");
		}

	}

	/**
	 * For callers off the UI thread; enables all three extras buttons there.
	 */
	public void enableExtrasFromAnotherThread()
	{
		try
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					enableExtras(true);
				}
			});
		}
		catch (Exception e)
		{

		}
	}

	public void enableExtras(boolean realEnable)
	{
		Button extras = (Button)findViewById(R.id.extras);
		extras.setEnabled(realEnable);
        Button extrasslide= (Button)findViewById(R.id.extrasSlide);
        extrasslide.setEnabled(realEnable);
        Button extrasclose= (Button)findViewById(R.id.extrasClose);
        extrasclose.setEnabled(realEnable);
	}

	/**
	 * Send a message to the service.
	 *
	 * @param type The message type.
	 * @param intvaluetosend1 The first int argument.
	 * @param intvaluetosend2 The second int argument.
	 */
	public void sendServiceMessage(int type, int intvaluetosend1, int intvaluetosend2)
	{
		// Messages before binding or after unbinding are dropped without notice.
		if (!isBound) return;

		Message msg = Message.obtain(null, type, intvaluetosend1, intvaluetosend2);
		msg.replyTo = mMessenger;
		try
		{
			cyveviaService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Like sendServiceMessage, but with zero int arguments and two strings in the data bundle.
	 */
	public void sendServiceStrings(int type, String key1, String value1, String key2, String value2)
	{
		if(!isBound)
		{
			return;
		}

		Message msg = Message.obtain(null, type, 0, 0);

		msg.replyTo = mMessenger;
		Bundle myBundle = new Bundle();

		// Add the received data to the bundle.
		myBundle.putString(key1, value1);
		myBundle.putString(key2, value2);

		// Add the bundle to the message.
		msg.setData(myBundle);

		try
		{
			cyveviaService.send(msg);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	private static final String MULTICAST_FILE_NAME = "com.cyvevia.cyvevia.multicast_successful";
	public static final String LAST_LOCATION_FILE_NAME = "com.cyvevia.cyvevia.last_location";

	/**
	 * Deletes every file in private storage except the multicast marker, the last-location file
	 * and ".ser" files, so the coupon map survives a full check-in.
	 */
	private void cleanDataDirectory()
	{
		File dir = getFilesDir();
		for(File file: dir.listFiles())
		{
			if(file.getPath().endsWith(MULTICAST_FILE_NAME) ||
					file.getPath().endsWith(LAST_LOCATION_FILE_NAME) || file.getPath().endsWith(".ser"))
			{
				continue;
			}
			else
			{
				file.delete();
			}
		}
	}

	/**
	 * Stores the OS release string; readMulticastFile accepts the marker only for the same
	 * release, so after an OS update hasDoneMulticast is false again.
	 */
	private void writeMulticastFile()
	{
		try
		{
			String ourOSVersion = Build.VERSION.RELEASE;

			DataOutputStream os = new DataOutputStream(activity.getBaseContext().openFileOutput(MULTICAST_FILE_NAME, Context.MODE_PRIVATE));

			os.writeUTF(ourOSVersion);
			os.close();
		}
		catch (IOException e)
		{

		}
	}

	/**
	 * Any read error, a missing file included, yields false.
	 */
	private boolean readMulticastFile()
	{
		boolean result = false;

		try
		{
			String ourOSVersion = Build.VERSION.RELEASE;

			DataInputStream is = new DataInputStream(activity.getBaseContext().openFileInput(MULTICAST_FILE_NAME));

			String compareVersion = is.readUTF();
			is.close();

			if(compareVersion.contentEquals(ourOSVersion))
				result = true;
		}
		catch (IOException e)
		{
		}

		return result;
	}

 	/**
 	 * Asks each item to delete its resources, then empties all three lists; it is called from the
 	 * root tag of a full check-in and from onDestroy.
 	 */
 	private void destroyLocalExtrasStorage()
	{
		LockSemaphore();
		for(AVCoupon coupon : localCoupons)
		{
			coupon.deleteResources();
		}

		for(AVBannerImage banner : localBanners)
		{
			banner.deleteResources();
		}

		for(AVPDFFile pdfFile : localPDFs)
		{
			pdfFile.deleteResources();
		}

		localBanners.clear();
		localPDFs.clear();
		localCoupons.clear();
		ReleaseSemaphore();
	}

	/**
	 * Scales by densityDpi over 160; e.g. 10 dp at 480 dpi is 30 px.
	 */
	public static float convertDpToPixel(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * Inverse of convertDpToPixel; e.g. 30 px at 480 dpi is 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

    public static final int SMALL_FONT_SIZE = 24;
}
