/*
 * Holds one public title string, set once at construction from the given Context's resources.
 */
package com.cyvevia.audiverobase;

import android.content.Context;
import android.content.res.Resources;

import com.dravator.audiverobase.R;

//
//	Title comes from the share_on_facebook string resource
//

public class AVFacebookShare
{
	public String title;
	
	/**
	 * Needs a non-null Context, since its resources are read right away.
	 */
	public AVFacebookShare(Context thisContext)
	{
		Resources res = thisContext.getResources();
		
		title = res.getString(R.string.share_on_facebook);
	}
}
