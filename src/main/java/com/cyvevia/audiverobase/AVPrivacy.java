package com.cyvevia.audiverobase;

//
//	AVPrivacy is a placeholder for privacy data, it holds nothing yet

public class AVPrivacy
{
	/**
	 * Holds no state; package-private, so only this package constructs it.
	 */
	AVPrivacy() {
	}
}
