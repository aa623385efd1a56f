/*
 * Holds one public title string, set once at construction from the given Context's resources.
 */
package com.cyvevia.audiverobase;

import android.content.Context;
import android.content.res.Resources;

import com.dravator.audiverobase.R;

//
//	Title comes from the find_a_location string resource
//

public class AVFindLocation
{
	public String title;
	
	/**
	 * Needs a non-null Context, since its resources are read right away.
	 */
	public AVFindLocation(Context thisContext)
	{
		Resources res = thisContext.getResources();
		
		title = res.getString(R.string.find_a_location);
	}
}
