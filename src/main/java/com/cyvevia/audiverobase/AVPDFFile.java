package com.cyvevia.audiverobase;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//
//	AVPDFFile handles a PDF download
//		Simply constructed with a file + parameters
//  Set up thread, store PDF in external storage, store a flag
//

public class AVPDFFile
{
	String type;
	String name;
	String title;
	String fileName;
	
	boolean hasFile = false;

	String pdfURL;
	
	AVPDFFile(final AVMainActivity thisActivity, final byte[] ipBytes,
					String typeIn, String fileIn, String titleIn) {
	
		type = typeIn;
		name = fileIn;
		title = titleIn;
		
		pdfURL = String.format("http://%d.%d.%d.%d/Cyvevia/%s",
									ipBytes[0]&0xFF,
									ipBytes[1]&0xFF,
									ipBytes[2]&0xFF,
									ipBytes[3]&0xFF,
									Uri.encode(fileIn, "/"));
									
		
		// we'll retrieve this in a second thread
		Thread pdfThread = new Thread() {
			public void run() {
				try {
					//Create a new HTTP Client
					DefaultHttpClient defaultClient = new DefaultHttpClient();
					// Setup the get request
					HttpGet httpGetRequest = new HttpGet(pdfURL);
					//Execute the request
					HttpResponse httpResponse;
					httpResponse = defaultClient.execute(httpGetRequest);

					//Get the input stream from the httpResponse object
					InputStream iStream = httpResponse.getEntity().getContent();
					
					// read whatever's coming in
					byte[] buffer = new byte[8192];
					boolean validStream = false;
					int read;
					
					Uri uri = Uri.parse(pdfURL);
					// The local name is the URL's last segment, e.g. "docs/menu.pdf" is saved as
					// "menu.pdf"; an existing file of that name is overwritten.
					fileName = uri.getLastPathSegment();
					File dir = Environment.getExternalStorageDirectory();
					File thisFile = new File(dir, fileName);
					// Rejects names such as ".." that would resolve outside external storage.
					if (!isInsideDir(dir, thisFile))
						throw new IOException("File name outside storage directory: " + fileName);
					thisFile.deleteOnExit();	//just for safety
					FileOutputStream fo = new FileOutputStream(thisFile);
						
					while ( (read = iStream.read(buffer)) != -1) {
						fo.write(buffer, 0, read);
						validStream = true;
					}
						
					fo.flush();
					fo.close();
					// A zero-byte response leaves hasFile false. enableExtrasFromAnotherThread is
					// called on this download thread.
					if (validStream) {
						thisActivity.enableExtrasFromAnotherThread();
						hasFile = true;	//no need to lock given how we're used...
					}
					
				} catch (MalformedURLException e)
				{

				} 
				catch (IOException e)
				{

				} 
			}
		};
		
		pdfThread.start();
	}
	
	
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator stops a sibling such as "/sdcard2" matching base "/sdcard"; the
		// length check rejects the directory itself.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix) && path.length() > prefix.length();
	}
	
	public void deleteResources()
	{
	}
}
