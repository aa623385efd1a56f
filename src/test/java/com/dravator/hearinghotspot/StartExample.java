/*
 * Launches the app and, if start.play is set, presses play once it is enabled. It then keeps the
 * main looper running for start.seconds (15 by default) and draws the window's decor view into
 * target/screenshot.png. Last, it prints the site, the channel number, the ticker text and the
 * play state. Nothing is asserted, so the run only reports what it saw.
 */
package com.dravator.hearinghotspot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not part of the test run: the host's part around the app as Android would start it,
 * beside the venue server stand-in. mvn -B test -Dtest=StartExample -Dstart.seconds=15 -Dstart.play=true
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		final MainActivity activity = Host.launch();
		double seconds = Double.parseDouble(System.getProperty("start.seconds", "15"));
		if (Boolean.getBoolean("start.play")) {
			// The wait's result is ignored, so the click happens whether or not play became
			// enabled in time, and this step alone can take up to the full seconds.
			Host.waitFor(seconds, () -> activity.findViewById(R.id.play).isEnabled());
			activity.findViewById(R.id.play).performClick();
		}
		// A condition that never holds makes this a fixed wait of the full seconds, pumping the
		// main looper throughout so the activity and service keep working.
		Host.waitFor(seconds, () -> false);

		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(Paths.get("target/screenshot.png"), png.toByteArray());
		System.out.println("site:    " + activity.siteName);
		System.out.println("channel: " + ((TextView) activity.findViewById(R.id.channelNumber)).getText());
		System.out.println("ticker:  " + ((TextView) activity.findViewById(R.id.mainTickerText)).getText());
		System.out.println("play:    " + (activity.findViewById(R.id.play).isEnabled() ? "enabled" : "disabled")
				+ (activity.audioIsPlaying ? ", playing" : ", stopped"));
		System.out.println("screenshot: target/screenshot.png");
		// The class has no @After method, so the service is stopped here.
		Host.stop();
	}
}
