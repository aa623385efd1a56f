// Stand-in for Google Maps (a renderer, not rebuilt here): what a new marker shows.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	LatLng position;
	String title;
	String snippet;
	float anchorU = 0.5f;
	float anchorV = 1.0f;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng latlng)
	{
		position = latlng;
		return this;
	}

	public MarkerOptions title(String text)
	{
		title = text;
		return this;
	}

	public MarkerOptions snippet(String text)
	{
		snippet = text;
		return this;
	}

	public MarkerOptions anchor(float u, float v)
	{
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor descriptor)
	{
		icon = descriptor;
		return this;
	}
}
