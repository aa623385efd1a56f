package com.dravator.hearinghotspot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.cyvevia.audiverobase.CyveviaService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part, as Android gives it to an installed app: a signed package, the permissions a
 * user grants, Wi-Fi on this machine (127.0.0.1 in the tests' namespace) and the app's service
 * for bindService.
 */
public class Host
{
	public static ServiceController<HearingHotspotService> service;
	/**
	 * This is set when onBind first runs. Stop waits for the service's shutDown flag only then.
	 */
	static boolean networkStarted;

	public static Application install()
	{
		Application app = RuntimeEnvironment.getApplication();
		// This gives the package one signature, as a signed, installed package has.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("308201") };
		final Intent intent = new Intent(app, HearingHotspotService.class);
		// The service is only created here. Its onBind waits for the first bindService, through
		// the binder below.
		service = Robolectric.buildService(HearingHotspotService.class, intent).create();
		// onBind runs when the activity's connection arrives, as Android calls it for the first client
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HearingHotspotService.class),
				new Binder()
				{
					IBinder bound;

					@Override
					public IInterface queryLocalInterface(String descriptor)
					{
						// Later lookups reuse the first result, so onBind runs only once per
						// install.
						if (bound == null) {
							bound = service.get().onBind(intent);
							networkStarted = true;
						}
						// This returns the service's own local interface rather than this
						// placeholder binder's.
						return bound.queryLocalInterface(descriptor);
					}
				});
		return app;
	}

	public static void grant(String... permissions)
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	public static void wifi(boolean connected) throws Exception
	{
		// 5180 MHz is a 5 GHz channel.
		wifi(connected, 5180);
	}

	/** Wi-Fi on an access point at the given frequency in MHz (2437 is 2.4 GHz). */
	public static void wifi(boolean connected, int frequency) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setConnectionInfo(info);
		ScanResult accessPoint = new ScanResult();
		// This is the same BSSID as the connection, so the scan result for the joined access point
		// carries the frequency.
		accessPoint.BSSID = "02:00:00:00:00:01";
		accessPoint.frequency = frequency;
		shadowOf(wifiManager).setScanResults(Arrays.asList(accessPoint));
		// The arguments are type Wi-Fi, subtype 0 and available, and the network is connected only
		// when asked.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
						connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** Starts the app as the launcher does, with every permission granted and Wi-Fi connected. */
	public static MainActivity launch() throws Exception
	{
		return launch(true);
	}

	public static MainActivity launch(boolean wifiConnected) throws Exception
	{
		return launch(wifiConnected, 5180);
	}

	public static MainActivity launch(boolean wifiConnected, int frequency) throws Exception
	{
		// Permissions are granted before the activity exists, so its first permission checks
		// already pass.
		grant(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_COARSE_LOCATION,
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CALL_PHONE);
		wifi(wifiConnected, frequency);
		// The service must be installed before the activity is built, so the activity's
		// bindService finds it.
		install();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.create().start().postCreate(null).resume().visible();
		// the window gets its focus once laid out
		shadowOf(Looper.getMainLooper()).idle();
		controller.windowFocusChanged(true);
		return controller.get();
	}

	/** Runs the main looper, its clock keeping pace, for up to the given real seconds until the condition holds. */
	public static boolean waitFor(double seconds, Callable<Boolean> condition) throws Exception
	{
		// Seconds may be fractional: 1.5 gives 1,500,000,000 ns.
		long end = System.nanoTime() + (long) (seconds * 1e9);
		do {
			// Each pass moves the looper 20 ms and then sleeps 20 ms, keeping posted delays
			// roughly in step with real network threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is checked at least once, even with 0 seconds.
			if (condition.call())
				return true;
			Thread.sleep(20);
		} while (System.nanoTime() < end);
		return false;
	}

	/**
	 * This path is resolved against the working directory the tests run in.
	 */
	public static final File SERVER_DATA = new File("target/cyvevia-server");

	/** Changes one of the venue server's data files; the old contents come back for restoreServer. */
	public static byte[] changeServer(String file, String from, String to) throws Exception
	{
		Path path = new File(SERVER_DATA, file).toPath();
		byte[] saved = Files.readAllBytes(path);
		// Every match is replaced. If from is absent, the file is rewritten unchanged.
		Files.write(path, new String(saved, "UTF-8").replace(from, to).getBytes("UTF-8"));
		return saved;
	}

	public static void restoreServer(String file, byte[] saved) throws Exception
	{
		Files.write(new File(SERVER_DATA, file).toPath(), saved);
	}

	/** Destroys the service and waits for its network thread to end, so the next test starts alone. */
	public static void stop() throws Exception
	{
		if (service != null) {
			service.destroy();
			if (networkStarted) {
				// shutDown is private to CyveviaService, so it is read by reflection.
				Field shutDown = CyveviaService.class.getDeclaredField("shutDown");
				shutDown.setAccessible(true);
				// This polls every 10 ms while shutDown is true, for at most 5 s. On timeout, stop
				// returns anyway.
				long end = System.nanoTime() + 5000000000L;
				while ((Boolean) shutDown.get(service.get()) && System.nanoTime() < end)
					Thread.sleep(10);
			}
		}
		service = null;
		networkStarted = false;
	}
}
