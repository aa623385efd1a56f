// Stand-in for the Facebook SDK's link content (a sign-in and share service that is not rebuilt here).
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent
{
	/**
	 * These are plain public fields in this stub; the SDK's class hands these values out through
	 * getters.
	 */
	public final String contentTitle;
	public final String contentDescription;
	public final Uri contentUrl;

	private ShareLinkContent(Builder builder)
	{
		contentTitle = builder.contentTitle;
		contentDescription = builder.contentDescription;
		contentUrl = builder.contentUrl;
	}

	public static class Builder
	{
		private String contentTitle;
		private String contentDescription;
		private Uri contentUrl;

		public Builder setContentTitle(String title)
		{
			contentTitle = title;
			return this;
		}

		public Builder setContentDescription(String description)
		{
			contentDescription = description;
			return this;
		}

		public Builder setContentUrl(Uri url)
		{
			contentUrl = url;
			return this;
		}

		public ShareLinkContent build()
		{
			return new ShareLinkContent(this);
		}
	}
}
