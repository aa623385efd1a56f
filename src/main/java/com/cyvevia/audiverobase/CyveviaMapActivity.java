/*
 * Shows sites near the user on a map and in a sorted list, and opens a detail screen for a chosen
 * site. Location fixes arrive through onLocationChanged, which forwards them to the map (this
 * class is the map's location source), stores the position to a file for the next launch and, on
 * the first fix, recenters the camera. Camera changes then decide, from referenceCenter and
 * forceRegionChange, whether getNearbyLocations fetches a new XML site list on a background
 * thread. That list is parsed on the UI thread into nearbySites, which feeds both the list adapter
 * and the markers tracked in siteMarkerMap.
 */
package com.cyvevia.audiverobase;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravator.audiverobase.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CyveviaMapActivity extends FragmentActivity implements
		LocationListener, LocationSource {

	/**
	 * Indexed by a site's category number, in the same order as categoryImages below, so one
	 * category picks matching popup and list icons.
	 */
	static final int[] balloonImages = new int[] { R.drawable.bar_big,
			R.drawable.restaurant_big, R.drawable.casino_big,
			R.drawable.healthclub_big, R.drawable.entertainment_big,
			R.drawable.church_big, R.drawable.other_big };

	static final int[] categoryImages = new int[] { R.drawable.bar_amenity,
			R.drawable.restaurant_category, R.drawable.casino_category,
			R.drawable.healthclub_category, R.drawable.entertainment_category,
			R.drawable.church_category, R.drawable.other_category };

	/**
	 * Eleven icon slots in a list row, filled left to right with the icons of a site's set amenity
	 * bits.
	 */
	static final int[] amenityIDs = new int[] { R.id.amenity1, R.id.amenity2,
			R.id.amenity3, R.id.amenity4, R.id.amenity5, R.id.amenity6,
			R.id.amenity7, R.id.amenity8, R.id.amenity9, R.id.amenity10,
			R.id.amenity11 };

	/**
	 * Entry i is the icon for amenity bit i (1 << i) of NearbySite.amenities; there are as many
	 * entries as slots in amenityIDs, so every set bit finds a slot.
	 */
	public static final int[] amenityImages = new int[] {
			R.drawable.menu_amenity, R.drawable.kidfriendly_amenity,
			R.drawable.airport_amenity, R.drawable.hotel_amenity,
			R.drawable.twenty4hours_amenity, R.drawable.music_amenity,
			R.drawable.bar_amenity, R.drawable.karaoke_amenity,
			R.drawable.games_amenity, R.drawable.smoking_amenity,
			R.drawable.noweapons_amenity };

	private class NearbySiteComparator implements Comparator<NearbySite> {

		@Override
		public int compare(NearbySite left, NearbySite right) {
			// Orders by ascending distance. The difference is cast to int, so sites less than one
			// unit apart compare equal: 1200.2 and 1200.9 give (int) -0.7 = 0 and keep their
			// existing order, since Collections.sort is stable.
			return (int) (left.distance - right.distance);
		}
	}

	private class SelectArrayAdapter extends ArrayAdapter<NearbySite> {
		private LayoutInflater inflater;

		public SelectArrayAdapter(Context context, List<NearbySite> sites) {
			super(context, R.layout.nav_list, R.id.list_title, sites);
			// Cache the LayoutInflate to avoid asking for a new one each time.
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Rows are recycled, so every part of the row that depends on the site is overwritten
		 * here, not only filled when empty.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NearbySite currentSite = getItem(position);

			// The adapter MAY be given a previously created view to reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.nav_list, null);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.list_title);
			TextView tvAddr = (TextView) convertView
					.findViewById(R.id.list_address);
			TextView tvDistance = (TextView) convertView
					.findViewById(R.id.list_distance);
			tv.setText(currentSite.name);
			tvAddr.setText(currentSite.address1);
			ImageView categoryImageView = (ImageView) convertView
					.findViewById(R.id.amenity0);
			// Only categories within the table get an icon; a larger value leaves the ImageView as
			// it was.
			if (currentSite.category < categoryImages.length) {
				categoryImageView.setImageDrawable(getResources().getDrawable(
						categoryImages[currentSite.category]));
			}
			// Image for each amenity, in slots emptied of a recycled row's icons
			for (int id : amenityIDs)
				((ImageView) convertView.findViewById(id)).setImageDrawable(null);
			// i walks the amenity bits and j the next free slot, so icons pack without gaps:
			// amenities = 5 (bits 0 and 2) puts the menu icon in amenity1 and the airport icon in
			// amenity2, leaving the other slots empty.
			for (int i = 0, j = 0; i < CyveviaMapActivity.amenityImages.length; i++) {
				if ((currentSite.amenities & (1 << i)) > 0) {
					ImageView iv = (ImageView) convertView
							.findViewById(amenityIDs[j]);
					iv.setImageDrawable(getResources().getDrawable(
							amenityImages[i]));
					j++;
				}
			}
			// distance is treated as meters here, e.g. 8046.72 / 1609.344 = 5.0, shown as "5.0
			// mi".
			tvDistance.setText(String.format("%.1f mi",
					currentSite.distance / METERS_PER_MILE));
			return convertView;
		}
	}

	/**
	 * Fills the inside of a marker's popup with its title, snippet and a category icon; a single
	 * inflated view is refilled for each marker shown.
	 */
	class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View myContentsView;

		MyInfoWindowAdapter() {
			myContentsView = getLayoutInflater()
					.inflate(R.layout.nav_popup, null);
		}

		@Override
		public View getInfoContents(Marker marker) {

			// Retrieve the site associated with this marker
			NearbySite clickedSite = siteMarkerMap.get(marker);

			TextView tvTitle = ((TextView) myContentsView
					.findViewById(R.id.title));
			tvTitle.setText(marker.getTitle());
			TextView tvSnippet = ((TextView) myContentsView
					.findViewById(R.id.snippet));
			tvSnippet.setText(marker.getSnippet());

			// Set the icon
			ImageView ivIcon = ((ImageView) myContentsView
					.findViewById(R.id.siteTypeIcon));
			// Markers not found in siteMarkerMap, or whose site has a category past balloonImages,
			// fall back to the generic pin image.
			if (clickedSite != null
					&& clickedSite.category < CyveviaMapActivity.balloonImages.length) {
				ivIcon.setImageDrawable(getResources().getDrawable(
						CyveviaMapActivity.balloonImages[clickedSite.category]));
			} else {
				ivIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.mrbeetpin));
			}

			return myContentsView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null makes the map draw its default popup frame and ask getInfoContents
			// for what goes inside it.
			return null;
		}

	}

	public class ConnectionDetector {

		private Context _context;

		public ConnectionDetector(Context context) {
			this._context = context;
		}

		/**
		 * Returns true as soon as any network listed by the ConnectivityManager is CONNECTED; no
		 * service, no network list or no connected network gives false.
		 */
		public boolean isConnectingToInternet() {
			ConnectivityManager connectivity = (ConnectivityManager) _context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null)
					for (int i = 0; i < info.length; i++)
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}

			}
			return false;
		}
	}

	private static final double DEFAULT_VERTICAL_SPAN_IN_MILES = 20;
	private static final double DEFAULT_SPAN_IN_MILES = 69;
	private static final double METERS_PER_MILE = 1609.344;
	/**
	 * 20 miles × 1609.344 = 32186.88 meters; the camera centre must move at least this far from
	 * referenceCenter before sites are fetched again.
	 */
	private static final double DEFAULT_VERTICAL_SPAN_IN_METERS = DEFAULT_VERTICAL_SPAN_IN_MILES
			* METERS_PER_MILE;

	private LocationManager locationManager;
	private OnLocationChangedListener mListener;
	/**
	 * True until the first location fix; while true, camera changes are ignored so the saved
	 * starting view does not trigger a fetch.
	 */
	private boolean firstUserLocation = true;
	/**
	 * Set by the first fix so the next camera change fetches sites even though it has barely moved
	 * from the new referenceCenter.
	 */
	private boolean forceRegionChange = false;
	// Reference point for how large a sphere of retrieval to use.
	private LatLng referenceCenter = null;
	// Current Position
	private LatLng currentPosition = null;
	// Default starting position for map
	private LatLng initialPosition = new LatLng(0, 0);

	private GoogleMap mMap;
	/**
	 * Shared by the list adapter, the marker loop and list clicks; it is only changed inside the
	 * UI-thread runnable, by parseSiteXMLResponse and the sort.
	 */
	private ArrayList<NearbySite> nearbySites = new ArrayList<NearbySite>();
	/**
	 * Maps each marker on the map back to its site for the popup and for opening details; rebuilt
	 * together with the markers.
	 */
	private HashMap<Marker, NearbySite> siteMarkerMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		// Must run before setUpMapIfNeeded, which moves the camera to initialPosition; without a
		// saved file that stays at (0, 0).
		readLastInitialPositionFile();
		siteMarkerMap = new HashMap<Marker, NearbySite>();

		setUpMapIfNeeded(false);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			boolean gps_enabled = false, network_enabled = false;
			gps_enabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			network_enabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// Updates are requested only when both location permissions are held; GPS is preferred
			// and the network provider is the fallback, with at most one update per 5000 ms and 1
			// m of movement.
			if (ContextCompat.checkSelfPermission(CyveviaMapActivity.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat
							.checkSelfPermission(
									CyveviaMapActivity.this,
									Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (gps_enabled) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 5000, 1, this);
				} else if (network_enabled) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 5000, 1, this);
				}
			}

		}

		// Check network
		ConnectionDetector cd = new ConnectionDetector(
				getApplicationContext());
		// Without any connected network a message is shown whose OK button closes the activity.
		if (!cd.isConnectingToInternet()) {
			AlertDialog.Builder popupBuilder = new AlertDialog.Builder(getWindow()
					.getDecorView().getRootView().getContext());
			TextView popupMessage = new TextView(
					getWindow().getDecorView().getRootView().getContext());
			popupMessage.setTextSize(22);
			popupMessage.setText(getResources().getString(R.string.icerrcontent));
			popupMessage.setGravity(Gravity.CENTER_HORIZONTAL);
			popupBuilder.setView(popupMessage);
			popupBuilder.setPositiveButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						finish();
					}
				});
			popupBuilder.show();
		}
	}

	@Override
	public void onPause() {
		if (locationManager != null) {
			if (ContextCompat.checkSelfPermission(CyveviaMapActivity.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat
							.checkSelfPermission(
									CyveviaMapActivity.this,
									Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Stops location updates while the activity is hidden; onResume requests them
				// again.
				locationManager.removeUpdates(this);
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map may not have been obtained in onCreate, so it is tried again here;
		// setUpMapIfNeeded does nothing once mMap is set.
		setUpMapIfNeeded(true);
		// Both grants are needed for the location layer and for the updates onPause removed.
		if (locationManager != null
				&& ContextCompat.checkSelfPermission(CyveviaMapActivity.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(CyveviaMapActivity.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (mMap != null)
				mMap.setMyLocationEnabled(true);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 5000, 1, this);
			} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 5000, 1, this);
			}
		}
	}

	/**
	 * Passes every site field as an extra; the user's coordinates are added only after a fix has
	 * set currentPosition.
	 */
	private void startDetailActivity(Context ourContext, NearbySite nearbySite) {
		Intent intent = new Intent(ourContext, SiteDetailActivity.class);

		intent.putExtra("NAME", nearbySite.name);
		intent.putExtra("ADDRESS1", nearbySite.address1);
		intent.putExtra("ADDRESS2", nearbySite.address2);
		intent.putExtra("ADDRESS3", nearbySite.address3);
		intent.putExtra("CITY", nearbySite.city);
		intent.putExtra("STATE", nearbySite.state);
		intent.putExtra("ZIP", nearbySite.zip);
		intent.putExtra("PHONE", nearbySite.phone);
		intent.putExtra("CATEGORY", nearbySite.category);
		intent.putExtra("AMENITIES", nearbySite.amenities);
		intent.putExtra("WEBSITE", nearbySite.website);
		intent.putExtra("LATITUDE_DEST", nearbySite.latitude);
		intent.putExtra("LONGITUDE_DEST", nearbySite.longitude);
		if (currentPosition != null) {
			intent.putExtra("LATITUDE_SRC", currentPosition.latitude);
			intent.putExtra("LONGITUDE_SRC", currentPosition.longitude);
		}
		startActivity(intent);
	}

	/**
	 * Called after each fetch with a new adapter over nearbySites itself, so a click's position
	 * indexes the same list the row was drawn from.
	 */
	private void setUpListView() {
		ListView siteListView = (ListView) findViewById(R.id.siteDetailListView);
		siteListView.setAdapter(new SelectArrayAdapter(this, nearbySites));
		siteListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		siteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Start the detail activity
				startDetailActivity(CyveviaMapActivity.this,
						nearbySites.get(position));
			}
		});
	}

	/**
	 * Obtains the map only once; making this activity its location source leads the map to call
	 * activate, after which onLocationChanged forwards fixes to it.
	 */
	private void setUpMapIfNeeded(boolean bEnableLocation) {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
				mMap.setLocationSource(this);
			}
		}
	}

	/**
	 * Everything here, including the camera-change and popup-click listeners, is installed only
	 * when both location permissions are granted; without them the map gets no listeners and no
	 * sites are ever fetched.
	 */
	private void setUpMap() {
		if (ContextCompat.checkSelfPermission(CyveviaMapActivity.this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(CyveviaMapActivity.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
			mMap.moveCamera(CameraUpdateFactory.newLatLng(initialPosition));
			mMap.setInfoWindowAdapter(new MyInfoWindowAdapter());

			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					if (firstUserLocation)
						return;

					float[] results = new float[1];

					LatLngBounds llb = mMap.getProjection()
							.getVisibleRegion().latLngBounds;

					Log.i("CyveviaGPS", "Centered at " + position.target.toString());

					// Example: a pan of 40 km from referenceCenter gives results[0] = 40000, at
					// least 32186.88, and triggers a fetch; a pan of 10 km does not. With no
					// referenceCenter the distance counts as 0, so only forceRegionChange can
					// trigger one.
					if (referenceCenter != null) {
						Location.distanceBetween(referenceCenter.latitude, referenceCenter.longitude, position.target.latitude, position.target.longitude,
								results);
					} else {
						results[0] = 0;
					}
					Log.i("CyveviaGPS", "Dist is " + results[0]);
					// Refresh the PINS if we are too far from referenceCenter
					if (forceRegionChange
							|| results[0] >= DEFAULT_VERTICAL_SPAN_IN_METERS) {
						// The new centre becomes the reference before the fetch thread starts, so
						// the request is built around it.
						referenceCenter = position.target;
						forceRegionChange = false;
						getNearbyLocations();
					}
				}
			});
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					// retrieve the site of interest and go to activity
					NearbySite clickedSite = siteMarkerMap.get(marker);

					startDetailActivity(CyveviaMapActivity.this, clickedSite);

				}

			});
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		// The map supplies its listener here once this activity is its location source, and clears
		// it in deactivate.
		mListener = listener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive while the map has no listener are neither shown, stored nor used for
		// the first zoom.
		if (mListener != null) {
			mListener.onLocationChanged(location);

			Log.i("CyveviaGPS", "Loc = " + location.toString());
			currentPosition = new LatLng(location.getLatitude(),
					location.getLongitude());
			// Saved on every fix so the next launch starts the map at the last known position.
			writeLastInitialPositionFile();

			// The first fix recenters and zooms to level 10.5; clearing firstUserLocation and
			// setting forceRegionChange make the camera change that follows fetch sites around
			// this fix.
			if (firstUserLocation) {
				referenceCenter = new LatLng(location.getLatitude(),
						location.getLongitude());

				// Zoom in, animating the camera.
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						referenceCenter, 10.5f));
				firstUserLocation = false;
				forceRegionChange = true;
			}
		}

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Runs the HTTP request off the UI thread and posts the parsing and redraw back to it; network
	 * failures end the thread quietly, leaving the previous list and markers in place.
	 */
	protected void getNearbyLocations() {
		Thread t = new Thread() {

			@Override
			public void run() {
				try {
					// The URL endpoint
					String stUrl;
					// Check if we have extra parameters
					String extraParms = getIntent().getStringExtra("oem_parms");

					if (extraParms != null) {
						stUrl = String
								.format("http://sitefinder.example/AVLicense/nearby.php?lat=%f&long=%f&radius=%f&%s",
										referenceCenter.latitude,
										referenceCenter.longitude,
										64373.76,
										extraParms);
					}
					else {
						stUrl = String
								.format("http://sitefinder.example/AVLicense/nearby.php?lat=%f&long=%f&radius=%f",
										referenceCenter.latitude,
										referenceCenter.longitude,
										64373.76);
					}

					DefaultHttpClient httpClient = new DefaultHttpClient();
					// Create the HTTP Web request
					HttpGet httpGet = new HttpGet(stUrl);
					// Execute the web request and get back the response
					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity entityResponse = httpResponse.getEntity();

					if (entityResponse != null) {
						final String response = EntityUtils.toString(entityResponse);
						// This catch covers only posting the runnable; exceptions thrown inside
						// run() happen later on the UI thread.
						try {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Parse the response here, where the list view reads the
									// sites
									parseSiteXMLResponse(response);

									// Sort the existing nearby sites based on
									// distance
									Collections.sort(nearbySites,
											new NearbySiteComparator());

									// And set up the list view
									setUpListView();

									// Clear all the old markers
									siteMarkerMap.clear();

									// mMap.clear removes every marker, matching the emptied
									// siteMarkerMap, so no old marker can lead to an old site.
									mMap.clear();
									// Add a marker for each NearbySite
									for (NearbySite ns : nearbySites) {
										Marker newMarker = mMap.addMarker(new MarkerOptions()
										.position(ns.latlng)
										.title(ns.name)
										.snippet(ns.address1)
										// anchor the pin's tip on the site position
										.anchor(0.23F, 1.0F)
										.icon(BitmapDescriptorFactory
												.fromResource(R.drawable.mrbeetpin)));
										// Must register the map marker to the
										// site
										siteMarkerMap.put(newMarker, ns);
									}
								}
							});
						} catch (Exception e) {
						}
					}
				} catch (MalformedURLException e) {
				} catch (IOException e) {
				}
			}
		};

		t.start();
	}

	/**
	 * Walks start tags only: a sites tag empties nearbySites and each site tag adds one NearbySite
	 * built from its attributes, where a missing attribute is passed as null. A response with no
	 * sites tag therefore appends to the old list, and a parse error keeps whatever sites were
	 * added before it.
	 */
	private void parseSiteXMLResponse(String responseXML) {
		// Set the local list
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory
					.newInstance();
			xmlPullParserFactory.setNamespaceAware(false);

			XmlPullParser xpp = xmlPullParserFactory.newPullParser();
			xpp.setInput(new StringReader(responseXML));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("sites")) {
						// New sites starting, clear the previous list
						nearbySites.clear();
					} else if (xpp.getName().equals("site")) {
						// Create the nearbysite
						NearbySite newLoc = new NearbySite(xpp.getAttributeValue(null,
								"name"), xpp.getAttributeValue(null, "address1"),
								xpp.getAttributeValue(null, "address2"),
								xpp.getAttributeValue(null, "address3"),
								xpp.getAttributeValue(null, "city"),
								xpp.getAttributeValue(null, "state"),
								xpp.getAttributeValue(null, "zip"),
								xpp.getAttributeValue(null, "phone"),
								xpp.getAttributeValue(null, "category"),
								xpp.getAttributeValue(null, "amenities"),
								xpp.getAttributeValue(null, "latitude"),
								xpp.getAttributeValue(null, "longitude"),
								xpp.getAttributeValue(null, "distance"),
								xpp.getAttributeValue(null, "website"));

						// Add the new nearby location
						nearbySites.add(newLoc);
					}
				}
				// ready xpp for next iteration
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.d("PULLParser", "XML Pull Parser Exception", e);
		} catch (IOException e) {
			Log.d("PULLParser", "IO Exception", e);
		}
	}

	public void showMap(View view) {
		ViewAnimator va = (ViewAnimator) findViewById(R.id.mapListAnimator);
		// Advances the animator only when the map is not already showing, and swaps the button
		// colours so the selected button is yellow with black text.
		if (va.getCurrentView().getId() != R.id.siteMapView) {
			Button mapButton = (Button) findViewById(R.id.viewMapButton);
			Button listButton = (Button) findViewById(R.id.viewListButton);

			listButton
					.setTextColor(getResources().getColor(R.color.audiveroyellow));
			listButton.setBackgroundColor(Color.BLACK);
			mapButton.setTextColor(Color.BLACK);
			mapButton
					.setBackgroundColor(getResources().getColor(R.color.audiveroyellow));
			va.showNext();
		}
	}

	public void showList(View view) {
		ViewAnimator va = (ViewAnimator) findViewById(R.id.mapListAnimator);
		// Same switch as showMap, for the list view, with the button colours reversed.
		if (va.getCurrentView().getId() != R.id.siteDetailListView) {
			Button mapButton = (Button) findViewById(R.id.viewMapButton);
			Button listButton = (Button) findViewById(R.id.viewListButton);

			mapButton.setTextColor(getResources().getColor(R.color.audiveroyellow));
			mapButton.setBackgroundColor(Color.BLACK);
			listButton.setTextColor(Color.BLACK);
			listButton.setBackgroundColor(
					getResources().getColor(R.color.audiveroyellow));
			va.showNext();
		}
	}

	// Read the last position from file as the initial starting position of the
	// map
	private boolean readLastInitialPositionFile() {
		// Returns true only when both doubles were read; a missing or short file leaves
		// initialPosition at its default.
		boolean bReturn = false;
		try {
			DataInputStream is = new DataInputStream(getBaseContext()
					.openFileInput(AVMainActivity.LAST_LOCATION_FILE_NAME));
			// Latitude then longitude, the same order writeLastInitialPositionFile uses.
			double latitude = is.readDouble();
			double longitude = is.readDouble();
			initialPosition = new LatLng(latitude, longitude);
			is.close();
			bReturn = true;
		} catch (IOException ioe) {
			// do nothing, this is OK.
		}
		return bReturn;
	}

	// Write last position to file as the initial starting position of the map
	private void writeLastInitialPositionFile() {
		try {
			// MODE_PRIVATE replaces the existing file, so it holds just the latest pair of
			// doubles.
			DataOutputStream os = new DataOutputStream(getBaseContext()
					.openFileOutput(AVMainActivity.LAST_LOCATION_FILE_NAME, Context.MODE_PRIVATE));
			os.writeDouble(currentPosition.latitude);
			os.writeDouble(currentPosition.longitude);
			os.close();
		} catch (IOException e) {
			// fail silently
		}
	}
}
