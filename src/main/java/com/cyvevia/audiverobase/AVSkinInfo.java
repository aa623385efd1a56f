package com.cyvevia.audiverobase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//
//	AVSkinInfo grabs a background image and a lock screen image
//	* has the images (if we have them) & flags indicating they're downloaded
//	* creates and acquires each image in a second thread
//	As opposed to other info classes this one isn't right on the main UI, more for off in a corner,
//	we'll mainly use some stored variables and when hasBackgroundFile / hasLockFile go true it's good!

public class AVSkinInfo
{	
	String backgroundURL;
	String lockURL;
	
	String backgroundFileName;
	String lockFileName;

	boolean hasBackgroundFile = false;
	boolean hasLockFile = false;
	
	/**
	 * Each non-empty name starts its own download thread. A null or empty name leaves that URL,
	 * file name and flag unset.
	 */
	public AVSkinInfo(final AVMainActivity thisActivity, final byte[] ipBytes, 
						final String backgroundImageName, final String lockImageName)
	{
		// if no image name we don't get anything...
		// would be nice to do that check before creating the object but oh well
		if (backgroundImageName != null && backgroundImageName.length() > 0)
		{
			backgroundURL = String.format("http://%d.%d.%d.%d/Cyvevia/%s",
												ipBytes[0]&0xFF,
												ipBytes[1]&0xFF,
												ipBytes[2]&0xFF,
												ipBytes[3]&0xFF,
												Uri.encode(backgroundImageName, "/"));
									
			// we'll retrieve this in a second thread
			Thread imageThread = new Thread() {
				public void run() {
					try {
						//Create a new HTTP Client
						DefaultHttpClient defaultClient = new DefaultHttpClient();
						// Setup the get request
						HttpGet httpGetRequest = new HttpGet(backgroundURL);
						//Execute the request
						HttpResponse httpResponse;
						httpResponse = defaultClient.execute(httpGetRequest);

						//Get the input stream from the httpResponse object
						InputStream iStream = httpResponse.getEntity().getContent();
					
						//store in a file, loaded later as a drawable from its path
						Uri uri = Uri.parse(backgroundImageName);
						// The prefix keeps background and lock files apart even when both share a
						// server file name, e.g. "skins/blue.png" becomes "SKIN_BACK_blue.png".
						backgroundFileName = "SKIN_BACK_" + uri.getLastPathSegment();
						// Private app storage, replacing any earlier file of the same name;
						// loadBackgroundImage reads it back from getFilesDir.
						FileOutputStream fo = thisActivity.getBaseContext().openFileOutput(backgroundFileName,
                                                Context.MODE_PRIVATE);

						// read whatever's coming in
						byte[] buffer = new byte[8192];
						boolean validStream = false;
						int read;
						
						while ( (read = iStream.read(buffer)) != -1) {
							fo.write(buffer, 0, read);
							validStream = true;
						}
						
						fo.flush();
						fo.close();
						// The flag is set before hasSkin(0) so the callback already sees the file
						// as ready. The callback runs on this download thread, not the UI thread.
						if (validStream) {
							hasBackgroundFile = true;	//no need to lock given how we're used...
							thisActivity.hasSkin(0);
						}

					} catch (MalformedURLException e)
					{

					} 
					catch (IOException e)
					{

					} 
				}
			};
		
			imageThread.start();
		}
		
		//
		// lock image, same thing but we're generating lock URL not the background
		//
		
		if (lockImageName != null && lockImageName.length() > 0)
		{
			lockURL = String.format("http://%d.%d.%d.%d/Cyvevia/%s",
												ipBytes[0]&0xFF,
												ipBytes[1]&0xFF,
												ipBytes[2]&0xFF,
												ipBytes[3]&0xFF,
												Uri.encode(lockImageName, "/"));
									
			// we'll retrieve this in a second thread
			Thread imageThread = new Thread() {
				public void run() {
					try {
						//Create a new HTTP Client
						DefaultHttpClient defaultClient = new DefaultHttpClient();
						// Setup the get request
						HttpGet httpGetRequest = new HttpGet(lockURL);
						//Execute the request
						HttpResponse httpResponse;
						httpResponse = defaultClient.execute(httpGetRequest);

						//Get the input stream from the httpResponse object
						InputStream iStream = httpResponse.getEntity().getContent();
					
						//store in a file, loaded later from its path
						Uri uri = Uri.parse(lockImageName);
						// Same scheme as the background, with the SKIN_LOCK_ prefix; hasSkin(1)
						// marks the lock image.
						lockFileName = "SKIN_LOCK_" + uri.getLastPathSegment();
						FileOutputStream fo = thisActivity.getBaseContext().openFileOutput(lockFileName,
                                                Context.MODE_PRIVATE);

						// read whatever's coming in
						byte[] buffer = new byte[8192];
						boolean validStream = false;
						int read;
						
						while ( (read = iStream.read(buffer)) != -1) {
							fo.write(buffer, 0, read);
							validStream = true;
						}
						
						fo.flush();
						fo.close();
						if (validStream) {
							hasLockFile = true;	//no need to lock given how we're used...
							thisActivity.hasSkin(1);
						}

					} catch (MalformedURLException e)
					{

					} 
					catch (IOException e)
					{

					} 
				}
			};
		
			imageThread.start();
		}
	}
	
	
	//
	//	loadBackgroundImage grabs the saved image and turns it into a drawable, which can be used
	//	as a background for the activity; returns null if the background isn't downloaded yet
	//

	public Drawable loadBackgroundImage(Activity thisActivity)
	{
		Drawable bigDrawable = null;
		
		// Until the download finishes backgroundFileName may be unset, so the flag gates the read.
		if (hasBackgroundFile) {
			String bigPath = thisActivity.getFilesDir() + "/" + backgroundFileName;
			bigDrawable = Drawable.createFromPath(bigPath);
		}
		
		return bigDrawable;
	}
	
	//
	//	getAlbumArtwork gets the artwork we recorded
	//

	public static Bitmap getAlbumArtwork(Context thisContext, String filename)
	{
		String trackPath = thisContext.getFilesDir() + "/" + filename;
		
		// Returns null if the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(trackPath);
	}
}
