/*
 * Covers the map and site-detail screens. mapIntent passes MainActivity's two location-permission
 * requests to get the real map intent. Other tests set Wi-Fi, connectivity, GPS and the saved last
 * position before building CyveviaMapActivity with that intent, then check the site list, markers,
 * info window and saved fixes. SiteDetailActivity is built from hand-made extras to check its
 * action and amenity lists and the call permission.
 */
package com.cyvevia.audiverobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravator.audiverobase.R;
import com.dravator.hearinghotspot.Host;
import com.dravator.hearinghotspot.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MapTest
{
	@After
	public void stopService() throws Exception
	{
		Host.stop();
	}

	/** The map intent as MainActivity starts it, once both location permissions are granted. */
	static Intent mapIntent() throws Exception
	{
		// Host.install prepares the app so MainActivity can be created without a full launch.
		Host.install();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		// Coarse location is asked for first; the fine request and the map start come only after
		// its grant.
		main.startMapActivity(main);
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		Host.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
		main.onRequestPermissionsResult(114, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, new int[] { 0 });
		// After the coarse grant alone the map is not yet started; a fine-location request comes
		// next.
		assertEquals(null, started(main, CyveviaMapActivity.class.getName()));
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
		main.onRequestPermissionsResult(113, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { 0 });
		// Once both grants are in, the next started activity is the map, carrying the oem_parms
		// extra checked below.
		Intent intent = started(main, CyveviaMapActivity.class.getName());
		assertEquals("oem=2", intent.getStringExtra("oem_parms"));
		return intent;
	}

	/** The next activity started, past the permission dialogs. */
	static Intent started(android.app.Activity activity, String className)
	{
		Intent intent;
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while (intent != null && !(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName()).equals(className));
		return intent;
	}

	static GoogleMap map(CyveviaMapActivity activity) throws Exception
	{
		// mMap is read by reflection because the test needs the activity's own GoogleMap to
		// inspect its visible region.
		Field field = CyveviaMapActivity.class.getDeclaredField("mMap");
		field.setAccessible(true);
		return (GoogleMap) field.get(activity);
	}

	static Location fix(double latitude, double longitude)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	// last position, a fix, the nearby sites nearest first with markers, list and info window to the detail
	@Test
	public void mapFindsNearbySitesAndOpensTheirDetail() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Writes the last position as two doubles, latitude then longitude, so the map can start
		// there before any fix arrives.
		DataOutputStream last = new DataOutputStream(app.openFileOutput(AVMainActivity.LAST_LOCATION_FILE_NAME, 0));
		last.writeDouble(39.8);
		last.writeDouble(-89.6);
		last.close();
		Intent intent = mapIntent();
		// Host.wifi sets Wi-Fi as available, so the map opens without the no-network dialog.
		Host.wifi(true);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS must be enabled for the simulated fixes below to reach the activity.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		ActivityController<CyveviaMapActivity> controller = Robolectric.buildActivity(CyveviaMapActivity.class, intent).setup();
		final CyveviaMapActivity activity = controller.get();
		LatLngBounds shown = map(activity).getProjection().getVisibleRegion().latLngBounds;
		// The midpoint of the visible bounds equals the saved latitude 39.8, so the map opened
		// centered on the stored position.
		assertEquals(39.8, (shown.southwest.latitude + shown.northeast.latitude) / 2, 1e-9);

		shadowOf(locations).simulateLocation(fix(39.80, -89.64));
		final ListView list = (ListView) activity.findViewById(R.id.siteDetailListView);
		// The fix at 39.80, -89.64 produces three nearby sites, ordered nearest first.
		assertTrue(Host.waitFor(10, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Sports Bar on Main", ((TextView) first.findViewById(R.id.list_title)).getText().toString());
		assertEquals("0.2 mi", ((TextView) first.findViewById(R.id.list_distance)).getText().toString());
		assertEquals("Lucky Star Casino", ((NearbySite) list.getAdapter().getItem(2)).name);
		// Passing the first row as convertView checks that a reused row drops an amenity icon the
		// second site lacks.
		View second = list.getAdapter().getView(1, first, list);
		assertEquals(null, ((ImageView) second.findViewById(R.id.amenity3)).getDrawable());

		activity.showList(null);
		assertEquals(R.id.siteDetailListView, ((android.widget.ViewAnimator) activity.findViewById(R.id.mapListAnimator)).getCurrentView().getId());
		activity.showMap(null);
		ViewGroup mapView = (ViewGroup) activity.findViewById(R.id.map);
		// One child of the map view is not a marker, so the other three children match the three
		// sites.
		assertEquals(3, mapView.getChildCount() - 1);
		mapView.getChildAt(1).performClick();
		// Clicking a marker adds its info window as the map view's last child.
		View window = mapView.getChildAt(mapView.getChildCount() - 1);
		assertTrue(((ImageView) window.findViewById(R.id.siteTypeIcon)).getDrawable() != null);
		window.performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(SiteDetailActivity.class.getName(), detail.getComponent().getClassName());

		// back from the detail, fixes arrive again and are saved
		controller.pause().resume();
		// After pause and resume, fixes must still arrive; the new latitude 39.81 replaces the
		// saved one.
		shadowOf(locations).simulateLocation(fix(39.81, -89.64));
		// Idling the main looper runs the queued work that writes the fix before the file is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		java.io.DataInputStream saved = new java.io.DataInputStream(app.openFileInput(AVMainActivity.LAST_LOCATION_FILE_NAME));
		assertEquals(39.81, saved.readDouble(), 1e-9);
		saved.close();
	}

	@Test
	public void withoutNetworkTheMapClosesAfterItsDialog() throws Exception
	{
		Intent intent = mapIntent();
		Host.wifi(false);
		// With Wi-Fi off and the mobile network disconnected, there is no network, so the activity
		// shows its dialog on start.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, false));
		CyveviaMapActivity activity = Robolectric.buildActivity(CyveviaMapActivity.class, intent).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's positive button must finish the activity.
		Host.waitFor(1, () -> activity.isFinishing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutLocationGrantsTheMapStillOpens() throws Exception
	{
		Host.wifi(true);
		// Without any location grant and with an empty intent, the map still opens instead of
		// finishing.
		assertFalse(Robolectric.buildActivity(CyveviaMapActivity.class, new Intent()).setup().get().isFinishing());
	}

	static SiteDetailActivity detail(String name, String phone, String website, int amenities)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SiteDetailActivity.class);
		// The source and destination coordinates reappear as saddr and daddr in the directions
		// URL.
		intent.putExtra("NAME", name).putExtra("ADDRESS1", "100 Main St").putExtra("CITY", "Springfield")
				.putExtra("STATE", "IL").putExtra("ZIP", "62701").putExtra("PHONE", phone).putExtra("CATEGORY", 1)
				.putExtra("AMENITIES", amenities).putExtra("WEBSITE", website)
				.putExtra("LATITUDE_DEST", 39.8017).putExtra("LONGITUDE_DEST", -89.6436)
				.putExtra("LATITUDE_SRC", 39.8).putExtra("LONGITUDE_SRC", -89.64);
		return Robolectric.buildActivity(SiteDetailActivity.class, intent).setup().get();
	}

	// the detail shows the site; directions, a call after the grant, the website; an amenity row per bit
	@Test
	public void siteDetailShowsTheSiteAndActsOnIt() throws Exception
	{
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A GSM phone type makes the device able to place calls.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// 69 is binary 1000101, three bits set, so three amenity rows are expected; the website
		// comes from the NearbySite constructor's last argument.
		SiteDetailActivity activity = detail("Riverside Grill", "217-555-0100",
				new NearbySite("R", "", "", "", "", "", "", "", "1", "3", "0", "0", "0", "https://www.riversidegrill.example").website, 69);
		assertEquals("Riverside Grill", ((TextView) activity.findViewById(R.id.detail_name)).getText().toString());
		assertEquals("Springfield, IL 62701", ((TextView) activity.findViewById(R.id.detail_citystatezip)).getText().toString());
		ListView actions = (ListView) activity.findViewById(R.id.individualDetailListView1);
		assertEquals(3, ((ListView) activity.findViewById(R.id.individualDetailListView2)).getAdapter().getCount());

		// Action rows: 0 opens directions, 1 calls, 2 opens the website.
		actions.performItemClick(null, 0, 0);
		assertEquals("http://maps.google.com/maps?saddr=39.8,-89.64&daddr=39.8017,-89.6436",
				shadowOf(activity).getNextStartedActivity().getDataString());
		actions.performItemClick(null, 2, 0);
		assertEquals("https://www.riversidegrill.example", shadowOf(activity).getNextStartedActivity().getDataString());
		// The call first asks for CALL_PHONE; no call intent may start until that request is
		// granted.
		actions.performItemClick(null, 1, 0);
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(null, started(activity, Intent.ACTION_CALL));
		Host.grant(Manifest.permission.CALL_PHONE);
		// After the grant, the result handler places the call with the phone number as a tel: URI.
		activity.onRequestPermissionsResult(115, new String[] { Manifest.permission.CALL_PHONE }, new int[] { 0 });
		Intent call = started(activity, Intent.ACTION_CALL);
		assertEquals("tel:217-555-0100", call.getDataString());

		// An empty phone, an empty website and zero amenities check the detail's fallbacks.
		activity = detail("Lucky Star Casino", "", "", 0);
		actions = (ListView) activity.findViewById(R.id.individualDetailListView1);
		View noPhone = actions.getAdapter().getView(1, null, actions);
		// With no phone number the call row keeps its place, but its label is drawn in 0xffcccccc.
		assertEquals(0xffcccccc, ((TextView) noPhone.findViewById(R.id.detail_label)).getCurrentTextColor());
		assertEquals(0, ((ListView) activity.findViewById(R.id.individualDetailListView2)).getAdapter().getCount());
	}
}
