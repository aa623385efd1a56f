// Stand-in for Google Maps (a renderer, not rebuilt here): a marker icon, drawn from a resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	final int resourceId;

	BitmapDescriptor(int resourceId)
	{
		this.resourceId = resourceId;
	}

	/**
	 * Google Maps' BitmapDescriptor has no such getter.
	 */
	public int getResourceId()
	{
		return resourceId;
	}
}
