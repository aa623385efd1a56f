/*
 * Drives the main screen under Robolectric. Each test launches the activity through Host, usually
 * waits in found() for check-in, then clicks views or calls handlers directly. It checks labels,
 * started intents, dialogs, panel positions and the service's fields. Conditions go through
 * Host.waitFor because playback, animations and check-in finish later than the call that starts
 * them. Two tests change server data and put it back in finally.
 */
package com.cyvevia.audiverobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravator.audiverobase.R;
import com.dravator.hearinghotspot.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	@After
	public void stopService() throws Exception
	{
		Host.stop();
	}

	/**
	 * Returns only once check-in is complete: both coupons, the second coupon's image, and the
	 * single PDF's file must all be present.
	 */
	static AVMainActivity found() throws Exception
	{
		final AVMainActivity activity = Host.launch();
		assertTrue(Host.waitFor(15, () -> activity.localCoupons.size() == 2 && activity.localCoupons.get(1).hasImage
				&& activity.localPDFs.size() == 1 && activity.localPDFs.get(0).hasFile));
		return activity;
	}

	/**
	 * Reads the running service from Host each time, so callers see the current instance.
	 */
	static CyveviaService service()
	{
		return Host.service.get();
	}

	// up and down wrap at the server's three channels, a list row selects, labels follow
	@Test
	public void channelsStepWrapAndPick() throws Exception
	{
		final AVMainActivity activity = found();
		final TextView label = (TextView) activity.findViewById(R.id.channelNumber);

		// Stepping down from channel 0 wraps to the last of the three channels, whose label is 03.
		activity.channelDown(null);
		assertTrue(Host.waitFor(5, () -> "03".equals(label.getText().toString())));
		activity.channelUp(null);
		assertTrue(Host.waitFor(5, () -> "ESPN".equals(label.getText().toString())));
		ListView list = (ListView) activity.findViewById(R.id.channelListView);
		// getView builds the row view for position 1; the click then selects the second channel,
		// index 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertTrue(Host.waitFor(5, () -> "NEWS".equals(label.getText().toString())));
		assertEquals(1, service().selectedChannel);
	}

	// share activates every coupon and keeps them; a social coupon asks for a share of its own link first
	@Test
	public void extrasShareCouponsPdfAndPrivacy() throws Exception
	{
		final AVMainActivity activity = found();
		activity.extras(null);
		GridView grid = (GridView) activity.findViewById(R.id.extrasGridView);
		// The six cells are the extras built from the check-in data: the coupons, the PDF and the
		// privacy link.
		assertEquals(6, grid.getAdapter().getCount());

		grid.performItemClick(null, 3, 0);
		// Position 3 is the social coupon; its share starts for a result, and the link travels
		// inside the intent wrapped under EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT)
				.contains("http://www.sportsbar.example/dessert"));
		assertFalse(activity.localCoupons.get(1).activated);
		// The coupon stays inactive until the share reports RESULT_OK under ShareDialog's request
		// code; activating it also writes couponList.ser.
		activity.onActivityResult(com.facebook.share.widget.ShareDialog.REQUEST_CODE, Activity.RESULT_OK, null);
		assertTrue(activity.localCoupons.get(1).activated);
		assertTrue(new java.io.File(activity.getFilesDir(), "couponList.ser").exists());

		// Clicking the now-activated coupon again shows its text in couponAnimator instead of
		// asking for another share.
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
		// With activity checking on, Robolectric throws when no installed activity handles an
		// intent, so opening the PDF falls back to the no-viewer dialog.
		shadowOf(activity.getApplication()).checkActivities(true);
		grid.performItemClick(grid, 4, 0);
		assertEquals(activity.getString(R.string.no_pdf_viewer),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Switches checking off again so the privacy click below is only recorded.
		shadowOf(activity.getApplication()).checkActivities(false);
		grid.performItemClick(null, 5, 0);
		assertEquals("http://www.vendor.example/Privacy/privacy_policy.html", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	// while playing, the channel button slides the channel panel in and the menu button the extras; both hide by themselves
	@Test
	public void panelsSlideAndHideByThemselves() throws Exception
	{
		final AVMainActivity activity = found();
		activity.findViewById(R.id.play).performClick();
		assertTrue(Host.waitFor(5, () -> activity.audioIsPlaying));
		final View channels = activity.findViewById(R.id.channelWindowRelativeLayout);
		final View extras = activity.findViewById(R.id.extrasWindowRelativeLayout);
		// Both panels hide by themselves after playback starts; a hidden channel panel rests at
		// channelSelectDistance, a shown one at 0.
		assertTrue(Host.waitFor(12, () -> !activity.channelUp && !activity.extrasShowing && !activity.isAnimating));
		assertEquals(activity.channelSelectDistance, channels.getTranslationY(), 0.1);

		activity.findViewById(R.id.channelNumber).performClick();
		assertTrue(Host.waitFor(2, () -> activity.channelUp && !activity.isAnimating));
		assertEquals(0, channels.getTranslationY(), 0.1);
		// The panel hides without any further input within the wait, back to
		// channelSelectDistance.
		assertTrue(Host.waitFor(8, () -> !activity.channelUp && !activity.isAnimating));
		assertEquals(activity.channelSelectDistance, channels.getTranslationY(), 0.1);

		activity.findViewById(R.id.menu).performClick();
		assertTrue(Host.waitFor(2, () -> activity.extrasShowing && !activity.isAnimating));
		assertEquals(0, extras.getTranslationY(), 0.1);
		assertEquals(6, ((GridView) activity.findViewById(R.id.extrasGridView)).getAdapter().getCount());
		// The extras panel also hides by itself, coming to rest at extrasSettingsDistance.
		assertTrue(Host.waitFor(13, () -> !activity.extrasShowing && !activity.isAnimating));
		assertEquals(activity.extrasSettingsDistance, extras.getTranslationY(), 0.1);
	}

	// banners rotate by themselves, flings step them both ways through the share slot, double taps act on them
	@Test
	public void bannersRotateStepAndOpen() throws Exception
	{
		final AVMainActivity activity = found();
		assertTrue(Host.waitFor(5, () -> activity.localBanners.get(0).hasImage && activity.localBanners.get(1).hasImage));
		final long shown = activity.bannerTime;
		// bannerTime changing with no input shows that the banners rotate on their own.
		assertTrue(Host.waitFor(5, () -> activity.bannerTime != shown));

		activity.findViewById(R.id.play).performClick();
		assertTrue(Host.waitFor(5, () -> activity.audioIsPlaying));
		// A negative velocityX steps forward; the cap of four flings ends the loop even if the
		// share slot never comes, and the assert below then fails.
		for (int i = 0; i < 4 && !activity.bannerIsFacebook; i++)
			activity.onFling(null, null, -1000, 0);
		assertTrue(activity.bannerIsFacebook);
		// One more forward fling past the share slot wraps to image 0, whose link the double tap
		// opens.
		activity.onFling(null, null, -1000, 0);
		assertEquals(0, activity.currentImage);
		activity.onDoubleTap(null);
		assertEquals("http://www.sportsbar.example/specials", shadowOf(activity).getNextStartedActivity().getDataString());
		// A positive velocityX steps back from image 0 to the share slot, where a double tap shows
		// the extras.
		activity.onFling(null, null, 1000, 0);
		assertTrue(activity.bannerIsFacebook);
		activity.onDoubleTap(null);
		assertTrue(Host.waitFor(2, () -> activity.extrasShowing));
	}

	// Bluetooth on beside a 2.4 GHz access point gives the warning, whose button opens the Bluetooth settings
	@Test
	public void bluetoothBesideA24GHzAccessPointIsWarnedAbout() throws Exception
	{
		// Bluetooth is switched on before the launch, so the warning condition holds when the
		// activity starts.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		final AVMainActivity activity = Host.launch(true, 2437);
		assertTrue(Host.waitFor(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below reads the same one.
		assertTrue(Host.waitFor(2, () -> shadowOf(activity).peekNextStartedActivity() != null));
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	// media keys and unplugging go through MusicIntentReceiver to the service
	@Test
	public void mediaButtonsToggleAndStepAndUnplugStops() throws Exception
	{
		final AVMainActivity activity = found();
		Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON);
		key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		// The receiver is called directly with the activity as its context, the path a media key
		// takes.
		new MusicIntentReceiver().onReceive(activity, key);
		assertTrue(Host.waitFor(5, () -> activity.audioIsPlaying));

		// Reusing the intent, putExtra replaces the key event with NEXT, which moves from channel
		// 0 to channel 1.
		key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		new MusicIntentReceiver().onReceive(activity, key);
		assertTrue(Host.waitFor(5, () -> activity.lastChannelLabel == 1));
		// audio_source is formatted with selectedChannel + 1, so the index 1 reached by NEXT reads
		// Channel 2.
		assertEquals("Channel 2", service().getResources().getString(R.string.audio_source, service().selectedChannel + 1));

		// Unplugging headphones arrives as the becoming-noisy broadcast, which must stop playback.
		new MusicIntentReceiver().onReceive(activity, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertTrue(Host.waitFor(5, () -> !activity.audioIsPlaying));
	}

	// Wi-Fi lost gives the dialog to Wi-Fi settings; the server's too-many-direct flag the toast
	@Test
	public void alertsForWifiLostAndTooManyDirect() throws Exception
	{
		// Flips the server's too_many_direct flag from 0 to 1; finally puts the original file
		// back.
		byte[] saved = Host.changeServer("server.json", "\"too_many_direct\": 0", "\"too_many_direct\": 1");
		try {
			final AVMainActivity activity = Host.launch(false);
			assertTrue(Host.waitFor(10, () -> ShadowToast.getTextOfLatestToast() != null));
			assertEquals(activity.getString(R.string.too_many_direct), ShadowToast.getTextOfLatestToast());
			// back in the foreground, the service tells again that Wi-Fi is not connected
			activity.onPause();
			activity.onResume();
			assertTrue(Host.waitFor(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Host.waitFor(2, () -> shadowOf(activity).peekNextStartedActivity() != null));
			assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
			// Play stays disabled while no server has been found.
			assertFalse(activity.findViewById(R.id.play).isEnabled());
			// a double tap while searching opens the map
			activity.onDoubleTap(null);
			assertEquals(CyveviaMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		finally {
			Host.restoreServer("server.json", saved);
		}
	}

	// pause and resume tell the service; a recreated activity gets the state back
	@Test
	public void backgroundForegroundAndRecreatedState() throws Exception
	{
		final AVMainActivity activity = found();
		// The activity tells the service about pause and resume, which the service records in
		// isInBackground.
		activity.onPause();
		assertTrue(Host.waitFor(5, () -> service().isInBackground));
		activity.onResume();
		assertTrue(Host.waitFor(5, () -> !service().isInBackground));

		// setup with a Bundle creates the activity and restores its instance state, so the play
		// button and siteName must come back.
		final AVMainActivity recreated = Robolectric.buildActivity(com.dravator.hearinghotspot.MainActivity.class)
				.setup(new android.os.Bundle()).get();
		assertTrue(Host.waitFor(5, () -> recreated.findViewById(R.id.play).isEnabled()));
		assertEquals("Sports Bar on Main", recreated.siteName);
	}

	// the settings list shows each setting's check and highlights the current latency
	@Test
	public void settingsListHighlightsTheCurrentLatency() throws Exception
	{
		Host.install();
		AVMainActivity activity = Robolectric.buildActivity(com.dravator.hearinghotspot.MainActivity.class).create().get();
		// The second item is checked, so its row should be highlighted.
		java.util.List<AVMainActivity.audioItem> items = java.util.Arrays.asList(
				new AVMainActivity.audioItem("Low", false), new AVMainActivity.audioItem("Normal", true));
		AVMainActivity.SelectArrayAdapter adapter = activity.new SelectArrayAdapter(activity, items);
		// Both rows are built with no parent view; each row's background is a ColorDrawable picked
		// by its check.
		android.view.View row = adapter.getView(1, null, null);
		assertTrue(((android.widget.CheckBox) row.findViewById(R.id.settings_list_check)).isChecked());
		assertEquals(activity.getResources().getColor(R.color.audiohighlight),
				((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
		row = adapter.getView(0, null, null);
		assertEquals("Low", ((TextView) row.findViewById(R.id.settings_list_text)).getText().toString());
		assertEquals(activity.getResources().getColor(R.color.transwhite),
				((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor());
	}
}
