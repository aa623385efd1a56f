// Stand-in for Google Maps (a renderer, not rebuilt here): the fragment whose view shows the map's markers.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment
{
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout view = new FrameLayout(getActivity());
		// The real fragment draws map tiles; this one only fills a plain colour.
		view.setBackgroundColor(0xFFB8D8B0);
		map = new GoogleMap(view);
		return view;
	}

	public GoogleMap getMap()
	{
		return map;
	}
}
