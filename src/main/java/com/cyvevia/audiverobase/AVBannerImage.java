package com.cyvevia.audiverobase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//
//	AVBannerImage loads a banner with an image and optional link
//	* has the image & link & also the flag indicating it's downloaded
//	* sets up the values and loads the image in a second thread,
//	  then sets the flag
//	* nothing initially valid, and it's ready when hasImage goes true and image is valid
//	*no* destructor, there's no need to destroy bitmaps

public class AVBannerImage
{
	/**
	 * Set only after bMap is written, and both are volatile, so a thread that sees true also sees
	 * the bitmap.
	 */
	volatile boolean hasImage = false;
	String link = null;
	volatile Bitmap bMap;
	
	String bannerURL;
	
	/**
	 * Wraps a bitmap already in hand, so it is ready at once with no download.
	 */
	AVBannerImage(Bitmap newBitmap) {
		bMap = getDropShadow(newBitmap);
		hasImage = true;
	}
	
	/**
	 * ipBytes needs at least four entries. Each is masked with 0xFF because Java bytes are signed,
	 * so (byte)0xC0 gives 192, not -64.
	 */
	AVBannerImage(final AVMainActivity thisActivity, final byte[] ipBytes, final String imageName, String imageLink)
	{
		// is there a link?  We'll look at whether it starts with http
		// or not, then either treat as a full url or add it in
		if (imageLink != null)
		{
			if (imageLink.startsWith("http://") || imageLink.startsWith("https://")) {
				link = imageLink;
			} else {
				link = "http://" + imageLink;
			}
		}
		
		// now how do we acquire the image?
		bannerURL = String.format("http://%d.%d.%d.%d/Cyvevia/%s",
									ipBytes[0]&0xFF,
									ipBytes[1]&0xFF,
									ipBytes[2]&0xFF,
									ipBytes[3]&0xFF,
									Uri.encode(imageName, "/"));

		// we'll retrieve this in a second thread
		Thread imageThread = new Thread() {
			public void run() {
				try {
					//Create a new HTTP Client
					DefaultHttpClient defaultClient = new DefaultHttpClient();
					// Setup the get request
					HttpGet httpGetRequest = new HttpGet(bannerURL);
					//Execute the request
					HttpResponse httpResponse;
					httpResponse = defaultClient.execute(httpGetRequest);

					//Get the input stream from the httpResponse object
					InputStream iStream = httpResponse.getEntity().getContent();
					
					//Decode the input stream into a bitmap (supposedly the png should be)
					Bitmap b = BitmapFactory.decodeStream(iStream);
					defaultClient.getConnectionManager().shutdown();
					// getDropShadow returns null for an undecodable stream, which keeps hasImage
					// false.
					bMap = getDropShadow(b);
					if (bMap != null)
						hasImage = true;
				} catch (MalformedURLException e)
				{
				} catch (IOException e)
				{
				} 
			}
		};
		
		imageThread.start();
	}
	
	
	//
	//  get Drop Shadow - use rect shadow for far better speed, looks pretty good
	//
	
	private static Bitmap getDropShadow(Bitmap src)
	{
		if (src == null)
			return null;
		
		// Output grows by 12 px each way, e.g. a 300x100 banner becomes 312x112, leaving room for
		// the shadow to the right and below.
		int sizeIncrease = 12;
		
		int imageWidth = src.getWidth();
		int imageHeight = src.getHeight();
		Bitmap.Config pixConfig = Bitmap.Config.ARGB_8888;
		System.gc();	//aggressively get rid of grabage before enlarging to save memory...
		
		Bitmap shadowBitmap = Bitmap.createBitmap(imageWidth + sizeIncrease, imageHeight + sizeIncrease, pixConfig);	//return this
		Bitmap origArtworkBitmap = Bitmap.createBitmap(imageWidth, imageHeight, pixConfig);	//apply blur to this shadow
		
		Paint myPaint = new Paint();
		Canvas myCanvas = new Canvas(shadowBitmap);
		Canvas myCanvasOrig = new Canvas(origArtworkBitmap);
		
		// Shadow is offset 10 px right and down, with blur radius 40, black at alpha 0xc0. Casting
		// it from an opaque black rectangle gives a rectangular shadow without blurring the
		// artwork itself.
		myPaint.setShadowLayer(40, 10, 10, 0xc0000000);
		myCanvasOrig.drawColor(0xff000000);	//shadow must use a black original
		myCanvas.drawBitmap(origArtworkBitmap, 0, 0, myPaint);
		// Reset clears the shadow layer so src is drawn on top with no shadow of its own.
		myPaint.reset();
		myCanvas.drawBitmap(src, 0, 0, myPaint);
		
		// The black rectangle is only needed to cast the shadow.
		origArtworkBitmap.recycle();
		
		return shadowBitmap;
	}
	
	public void deleteResources()
	{
	}
}
