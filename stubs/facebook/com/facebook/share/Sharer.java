// Stand-in for the Facebook SDK's Sharer (a sign-in and share service that is not rebuilt here).
package com.facebook.share;

public interface Sharer
{
	/**
	 * This is empty here. The SDK's result has getPostId.
	 */
	final class Result
	{
	}
}
