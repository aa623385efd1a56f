// Stand-in for Google Maps (a renderer, not rebuilt here): keeps the camera and the markers, and
// shows each marker's icon on the fragment's view at its place on a flat (equirectangular) map.
// Camera changes are reported on the main thread after the move, as the real map does; a tap on a
// marker shows its info window, and a tap on that window calls the info-window click listener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.LinkedHashMap;

public class GoogleMap
{
	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	private final FrameLayout view;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LinkedHashMap<Marker, ImageView> markers = new LinkedHashMap<Marker, ImageView>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean sourceActive;
	private View myLocationDot;
	private LatLng myLocation;
	private View infoWindow;

	GoogleMap(FrameLayout view)
	{
		this.view = view;
	}

	// the my-location layer needs a location permission, as on the real map
	public void setMyLocationEnabled(boolean enabled)
	{
		if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			throw new SecurityException("my location requires a location permission");
		myLocationEnabled = enabled;
		updateLocationSource();
	}

	public void setLocationSource(LocationSource source)
	{
		if (sourceActive)
			locationSource.deactivate();
		sourceActive = false;
		locationSource = source;
		updateLocationSource();
	}

	// the my-location layer listens to the source while it is enabled
	private void updateLocationSource()
	{
		if (myLocationEnabled && locationSource != null && !sourceActive) {
			sourceActive = true;
			locationSource.activate(new LocationSource.OnLocationChangedListener()
			{
				public void onLocationChanged(Location location)
				{
					myLocation = new LatLng(location.getLatitude(), location.getLongitude());
					if (myLocationDot == null) {
						myLocationDot = new View(view.getContext());
						myLocationDot.setBackgroundColor(0xFF2060FF);
						view.addView(myLocationDot, new FrameLayout.LayoutParams(16, 16));
					}
					place(myLocationDot, myLocation, 0.5f, 0.5f);
				}
			});
		}
		else if (!myLocationEnabled && sourceActive) {
			sourceActive = false;
			locationSource.deactivate();
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		cameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		infoWindowClickListener = listener;
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update.applyTo(camera);
		for (Marker marker : markers.keySet())
			place(markers.get(marker), marker.getPosition(), marker.getAnchorU(), marker.getAnchorV());
		if (myLocation != null)
			place(myLocationDot, myLocation, 0.5f, 0.5f);
		final CameraPosition position = camera;
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				if (cameraChangeListener != null)
					cameraChangeListener.onCameraChange(position);
			}
		});
	}

	public void animateCamera(CameraUpdate update)
	{
		// Jumps straight to the new position; the real map animates there over time before
		// reporting the change.
		moveCamera(update);
	}

	public Projection getProjection()
	{
		// The region is a straight degree span around the target. It matches the real map only
		// near the equator, since that map's Mercator projection stretches latitude.
		double latSpan = height() * degreesPerPixel();
		double lngSpan = width() * degreesPerPixel();
		LatLng target = camera.target;
		return new Projection(new VisibleRegion(new LatLngBounds(
				new LatLng(target.latitude - latSpan / 2, target.longitude - lngSpan / 2),
				new LatLng(target.latitude + latSpan / 2, target.longitude + lngSpan / 2))));
	}

	public Marker addMarker(MarkerOptions options)
	{
		final Marker marker = new Marker(options);
		ImageView icon = new ImageView(view.getContext());
		// A marker without an icon gets an empty ImageView here, where the real map draws its
		// default pin; only icons carrying a resource id are shown.
		if (marker.getIcon() != null)
			icon.setImageResource(marker.getIcon().getResourceId());
		icon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showInfoWindow(marker);
			}
		});
		view.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		markers.put(marker, icon);
		place(icon, marker.getPosition(), marker.getAnchorU(), marker.getAnchorV());
		return marker;
	}

	public void clear()
	{
		for (ImageView icon : markers.values())
			view.removeView(icon);
		markers.clear();
		hideInfoWindow();
	}

	private void showInfoWindow(final Marker marker)
	{
		hideInfoWindow();
		View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
		if (window == null) {
			View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
			if (contents == null) {
				TextView text = new TextView(view.getContext());
				text.setText(marker.getTitle() + "\n" + marker.getSnippet());
				contents = text;
			}
			if (contents.getParent() != null)
				((ViewGroup) contents.getParent()).removeView(contents);
			FrameLayout frame = new FrameLayout(view.getContext());
			frame.setBackgroundColor(0xFFFFFFFF);
			frame.addView(contents);
			window = frame;
		}
		window.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (infoWindowClickListener != null)
					infoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		infoWindow = window;
		view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		place(window, marker.getPosition(), 0.5f, 2.0f);
	}

	private void hideInfoWindow()
	{
		if (infoWindow != null)
			view.removeView(infoWindow);
		infoWindow = null;
	}

	// at zoom 0 the whole world is 256 pixels wide
	private double degreesPerPixel()
	{
		return 360.0 / (256.0 * Math.pow(2, camera.zoom));
	}

	private int width()
	{
		return view.getWidth() > 0 ? view.getWidth() : 320;
	}

	private int height()
	{
		return view.getHeight() > 0 ? view.getHeight() : 480;
	}

	// puts a view's anchor point on the screen point of a position
	private void place(View item, LatLng position, float anchorU, float anchorV)
	{
		double x = width() / 2.0 + (position.longitude - camera.target.longitude) / degreesPerPixel();
		double y = height() / 2.0 - (position.latitude - camera.target.latitude) / degreesPerPixel();
		Drawable d = item instanceof ImageView ? ((ImageView) item).getDrawable() : null;
		int w = d != null ? d.getIntrinsicWidth() : item.getMeasuredWidth();
		int h = d != null ? d.getIntrinsicHeight() : item.getMeasuredHeight();
		item.setTranslationX((float) (x - anchorU * w));
		item.setTranslationY((float) (y - anchorV * h));
	}
}
