/*
 * Runs a bound Android service that finds an audio server on the Wi-Fi network, receives
 * Opus-encoded audio over UDP through either a multicast group or a direct socket, and plays it
 * through BASS push streams. Clients talk to it through Messengers: IncomingHandler turns client
 * messages into changes of shared fields such as netState, selectedChannel, changeChannel and
 * latencyMultiplier, and sendActivityMessage and sendActivityStrings report status back. A
 * HandleNetwork thread started in onBind reads those fields in a loop and steps through
 * INITIALIZING, SEARCHING_FOR_SERVER, WAITING_FOR_PLAY, INITIATE_PLAY, PLAYING and INITIATE_STOP
 * as server-info packets, timeouts and play or stop requests arrive. Media-button broadcasts and
 * audio-focus changes feed the same pushPlayStop and channelAdd paths. onDestroy sets shutDown and
 * waits for the thread to free sockets, audio and decoders and then clear the flag.
 */
package com.cyvevia.audiverobase;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.cyvevia.opus.OPUS;
import com.un4seen.bass.BASS;
import com.dravator.audiverobase.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class CyveviaService extends Service
{
	private final static String TAG = "Cyvevia Svc";
	/**
	 * Channel count used until a server-info packet supplies the real value in maxChannels.
	 */
	static final int DEFAULT_MAX_CHANNELS = 16;
	/**
	 * Broadcast actions handled by remoteButtonReceiver and registered in onCreate; the earphone
	 * action can only stop playback, while the other three toggle play or step the channel.
	 */
	private static final String EARPHONE_UNPLUGGED = "com.cyvevia.audiverobase.earphone_unplugged";
	private static final String REMOTE_PLAYPAUSE = "com.cyvevia.audiverobase.remote_playpause";
	private static final String REMOTE_NEXT = "com.cyvevia.audiverobase.remote_next";
	private static final String REMOTE_PREVIOUS = "com.cyvevia.audiverobase.remote_previous";
	private static final String AUDIO_BECOMING_NOISY = "android.media.AUDIO_BECOMING_NOISY";
	private static final String MEDIA_BUTTON = "android.intent.action.MEDIA_BUTTON";
	/**
	 * Message codes carried in Message.what in both directions: IncomingHandler switches on them
	 * and sendActivityMessage sends them back to the bound client, so their numbers form the
	 * protocol with that client.
	 */
	public final static int MSG_REGISTER_CLIENT = 1;
	public final static int MSG_UNREGISTER_CLIENT = 2;
	public final static int MSG_SET_INT_VALUE = 3;
	public final static int MSG_SET_STRING_VALUE = 4;
	public final static int MSG_PLAYSTOP = 5;
	public final static int MSG_SET_PLAY_TEXT = 6;
	public final static int MSG_SET_STOP_TEXT = 7;
	public final static int MSG_SEARCHING_FOR_SERVER = 8;
	public final static int MSG_FOUND_SERVER = 9;
	public final static int MSG_CHANNEL_ADD = 10;
	public final static int MSG_SET_CHANNEL_TEXT = 11;
	public final static int MSG_SET_CHECKIN_INFO = 12;
	public final static int MSG_SET_LATENCY = 13;
	public final static int MSG_REPORT_STATE = 14;
	public final static int MSG_TOO_MANY_CONNECTIONS = 15;
	public final static int MSG_CONNECTION_TYPE = 16;
	public final static int MSG_IN_BACKGROUND = 17;
	public final static int MSG_WIFI_DISCONNECTED = 18;
	public final static int MSG_SET_ALBUM_ARTWORK = 19;
	public final static int MSG_CHANNEL_DIRECT = 20;
	public final static int MSG_CHANNEL_INFO = 21;
	public final static int MSG_NEW_BANNERS_AVAILABLE = 22;
	public final static int MSG_NEW_LABELS_AVAILABLE = 23;
	/**
	 * Timing limits in milliseconds for the network thread: after MIN_NETWORK_LOSS_TIME without
	 * audio the multicast group is rejoined, after MAX_NETWORK_LOSS_TIME playback stops and
	 * discovery restarts, and a server search reopens its socket after MAX_SERVER_SEARCH_TIME.
	 */
	private static final int MAX_NETWORK_LOSS_TIME = 5000; // in ms
	private static final int MIN_NETWORK_LOSS_TIME = 950;
	private static final int MAX_SERVER_SEARCH_TIME = 3000;
	/**
	 * Fixed payload-header length used only to find the second Opus frame; the first frame's
	 * offset instead uses the header-length byte at index 12.
	 */
	private static final int PAYLOAD_HEADER_SIZE = 5;
	private static final int RTP_HEADER_SIZE = 12;
	/**
	 * Fixed lower and upper bounds, in seconds as handed to OneChannel, that calculateNewLatency
	 * uses instead of its formula when latencyMultiplier equals MAX_ALLOWED_LATENCY.
	 */
	private static final double STREAMING_LOWER_LATENCY = 0.75;	// used if latency established > 4
	private static final double STREAMING_UPPER_LATENCY = 1.5;	// used if latency established > 4
	/**
	 * Cap for latencyMultiplier when it is taken from a server's latency pad byte; larger pads are
	 * clamped to it.
	 */
	private static final int MAX_ALLOWED_LATENCY = 4;
	/**
	 * A direct connection resends its 3-byte control packet whenever this long has passed since
	 * lastKeepAlive, both while waiting to play and while playing.
	 */
	private static final int MAX_KEEPALIVE_TIME = 1000; 		// in ms
	/**
	 * Byte limits of the NUL-terminated site name and URL fields in a server-info packet.
	 */
	private static final int MAX_LOCATION_NAME_SIZE = 64;
	private static final int MAX_LOCATION_URL_SIZE = 64;
	/**
	 * Byte offsets in an audio packet: a 12-byte header with the sequence number big-endian at
	 * 2–3, timestamp at 4–7 and server id at 8–11, then a payload header whose length byte is at
	 * 12, banner bits at 13, sample-rate index at 14 and the first Opus frame length little-endian
	 * at 15–16.
	 */
	private static final int INDEX_RTP_FIRST = 0;
	private static final int INDEX_RTP_PACKET_TYPE = 1;
	private static final int INDEX_RTP_HIGH_SEQUENCE = 2;
	private static final int INDEX_RTP_LOW_SEQUENCE = 3;
	private static final int INDEX_RTP_TIMESTAMP_1 = 4;
	private static final int INDEX_RTP_TIMESTAMP_2 = 5;
	private static final int INDEX_RTP_TIMESTAMP_3 = 6;
	private static final int INDEX_RTP_TIMESTAMP_4 = 7;
	private static final int INDEX_RTP_SSRC_1 = 8;
	private static final int INDEX_RTP_SSRC_2 = INDEX_RTP_SSRC_1 + 1;
	private static final int INDEX_RTP_SSRC_3 = INDEX_RTP_SSRC_2 + 1;
	private static final int INDEX_RTP_SSRC_4 = INDEX_RTP_SSRC_3 + 1;
	private static final int INDEX_RTP_PAYLOAD_HEADER_SIZE = 12;
	private static final int INDEX_RTP_PACKET_LOW = 15;
	private static final int INDEX_RTP_PACKET_HIGH = 16;
	private static final int INDEX_RTP_SAMPLE_RATE = 14;
	private static final int INDEX_RTP_BANNER_CHANGE = 13;
	/**
	 * Byte offsets in a server-info packet, told apart from audio by byte 0 equal to MAGIC_NUMBER;
	 * its server id is read from offset 8 like an audio packet's, the port is little-endian at
	 * 22–23, and the name and URL fields start at 32 and 96.
	 */
	private static final int INDEX_MAGIC_NUMBER = 0;
	private static final int INDEX_HEADER_SIZE = 1;
	private static final int INDEX_SAMPLE_RATE_INDEX = 2;
	private static final int INDEX_SERVER_ID = 3;
	private static final int INDEX_BANNER_CHANGE_INDICATOR = 4;
	private static final int INDEX_OUTPUT_CHANNELS = 16;
	private static final int INDEX_BUFFER_VERSION = 17;
	/**
	 * Marks server-info packets and is also the first byte of each control packet this client
	 * sends.
	 */
	private static final int MAGIC_NUMBER = 17;
	private static final int INDEX_DIRECT_ONLY = 28;
	private static final int INDEX_TOO_MANY_DIRECT = 27;
	
	/**
	 * Indexed by the sample-rate byte of server-info and audio packets, with out-of-range indexes
	 * falling back to 0. Each entry holds the playback rate given to BASS, the rate the Opus
	 * decoders are created with, the frame length in samples used for latency steps and loss
	 * concealment, and the base latency bounds.
	 */
	public sampleRatesClass[] sampleRates =
		  {new sampleRatesClass(44100, 48000, 960, 0.0217f, 0.0898f),
		   new sampleRatesClass(22050, 48000, 480, 0.0217f, 0.0898f),
		   new sampleRatesClass(16000, 16000, 320, 0.0199f, 0.081f),
		   new sampleRatesClass(48000, 48000, 960, 0.0199f, 0.081f),
		   new sampleRatesClass(24000, 48000, 480, 0.0199f, 0.081f),
		   new sampleRatesClass(12000, 48000, 240, 0.0199f, 0.081f)};

	private static final int INDEX_SERVER_IP_1 = 18;
	private static final int INDEX_SERVER_IP_2 = INDEX_SERVER_IP_1 + 1;
	private static final int INDEX_SERVER_IP_3 = INDEX_SERVER_IP_2 + 1;
	private static final int INDEX_SERVER_IP_4 = INDEX_SERVER_IP_3 + 1;
	private static final int INDEX_SERVER_PORT_LOW  = 22;
	private static final int INDEX_SERVER_PORT_HIGH = 23;
	private static final int INDEX_LATENCY_PAD = 24;
	private static final int INDEX_CHANNELS_PER_PACKET = 25;
	private static final int INDEX_LOCATION_NAME = 32;
	private static final int INDEX_LOCATION_URL = INDEX_LOCATION_NAME + MAX_LOCATION_NAME_SIZE;
	private static final int INDEX_ALLOW_FREE = 26;

	AudioManager audioManager;
	ComponentName mediaButtonReceiverComponent = null;
	RemoteControlClientCompat remoteControlClientCompat = null;
	Messenger activityMessenger = null;
	/**
	 * Current step of the network thread's loop; play and stop requests from the handler thread
	 * write it, and the network thread reads it on every pass and moves it on.
	 */
	netStates netState = netStates.INITIALIZING;
	/**
	 * Zero-based channel. It goes on the wire as selectedChannel + 1 and picks multicast group
	 * 239.192.0.(12 + selectedChannel), because offset 0 is the discovery group.
	 */
	int selectedChannel = 0;
	/**
	 * Latency bounds in seconds, computed by calculateNewLatency and handed to both OneChannel
	 * objects.
	 */
	double lowerLatency;
	double upperLatency;
	/**
	 * Number of extra frame times added to the base latencies; set from MSG_SET_LATENCY or from
	 * the server's latency pad.
	 */
	int latencyMultiplier = 1;
	int sampleRateIndex;
	/**
	 * Set from a server-info packet whose buffer version is above 1; while true, openSocket and
	 * play use the direct socket instead of multicast.
	 */
	boolean onlyDirectConnections = false;
	boolean isPlaying = false;
	boolean isInBackground = false;
	/**
	 * Set when the Wi-Fi check finds no connection, so MSG_WIFI_DISCONNECTED goes out once per
	 * loss; cleared when the client reports it is in the foreground.
	 */
	boolean wifiDisconnected = false;
	boolean bluetoothInterferes = false;
	/**
	 * Stop handshake between onDestroy, which sets it, and the network thread, which clears it
	 * once it has freed its resources.
	 */
	boolean shutDown = false;
	/**
	 * Once true, openSocket keeps choosing multicast unless the server requires direct
	 * connections; set after a multicast server-info packet or by the client when it registers.
	 */
	boolean hasDoneMulticast = false;
	/**
	 * Raised on the network thread from the banner byte and turned into client messages by the
	 * PLAYING step.
	 */
	boolean newBannersAvailable = false;
	boolean newLabelsAvailable = false;
	HandleNetwork networkHandler;
	/**
	 * Asks the network thread to push lowerLatency, upperLatency and the current rate into both
	 * channels at the top of its next pass, so the handler thread can request it while the
	 * OneChannel calls stay on the network thread.
	 */
	boolean setNewLatencies = false;
	/**
	 * Last latency pad received from the server; reported unclamped to the client and compared
	 * against each new server-info packet.
	 */
	int currentSuggestedLatencyIncrement = 1;
	/**
	 * Server address from bytes 18–21 as read big-endian by byteArrayToInt, and port from bytes
	 * 22–23; both go to the client in MSG_FOUND_SERVER.
	 */
	int intServerIP = 0;
	int intServerPort = 0;
	String locationName = "";
	String locationURL = "";
	String albumArtworkFileName = "";
	int maxChannels = DEFAULT_MAX_CHANNELS;
	/**
	 * Set by channel changes; processAudioData applies it before reading, and play() clears it
	 * because it opens the selected channel itself.
	 */
	boolean changeChannel = false;
	WifiManager.WifiLock wifiLock;
	WifiManager.MulticastLock multicastLock;
	
	/**
	 * The IncomingHandler is built with the looper of the thread constructing the service, which
	 * for an Android service is the main thread, so client messages are handled there and not on
	 * the network thread.
	 */
	final Messenger serviceMessenger = new Messenger(new IncomingHandler());
	
	private class sampleRatesClass
	{
		int sampleRate;
		int opusEncoderRate;
		int samplesFor20ms;
		float baseLower;
		float baseUpper;
		
		sampleRatesClass(int sRate, int encoderRate, int samples, float bLower, float bUpper)
		{
			sampleRate = sRate;
			opusEncoderRate = encoderRate;
			samplesFor20ms = samples;
			baseLower = bLower;
			baseUpper = bUpper;
		}
	}

	/**
	 * Registers the receiver for the remote and earphone actions and prepares the media-button
	 * component; the network thread is started later, in onBind.
	 */
	public void onCreate()
	{
		super.onCreate();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(EARPHONE_UNPLUGGED);
		intentFilter.addAction(REMOTE_PLAYPAUSE);
		intentFilter.addAction(REMOTE_NEXT);
		intentFilter.addAction(REMOTE_PREVIOUS);
		registerReceiver(remoteButtonReceiver, intentFilter);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaButtonReceiverComponent = new ComponentName(getApplicationContext(), MusicIntentReceiver.class);
	}

	public void onDestroy()
	{
		// signal the network thread and give it up to a second to finish
		shutDown = true;
		// Each pass sleeps 100 ms only while shutDown is still set; once run() clears it the
		// remaining passes return at once, and with no thread running the full second elapses.
		for (int i = 0; i < 10; i++) {
			if (shutDown)
				SystemClock.sleep(100);
		}
		
		super.onDestroy();
		// Matches the registration in onCreate.
		unregisterReceiver(remoteButtonReceiver);
	}

	/**
	 * Refreshes the remote-control metadata: artwork from the client-supplied file name when it
	 * loads, otherwise the bundled album_art drawable, and a title built from the audio_source
	 * string. Does nothing until pushPlayStop has created remoteControlClientCompat.
	 */
	private void setRemoteClientInformation()
	{
		if (remoteControlClientCompat != null) {
			Bitmap albumArt = null;

			if (albumArtworkFileName != null && albumArtworkFileName.length() > 0)
				albumArt = AVSkinInfo.getAlbumArtwork(getApplicationContext(), albumArtworkFileName);
		
			if (albumArt == null)
				albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.album_art);

			remoteControlClientCompat
				.setTransportControlFlags(
					  RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
					| RemoteControlClient.FLAG_KEY_MEDIA_PLAY
					| RemoteControlClient.FLAG_KEY_MEDIA_STOP
					| RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
					
			// The channel is shown 1-based, so selectedChannel 2 appears as 3.
			String channelString = String.format(getResources().getString(R.string.audio_source), selectedChannel + 1);
			remoteControlClientCompat
				.editMetadata(true)
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, channelString)
				.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, getResources().getString(R.string.app_name))
				.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt)
				.apply();
		}
	}

	/**
	 * Toggles playback according to the state: from WAITING_FOR_PLAY it registers media-button
	 * handling, creates the remote-control client on first use and requests INITIATE_PLAY; from
	 * PLAYING it requests INITIATE_STOP. In any other state the call does nothing, so a press
	 * during a search or a pending transition is ignored. The network thread performs the actual
	 * play or stop on its next pass.
	 */
	private void pushPlayStop()
	{
		if (netState == netStates.WAITING_FOR_PLAY) {
			MediaButtonHelper
				.registerMediaButtonEventReceiverCompat(audioManager,
						mediaButtonReceiverComponent);
			// Created once and reused for every later play.
			if (remoteControlClientCompat == null) {
				Intent intent = new Intent(MEDIA_BUTTON);
				intent.setComponent(mediaButtonReceiverComponent);
				remoteControlClientCompat = new RemoteControlClientCompat(
						PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0));
				RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClientCompat);
			}
	
			remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
	
			setRemoteClientInformation();
	
			netState = netStates.INITIATE_PLAY;
		}
		else if (netState == netStates.PLAYING) {
			if (remoteControlClientCompat != null)
				remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			netState = netStates.INITIATE_STOP;
			// Needs networkHandler, which exists only after onBind; play() requests focus again on
			// the next start.
			audioManager.abandonAudioFocus(networkHandler.afChangeListener);
		}
	}

	private final BroadcastReceiver remoteButtonReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// Unplugging only stops playback and never starts it, unlike the play/pause action.
			if (action.equals(EARPHONE_UNPLUGGED)) {
				if (netState == netStates.PLAYING)
					pushPlayStop();
			}
			else if (action.equals(REMOTE_PLAYPAUSE)) {
				pushPlayStop();
			}
			else if (action.equals(REMOTE_NEXT))
				channelAdd(1);
			else if (action.equals(REMOTE_PREVIOUS))
				channelAdd(-1);
		}
	};

	/**
	 * Sets lowerLatency and upperLatency in seconds. On the general path a multiplier of 4 selects
	 * the fixed streaming bounds; otherwise each multiplier step adds one frame time,
	 * samplesFor20ms / sampleRate. For index 0 with multiplier 1 the step is 960 / 44100 ≈ 0.0218,
	 * giving upper ≈ 0.1116 and lower ≈ 0.0435; for index 3 with multiplier 2 the step is 0.02,
	 * giving 0.121 and 0.0599.
	 */
	private void calculateNewLatency(boolean directConnection)
	{
		// The fixed 0.3 / 0.25 pair applies only when the build's manufacturer and model both
		// equal the two strings checked here and a direct or direct-only connection is in use;
		// every other case takes this first branch.
		if ((!onlyDirectConnections && !directConnection) || !Build.MANUFACTURER.equals("LGE") || !Build.MODEL.equals("Nexus 4")) {
			if (latencyMultiplier == MAX_ALLOWED_LATENCY) {
				upperLatency = STREAMING_UPPER_LATENCY;
				lowerLatency = STREAMING_LOWER_LATENCY;
			}
			else {
				float increment = (float)(1. / sampleRates[sampleRateIndex].sampleRate * sampleRates[sampleRateIndex].samplesFor20ms);
				upperLatency = sampleRates[sampleRateIndex].baseUpper + latencyMultiplier * increment;
				lowerLatency = sampleRates[sampleRateIndex].baseLower + latencyMultiplier * increment;
			}
		
			Log.i(TAG, String.format("New latencies upper %f, lower %f", upperLatency, lowerLatency));
		}
		else {
			upperLatency = 0.3;
			lowerLatency = 0.25;
			Log.i(TAG, String.format("New latencies upper %f, lower %f", upperLatency, lowerLatency));
		}
	}

	/**
	 * Jumps straight to a channel: an out-of-range request lands on 0, and a request for the
	 * current channel does nothing and sends no message. Unlike channelAdd it does not check
	 * netState, so it also works while searching.
	 */
	public void directChannelSelect(int channel)
	{
		if (channel != selectedChannel) {
			if (channel >= 0 && channel < maxChannels)
				selectedChannel = channel;
			else
				selectedChannel = 0;
			changeChannel = true;
			if (remoteControlClientCompat != null) {
				setRemoteClientInformation();
			}
			
			sendActivityMessage(MSG_SET_CHANNEL_TEXT, selectedChannel, 0);
		}
	}

	/**
	 * Steps the channel with wrap-around, but only once a server has been found. With 16 channels,
	 * 15 + 1 becomes 0 and 0 - 1 becomes 15; with a single channel, stepping down leaves it
	 * unchanged. Only the flag is set here, and the network thread performs the switch. The
	 * channel text is sent back in every case, even when the step is ignored.
	 */
	public void channelAdd(int incDec)
	{
		if ((incDec != 0)
			&& (netState != netStates.SEARCHING_FOR_SERVER)
			&& (netState != netStates.INITIALIZING)) {
	
			if (((selectedChannel + incDec) >= 0)
				&& ((selectedChannel + incDec) < maxChannels)) {
	
				selectedChannel += incDec;
				changeChannel = true;
			}
			else if ((selectedChannel + incDec) < 0) {
				if (maxChannels > 1) {
					selectedChannel = maxChannels - 1;
					changeChannel = true;
				}
			}
			else if ((selectedChannel + incDec) >= maxChannels) {
				selectedChannel = 0;
				changeChannel = true;
			}
	
			if (changeChannel) {
				if (remoteControlClientCompat != null) {
					setRemoteClientInformation();
				}
			}
		}
		sendActivityMessage(MSG_SET_CHANNEL_TEXT, selectedChannel, 0);
	}

	/**
	 * Each bind starts a new HandleNetwork thread and replaces networkHandler; the returned binder
	 * lets clients send to IncomingHandler.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i(TAG, "Service onBind");

		networkHandler = new HandleNetwork();
		Thread runThread = new Thread(networkHandler);
		runThread.start();

		return serviceMessenger.getBinder();
	}

	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Most commands also adopt msg.replyTo as the client to report to, so status goes to
			// whoever sent last.
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				activityMessenger = msg.replyTo;
				// A nonzero arg1 means multicast has already worked for this client, which makes
				// openSocket keep choosing multicast.
				if (msg.arg1 != 0)
					hasDoneMulticast = true;
				break;
			case MSG_UNREGISTER_CLIENT:
				activityMessenger = null;
				break;
			case MSG_PLAYSTOP:
				activityMessenger = msg.replyTo;
				pushPlayStop();
				break;
			case MSG_CHANNEL_ADD:
				activityMessenger = msg.replyTo;
				channelAdd(msg.arg1);
				break;
			case MSG_CHANNEL_DIRECT:
				activityMessenger = msg.replyTo;
				directChannelSelect(msg.arg1);
				break;
			case MSG_IN_BACKGROUND:
				// Returning to the foreground clears the Wi-Fi and interference flags, so a later
				// loss is reported again.
				isInBackground = msg.arg1 == 0 ? false : true;
				if (!isInBackground) {
					wifiDisconnected = false;
					bluetoothInterferes = false;
				}
				break;
			case MSG_SET_ALBUM_ARTWORK:
				// Only stored here; it is read the next time setRemoteClientInformation runs.
				albumArtworkFileName = msg.getData().getString("fileName");
				break;
			case MSG_SET_LATENCY:
				activityMessenger = msg.replyTo;
				// arg1 is used without clamping, and the new bounds reach the channels through
				// setNewLatencies on the network thread.
				latencyMultiplier = msg.arg1;
				calculateNewLatency(false);
				setNewLatencies = true;
				break;
			case MSG_REPORT_STATE:
				activityMessenger = msg.replyTo;
				// Replays the whole state to the client: channel, suggested latency and play or
				// stop label, then either the searching notice or the server's channel count, site
				// strings and address.
				sendActivityMessage(MSG_SET_CHANNEL_TEXT, selectedChannel, 0);
				sendActivityMessage(MSG_SET_LATENCY, currentSuggestedLatencyIncrement, 0);
				if (isPlaying)
					sendActivityMessage(MSG_SET_STOP_TEXT, 0, 0);			// wasPlaying
				else
					sendActivityMessage(MSG_SET_PLAY_TEXT, 0, 0);			// wasStopped
				if (netState == netStates.SEARCHING_FOR_SERVER || netState == netStates.INITIALIZING)
					sendActivityMessage(MSG_SEARCHING_FOR_SERVER, 0, 0);		// wasSearching
				else {
					sendActivityMessage(MSG_CHANNEL_INFO, 
						maxChannels,
						0);
					sendActivityStrings(MSG_SET_CHECKIN_INFO,
						"siteName", locationName,
						"siteURL", locationURL);
					sendActivityMessage(MSG_FOUND_SERVER,
						intServerIP,
						intServerPort);											// wasFound
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Sends two strings in a Bundle under the given keys, with both int arguments 0; like
	 * sendActivityMessage it drops the message when no client is registered and only logs a failed
	 * send.
	 */
	public void sendActivityStrings(int mType, String key1, String str1, String key2, String str2)
	{
		if (activityMessenger != null) {
			Message msg = Message.obtain(null, mType, 0, 0);
			msg.replyTo = serviceMessenger;
			Bundle bundle = new Bundle();
			bundle.putString(key1, str1);
			bundle.putString(key2, str2);
			msg.setData(bundle);
			try {
				activityMessenger.send(msg);
			} catch (RemoteException e) {
				// we'll just not send
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports to the registered client with replyTo set to this service so the client can answer;
	 * nothing is queued when activityMessenger is null.
	 */
	public void sendActivityMessage(int mType, int value1, int value2)
	{
		if (activityMessenger != null) {
			Message msg = Message.obtain(null, mType, value1, value2);
			msg.replyTo = serviceMessenger;
			try {
				activityMessenger.send(msg);
			} catch (RemoteException e) {
				// we'll just not send
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads four bytes big-endian starting at offset and returns -1 when the array is null or
	 * fewer than four bytes remain. Each byte is masked with 0xFF so a negative byte does not
	 * sign-extend; bytes 0x0A 0x00 0x00 0x01 give 0x0A000001, which is 167772161.
	 */
	public static final int byteArrayToInt(byte [] arr, int offset)
    {
		int retVal = -1;
		
		if (arr != null) {
			if ((arr.length - offset) >= 4) {
		        retVal =  (arr[offset] & 0xFF) << 24
		        		| (arr[offset + 1] & 0xFF) << 16
		        		| (arr[offset + 2] & 0xFF) << 8
		        		| (arr[offset + 3] & 0xFF);
			}
		}
		
		return retVal;
    }

	/**
	 * Owns everything used on the network thread: sockets, Wi-Fi locks, Opus decoders, BASS
	 * streams and the two OneChannel buffers. run() loops on netState, and the other methods are
	 * called from that loop, apart from afChangeListener, which the audio system calls.
	 */
	class HandleNetwork implements Runnable 
	{
		/**
		 * Multicast receive port; the direct socket and its control packets use 20117, written out
		 * in openSocket and sendToHostUDP.
		 */
		private final static int PORT = 20118;
		private final static int BUF_SIZE = 4096;
		private final static int DIRECT_READ_SIZE = 512;
		private final static int OUTPUT_SIZE = 80 * 100;
		private final static int CONTROL_BUF_SIZE = 3;
		private OneChannel leftChannel;
		private OneChannel rightChannel;
		/**
		 * Last octet for offset 0 of group 239.192.0.(11 + offset), so discovery uses .11 and
		 * channel 0 uses .12.
		 */
		private final static byte ADDRESS_BASE = 11;
		/**
		 * Every datagram lands here through the shared packet object, and getServerInfo and
		 * processAudioData parse it in place.
		 */
		private byte[] receiveBuffer = new byte[BUF_SIZE];
		private byte[] directBuffer = new byte[BUF_SIZE];
		private InetAddress multicastAddress;
		private InetAddress directAddress;
		private InetAddress directServerAddress;
		/**
		 * Decoded PCM for the first and second Opus frames; BASS receives them through the
		 * ByteBuffer wrappers below.
		 */
		private byte[] output = new byte[OUTPUT_SIZE];
		private byte[] output2 = new byte[OUTPUT_SIZE];
		/**
		 * Output of the loss-concealment decodes, passed with savedFrameSize to OneChannel
		 * alongside the current frame.
		 */
		private byte[] savedOutput = new byte[32768];
		private byte[] savedOutput2 = new byte[32768];
		/**
		 * Multicast group address; the first three octets are set once in initializeVariables and
		 * the last by openSocket.
		 */
		private byte[] calculatedAddress = new byte[4];
		private byte[] directCalculatedAddress = new byte[4];
		private byte[] controlBuffer = new byte[CONTROL_BUF_SIZE];
		private ByteBuffer bufferOutput = ByteBuffer.wrap(output);
		private ByteBuffer bufferOutput2 = ByteBuffer.wrap(output2);
		private ByteBuffer bufferSavedOutput = ByteBuffer.wrap(savedOutput);
		private ByteBuffer bufferSavedOutput2 = ByteBuffer.wrap(savedOutput2);
		/**
		 * Remembers that a transient focus loss interrupted playback, so regaining focus resumes
		 * it.
		 */
		private boolean wasPlaying = false;
		/**
		 * Last banner byte seen; its low three bits signal banner changes and the next three bits
		 * label changes.
		 */
		private int currentBannerID;
		/**
		 * Time of the last handled audio packet or state entry; 5000 ms without an update while
		 * playing restarts discovery, and 3000 ms while searching reopens the socket.
		 */
		private long lastTime;
		/**
		 * Updated with every audio packet, so the periodic multicast rejoin fires only after 950
		 * ms without one.
		 */
		private long lastJoin;
		private long thisTime;
		private DatagramPacket packet = new DatagramPacket(receiveBuffer, BUF_SIZE);
		private DatagramPacket controlPacket = new DatagramPacket(controlBuffer, CONTROL_BUF_SIZE);
		private MulticastSocket multicastSocket;
		private DatagramSocket directSocket;
		private boolean supportsMulticast;
		/**
		 * Sequence number of the last accepted packet, used to spot duplicates and count losses.
		 */
		private int savedPacketID;
		private int savedFrameSize;
		private int savedFrameSize2;
		private int reverseWifiIP;
		private boolean directConnection;
		private boolean serverHasChanged;
		private int oldDirectBufferOffset;
		private int directBufferOffset;
		private int savedServerID;
		private boolean serverAllowsFree;
		private int lastTimeStamp;
		/**
		 * Counts search timeouts; when it reaches 2, openSocket switches to a direct connection
		 * and resets it to 0.
		 */
		private int connectAttempt;
		private int hAudioStream;
		private boolean audioInitialized;
		private int hAudioStream2;
		private int hAudioStreamMono;
		/**
		 * Opus decoder handles, 0 meaning none; initializeAudio destroys and recreates them and
		 * run destroys them on exit.
		 */
		private int decoderState;
		private int decoderState2;
		private double maxBufferTime;
		private double lastBufferTime;
		private long lastKeepAlive;
		/**
		 * False after each openSocket; the first received packet's source then becomes
		 * directServerAddress, used as the control destination and, on multicast, to reject
		 * packets from other senders.
		 */
		private boolean hasServerAddress;
		/**
		 * True after play or a socket reopen; the next audio packet resets decoders and channels
		 * instead of counting losses.
		 */
		private boolean firstData;
		private boolean adjustLatency;
		private int currentBytesRead;
		private int bytesRead;

		/**
		 * A transient loss stops playback and remembers it; regaining focus calls pushPlayStop,
		 * which restarts only if the stop has already finished and netState is WAITING_FOR_PLAY. A
		 * permanent loss stops playback without remembering and gives focus up.
		 */
		AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() 
		{
			public void onAudioFocusChange(int focusChange) 
			{
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					if (netState == netStates.PLAYING) {
						netState = netStates.INITIATE_STOP;
						wasPlaying = true;
					}
					else
						wasPlaying = false;
				}
				else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
					if (wasPlaying) {
						pushPlayStop();
						wasPlaying = false;
					}
			    }
				else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					if (netState == netStates.PLAYING)
						netState = netStates.INITIATE_STOP;
					audioManager.abandonAudioFocus(afChangeListener);
				}
			}
		};

		/**
		 * Resets per-session state before the main loop, computes latencies for rate index 0,
		 * creates both OneChannel objects with them and creates the Wi-Fi locks. It must run
		 * before openSocket, which uses wifiManager and both locks.
		 */
		private void initializeVariables()
		{
			calculatedAddress[0] = (byte) 239;
			calculatedAddress[1] = (byte) 192;
			calculatedAddress[2] = 0;
			multicastSocket = null;
			sampleRateIndex = 0;
			hAudioStream = 0;
			hAudioStream2 = 0;
			hAudioStreamMono = 0;
			supportsMulticast = false;
			directConnection = false;
			serverHasChanged = false;
			serverAllowsFree = false;
			audioInitialized = false;
			isPlaying = false;
			adjustLatency = false;
			firstData = true;
			directBufferOffset = 0;
			connectAttempt = 0;
			currentBannerID = 0;
			reverseWifiIP = 0;
			savedServerID = 0;
			savedFrameSize = 0;
			decoderState = 0;
			decoderState2 = 0;
			lastBufferTime = 0.0;
			maxBufferTime = 0.0;
			lastTimeStamp = 0;
			lastTime = 0;
			lastJoin = 0;
			thisTime = 0;
		
			calculateNewLatency(false);
			leftChannel = new OneChannel(sampleRates[sampleRateIndex].sampleRate, lowerLatency, upperLatency, false, 0);
			rightChannel = new OneChannel(sampleRates[sampleRateIndex].sampleRate, lowerLatency, upperLatency, false, 1);
			currentSuggestedLatencyIncrement = 1;

			// set up the wi-fi locks
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "avWifiLock");
			multicastLock = wifiManager.createMulticastLock("avMulticastLock");
			wifiLock.setReferenceCounted(false);	// tell the primitive we will be handling the locks
			multicastLock.setReferenceCounted(false);	// tell the primitive we will be handling the locks
		}

		private WifiManager wifiManager;

		/**
		 * Closes whichever socket is open and releases the locks; because neither lock is
		 * reference counted, one release cancels however many acquires openSocket made. Returns
		 * true early, leaving the Wi-Fi lock untouched, when no socket is open, and returns false
		 * only when leaving the multicast group throws.
		 */
		private boolean closeSocket()
		{
			boolean result = true;
			
			if (directSocket == null && multicastSocket == null)
				return result;

			try {
				if (directSocket != null) {
					directSocket.close();
					directSocket = null;
				}
				if (multicastSocket != null) {
					try {
						multicastSocket.leaveGroup(multicastAddress);
					}
					catch (IOException e) {
						result = false;
					}
					finally {
						// The socket is closed and the multicast lock released even if leaving the
						// group fails.
						multicastSocket.close();
						multicastSocket = null;
						multicastLock.release();
					}
				}
			}
			finally {
				wifiLock.release();
			}
			
			return result;
		}

		/**
		 * Returns false and raises wifiDisconnected when Wi-Fi is not connected, sending
		 * MSG_WIFI_DISCONNECTED only on the first such call after a foreground report. When
		 * connected it sets bluetoothInterferes from the scan result whose BSSID matches: true
		 * only if Bluetooth is on and that access point runs below 3000 MHz.
		 */
		public boolean isWifiEnabled(WifiManager wifiManager, String bssid)
		{
			boolean result = true;
			boolean isBluetoothEnabled = true;
			
			// check to see if bluetooth is enabled
			try {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// A missing adapter or any exception counts as Bluetooth being off.
				if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
					isBluetoothEnabled = false;
			}
			catch (Exception e) {
				isBluetoothEnabled = false;
			}

			// check the wi-fi connection state
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			mWifi.getState();
			mWifi.getDetailedState();
		
			if (mWifi.isConnected()) {
				// bluetooth interferes with a 2.4 GHz access point
				List<ScanResult> scanList = wifiManager.getScanResults();
				for (ScanResult sr : scanList) {
					if (sr.BSSID.contentEquals(bssid)) {
						// Frequency is in MHz, so an access point on 2412 counts as interfering
						// and one on 5180 does not.
						if (!isBluetoothEnabled || sr.frequency >= 3000)
							bluetoothInterferes = false;
						else
							bluetoothInterferes = true;
					}
				}
			}
			else {
				if (!wifiDisconnected)
					sendActivityMessage(MSG_WIFI_DISCONNECTED, 0, 0);	// just indicate status has changed
				wifiDisconnected = true;
				result = false;
			}
			
			return result;
		}

		public NetworkInterface getWifiNetworkInterface(WifiManager wifiManager)
		{
			// get information about the wi-fi interface and make sure it is up
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int wifiIP = wifiInfo.getIpAddress();
			String bssid = wifiInfo.getBSSID();
			
			isWifiEnabled(wifiManager, bssid);
		
			NetworkInterface netInterface = null;
			Enumeration<NetworkInterface> interfaceList = null;
			InetAddress inetAddress = null;
			Enumeration<InetAddress> addressList = null;
			
			try {
				interfaceList = NetworkInterface.getNetworkInterfaces();
			} catch (SocketException e2) {
				return netInterface;
			}
			
			reverseWifiIP = Integer.reverseBytes(wifiIP);
			// now go through the lists until we find out which interface has
			// either of the wi-fi IP addresses
			boolean found = false;
			
			while (interfaceList.hasMoreElements() && !found) {
				netInterface = interfaceList.nextElement();
				addressList = netInterface.getInetAddresses();
				while (addressList.hasMoreElements() && !found) {
					inetAddress = addressList.nextElement();
					
					int nativeAddressData = byteArrayToInt(inetAddress.getAddress(), 0);
					if (nativeAddressData == wifiIP || nativeAddressData == reverseWifiIP) {
						try {
							supportsMulticast = netInterface.supportsMulticast();
						} catch (SocketException e) {
							// If the multicast query fails, the interface is still returned and
							// supportsMulticast keeps its previous value.
							return netInterface;
						}
						found = true;
					}
				}
			}
			if (!found)
				netInterface = null;
			return netInterface;
		}

		/**
		 * Sends the 3-byte control packet [MAGIC_NUMBER, channel, stop flag] to port 20117 of the
		 * server, or of the fixed group address until a server has answered. Channel 0 is the
		 * discovery request and channel n + 1 asks for channel n. With no direct socket it first
		 * calls openSocket(0), and if that picks multicast nothing is sent. Send errors are only
		 * logged, and the result is true in every case.
		 */
		private boolean sendToHostUDP(int channel, boolean stopPlay)
		{
			if (directSocket == null)
				openSocket(0);
			if (directSocket != null) {
				controlBuffer[0] = MAGIC_NUMBER;
				controlBuffer[1] = (byte)channel;
				if (stopPlay)
					controlBuffer[2] = 1;
				else
					controlBuffer[2] = 0;

				// Taken before sending, so a failed send still delays the next keep-alive by
				// MAX_KEEPALIVE_TIME.
				lastKeepAlive = SystemClock.elapsedRealtime();

				try {
					controlPacket.setData(controlBuffer, 0, CONTROL_BUF_SIZE);
					controlPacket.setAddress(hasServerAddress ? directServerAddress : directAddress);
					controlPacket.setPort(20117);
	
					directSocket.send(controlPacket);
				} catch (SocketException e) {
					Log.i(TAG, "Socket exception " + e);
				} catch (IOException e) {
					Log.i(TAG, "IO exception " + e);
				} catch (Exception e) {
					Log.i(TAG, "General exception " + e);
				}
			}
			return true;
		}

		/**
		 * Chooses and opens the receive socket after resetting firstData, directBufferOffset and
		 * hasServerAddress. Unless the server requires direct connections, multicast is used when
		 * it has already worked, or when the current connection is not direct, the attempt count
		 * is not 2 and the interface supports multicast; otherwise a direct socket is bound to
		 * 20117 and a discovery request is sent. offset picks the group, 0 for discovery and
		 * channel + 1 for audio. Returns false only on an I/O error.
		 */
		private boolean openSocket(int offset)
		{
			boolean result = true;
			NetworkInterface netInterface;
			boolean sendByUDP = false;
			
			firstData = true;
			directBufferOffset = 0;
			hasServerAddress = false;

			if (netState == netStates.SEARCHING_FOR_SERVER
				|| netState == netStates.INITIALIZING
				|| !isInBackground
				|| (netState != netStates.SEARCHING_FOR_SERVER
					&& netState != netStates.INITIALIZING)) {
			
				try {
					netInterface = getWifiNetworkInterface(wifiManager);
			
					Log.i(TAG, "Has done multi " + hasDoneMulticast + " attempt " + connectAttempt + " supports " + supportsMulticast);
					if (!onlyDirectConnections && (hasDoneMulticast == true || (!directConnection && (connectAttempt != 2) && supportsMulticast))) {
						// just use multicast
						sendByUDP = false;
					}
					else {
						sendByUDP = true;
						// With multicast available, two timed-out multicast searches are followed
						// by one direct search, after which the count starts again from 0.
						connectAttempt = 0;
					}
		
					// Closing first keeps only one socket open at a time.
					if (multicastSocket != null || directSocket != null)
						closeSocket();
	
					// acquire our wi-fi lock
					wifiLock.acquire();
					if (sendByUDP) {
						directCalculatedAddress[0] = (byte) 239;
						directCalculatedAddress[1] = (byte) 192;
						directCalculatedAddress[2] = 0;
						directCalculatedAddress[3] = 8;
						directAddress = InetAddress.getByAddress(directCalculatedAddress);
						directConnection = true;
						directSocket = new DatagramSocket(20117);
						directSocket.setReuseAddress(true);
						// The 100 ms receive timeout keeps readSocket from blocking the loop, so
						// state changes and shutDown are noticed within about that time.
						directSocket.setSoTimeout(100);
	
						sendToHostUDP(0, false); // send to default port queue
					}
					else {
						multicastLock.acquire();
						calculatedAddress[3] = (byte) (ADDRESS_BASE + offset);
						multicastAddress = InetAddress.getByAddress(calculatedAddress);
						directConnection = false;
						multicastSocket = new MulticastSocket(PORT);
						multicastSocket.setReuseAddress(true);
						multicastSocket.setNetworkInterface(netInterface);
						multicastSocket.joinGroup(multicastAddress);
						multicastSocket.setSoTimeout(100);
					}
				} catch (IOException e) {
					result = false;
				}
			}
			
			return result;
		}

		/**
		 * Moves one complete packet from the front of directBuffer into receiveBuffer and shifts
		 * the rest down. A server-info packet's length is its header-size byte; an audio packet's
		 * is 12 plus the payload-header length plus the little-endian frame length. Returns false,
		 * leaving both buffers untouched, until directBufferOffset covers a whole packet.
		 */
		private boolean popData()
		{
			// pop a packet off the direct buffer
			boolean result = false;
			bytesRead = 0;

			if (directBuffer[0] == MAGIC_NUMBER) {
				if (directBufferOffset >= (directBuffer[INDEX_HEADER_SIZE] & 0xFF)) {
					bytesRead = (directBuffer[INDEX_HEADER_SIZE] & 0xFF);
					System.arraycopy(directBuffer, 0, receiveBuffer, 0, bytesRead);
					System.arraycopy(directBuffer, bytesRead, directBuffer, 0, directBufferOffset - bytesRead);
					directBufferOffset -= bytesRead;
					result = true;
				}
			}
			else if (directBufferOffset >= (RTP_HEADER_SIZE + (directBuffer[INDEX_RTP_PAYLOAD_HEADER_SIZE] & 0xFF))) {
				int payloadSize = ((directBuffer[INDEX_RTP_PACKET_HIGH] & 0xff) << 8) + (directBuffer[INDEX_RTP_PACKET_LOW] & 0xff);
				if (directBufferOffset >= (RTP_HEADER_SIZE + directBuffer[INDEX_RTP_PAYLOAD_HEADER_SIZE] + payloadSize)) {
					bytesRead = (RTP_HEADER_SIZE + directBuffer[INDEX_RTP_PAYLOAD_HEADER_SIZE] + payloadSize);
					System.arraycopy(directBuffer, 0, receiveBuffer, 0, bytesRead);
					System.arraycopy(directBuffer, bytesRead, directBuffer, 0, directBufferOffset - bytesRead);
					directBufferOffset -= bytesRead;
					result = true;
				}
			}
			
			return result;
		}
		
		/**
		 * Receives one datagram into receiveBuffer and sets bytesRead. Returns false on a timeout
		 * or I/O error, and for multicast with doCheck when the sender differs from the first
		 * sender seen since the socket opened; that first source is kept as directServerAddress in
		 * either mode.
		 */
		private boolean readSocket(boolean doCheck)
		{
			boolean result = false;

			try {
				if (directConnection) {
					directSocket.receive(packet);
					bytesRead = packet.getLength();
						
					if (!hasServerAddress) {
						directServerAddress = packet.getAddress();
						hasServerAddress = true;
					}
					result = true;
				}
				else {
					multicastSocket.receive(packet);
					bytesRead = packet.getLength();
					packet.getSocketAddress();

					if (!hasServerAddress) {
						directServerAddress = packet.getAddress();
						hasServerAddress = true;
					}
					else if (doCheck && (!directServerAddress.equals(packet.getAddress())))
						return result;
					result = true;
				}
			} catch (SocketTimeoutException e) {
				// this is ok 
			} catch (IOException e) {
				// this is ok 
			}
			
			return result;
		}

		/**
		 * Frees the three BASS streams and BASS itself, logging failures; it does nothing unless
		 * audio was initialized, returns true in every case and leaves the Opus decoders alone.
		 */
		private boolean destroyAudio()
		{
			boolean result = true;
			
			if (audioInitialized) {
				if (hAudioStream > 0) {
					if (!BASS.BASS_StreamFree(hAudioStream)) {
						String errMsg = String.format("Bass stream free error, code %d", BASS.BASS_ErrorGetCode());
						Log.i(TAG, errMsg);
					}
				}
				if (hAudioStream2 > 0) {
					if (!BASS.BASS_StreamFree(hAudioStream2)) {
						String errMsg = String.format("Bass stream free error, code %d", BASS.BASS_ErrorGetCode());
						Log.i(TAG, errMsg);
					}
				}
				if (hAudioStreamMono > 0) {
					if (!BASS.BASS_StreamFree(hAudioStreamMono)) {
						String errMsg = String.format("Bass stream free error, code %d", BASS.BASS_ErrorGetCode());
						Log.i(TAG, errMsg);
					}
				}
				if (!BASS.BASS_Free()) {
					String errMsg = String.format("Bass free error, code %d", BASS.BASS_ErrorGetCode());
					Log.i(TAG, errMsg);
				}
				hAudioStream = 0;
				hAudioStream2 = 0;
				hAudioStreamMono = 0;
				audioInitialized = false;
			}
			
			return result;
		}

		/**
		 * Recreates both Opus decoders at the current index's encoder rate, then initializes BASS
		 * at the playback rate with left, right and mono push streams. The true result and
		 * audioInitialized depend only on both decoders being created; BASS failures are only
		 * logged. If the second decoder fails, the first stays allocated until the next call
		 * destroys it.
		 */
		private boolean initializeAudio()
		{
			boolean result = false;

			if (!audioInitialized) {
				hAudioStream = 0;
				hAudioStream2 = 0;
				hAudioStreamMono = 0;
				if (decoderState != 0) {
					OPUS.OpusDecoderDestroy(decoderState);
					decoderState = 0;
				}
				if (decoderState2 != 0) {
					OPUS.OpusDecoderDestroy(decoderState2);
					decoderState2 = 0;
				}

				// create the decoders
				decoderState = OPUS.OpusDecoderCreate(sampleRates[sampleRateIndex].opusEncoderRate, 1);
				if (decoderState != 0) {
					decoderState2 = OPUS.OpusDecoderCreate(sampleRates[sampleRateIndex].opusEncoderRate, 1);
					if (decoderState2 != 0) {
						BASS.BASS_SetConfig(27, 30);		// device buffer length, in ms
						result = true;
						if (!BASS.BASS_Init(-1, sampleRates[sampleRateIndex].sampleRate, 0)) {
							String errMsg = String.format("Bass init error, code %d", BASS.BASS_ErrorGetCode());
							Log.i(TAG, errMsg);
						}

						// now set up the stream for left
						if ((hAudioStream = BASS.BASS_StreamCreate(sampleRates[sampleRateIndex].sampleRate, 1, BASS.BASS_SPEAKER_FRONT | BASS.BASS_SPEAKER_LEFT, BASS.STREAMPROC_PUSH, null)) == 0) {
							String errMsg = String.format("Bass stream create error, code %d", BASS.BASS_ErrorGetCode());
							Log.i(TAG, errMsg);
						}
						if ((hAudioStream2 = BASS.BASS_StreamCreate(sampleRates[sampleRateIndex].sampleRate, 1, BASS.BASS_SPEAKER_FRONT | BASS.BASS_SPEAKER_RIGHT, BASS.STREAMPROC_PUSH, null)) == 0) {
							String errMsg = String.format("Bass stream create error, code %d", BASS.BASS_ErrorGetCode());
							Log.i(TAG, errMsg);
						}
						if ((hAudioStreamMono = BASS.BASS_StreamCreate(sampleRates[sampleRateIndex].sampleRate, 1, 0, BASS.STREAMPROC_PUSH, null)) == 0) {
							String errMsg = String.format("Bass stream create error, code %d", BASS.BASS_ErrorGetCode());
							Log.i(TAG, errMsg);
						}
			
						// Turns off BASS playback buffering on each of the three streams.
						if (!BASS.BASS_ChannelSetAttribute(hAudioStream, BASS.BASS_ATTRIB_NOBUFFER, 1.0f)) {
							String errMsg = String.format("Bass stream set no buffer error, code %d", BASS.BASS_ErrorGetCode());
							Log.i(TAG, errMsg);
						}
						if (!BASS.BASS_ChannelSetAttribute(hAudioStream2, BASS.BASS_ATTRIB_NOBUFFER, 1.0f)) {
							String errMsg = String.format("Bass stream set no buffer error, code %d", BASS.BASS_ErrorGetCode());
							Log.i(TAG, errMsg);
						}
						if (!BASS.BASS_ChannelSetAttribute(hAudioStreamMono, BASS.BASS_ATTRIB_NOBUFFER, 1.0f)) {
							String errMsg = String.format("Bass stream set no buffer error, code %d", BASS.BASS_ErrorGetCode());
							Log.i(TAG, errMsg);
						}
			 
						audioInitialized = true;
					}
				}
			}
			else
				result = true;
			
			return result;
		}

		/**
		 * Stops every stream and BASS output, frees the audio, then either closes the multicast
		 * socket or tells a direct server to stop the current channel, and switches the client to
		 * its play label. Returns true in every case.
		 */
		private boolean stop()
		{
			boolean result = true;
			
			if (!BASS.BASS_ChannelStop(hAudioStream)) {
				String errMsg = String.format("Bass channel stop error, code %d", BASS.BASS_ErrorGetCode());
				Log.i(TAG, errMsg);
			}
			if (!BASS.BASS_ChannelStop(hAudioStream2)) {
				String errMsg = String.format("Bass channel stop error, code %d", BASS.BASS_ErrorGetCode());
				Log.i(TAG, errMsg);
			}
			if (!BASS.BASS_ChannelStop(hAudioStreamMono)) {
				String errMsg = String.format("Bass channel stop error, code %d", BASS.BASS_ErrorGetCode());
				Log.i(TAG, errMsg);
			}

			if (!BASS.BASS_Stop()) {
				String errMsg = String.format("Bass stop error, code %d", BASS.BASS_ErrorGetCode());
				Log.i(TAG, errMsg);
			}

			destroyAudio();

			isPlaying = false;
			firstData = true;

			if (directConnection == false)
				closeSocket();
			else
				sendToHostUDP(selectedChannel + 1, true);

			sendActivityMessage(MSG_SET_PLAY_TEXT, 0, 0);

			return result;
		}
		
		/**
		 * Requests audio focus, starts output and selects the channel: multicast reopens the
		 * socket on group offset selectedChannel + 1, while a direct or direct-only connection
		 * sends a play request for that channel. Returns false when focus is refused, audio cannot
		 * be initialized or the socket fails to open, leaving the state at INITIATE_PLAY for a
		 * retry 100 ms later.
		 */
		private boolean play()
		{
			int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			boolean retVal = false;
			
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				if (audioInitialized || initializeAudio()) {
					if (!BASS.BASS_Start()) {
						String errMsg = String.format("Bass start error, code %d", BASS.BASS_ErrorGetCode());
						Log.i(TAG, errMsg);
					}
					if (!BASS.BASS_ChannelPlay(hAudioStream, false)) {
						String errMsg = String.format("Bass channel play error, code %d", BASS.BASS_ErrorGetCode());
						Log.i(TAG, errMsg);
					}
					if (!BASS.BASS_ChannelPlay(hAudioStream2, false)) {
						String errMsg = String.format("Bass channel play error, code %d", BASS.BASS_ErrorGetCode());
						Log.i(TAG, errMsg);
					}
					if (!BASS.BASS_ChannelPlay(hAudioStreamMono, false)) {
						String errMsg = String.format("Bass channel play error, code %d", BASS.BASS_ErrorGetCode());
						Log.i(TAG, errMsg);
					}

					isPlaying = true;

					firstData = true;

					lastTime = SystemClock.elapsedRealtime();
					lastJoin = lastTime;
					// Cleared because the selected channel is opened or requested just below.
					changeChannel = false;
					
					if (directConnection == false && onlyDirectConnections == false) {	// multicast
						if (openSocket(selectedChannel + 1)) {
							retVal = true;
						}
					}
					else {
						if (sendToHostUDP(selectedChannel + 1, false))
							retVal = true;
					}
		
					if (retVal) {
						sendActivityMessage(MSG_SET_STOP_TEXT, 0, 0);
					}
				}
			}
		
			return retVal;
	
		}

		/**
		 * Waits for a server-info packet during discovery; other packets are ignored until the
		 * search timeout. A nonzero too-many-direct byte reports that count to the client and
		 * restarts discovery. Otherwise it adopts the sample rate, direct-only and allow-free
		 * flags, channel count, banner byte, server id, site name and URL, recalculates latencies
		 * when needed, reports the server to the client and moves to WAITING_FOR_PLAY.
		 */
		private void getServerInfo()
		{
			if (readSocket(false)) {
				if (receiveBuffer[INDEX_MAGIC_NUMBER] ==  MAGIC_NUMBER) {
					if (receiveBuffer[INDEX_TOO_MANY_DIRECT] != 0) {
						sendActivityMessage(MSG_TOO_MANY_CONNECTIONS, receiveBuffer[INDEX_TOO_MANY_DIRECT], 0);
						closeSocket();
						netState = netStates.INITIALIZING;
						directConnection = false;
					}
					else {
						if (receiveBuffer[INDEX_SAMPLE_RATE_INDEX] != sampleRateIndex) {
							// A byte of 3 selects 48000 Hz playback, while 9 is beyond the six
							// entries and falls back to index 0.
							sampleRateIndex = receiveBuffer[INDEX_SAMPLE_RATE_INDEX];
							if (sampleRateIndex < 0 || sampleRateIndex >= sampleRates.length)
								sampleRateIndex = 0;
							// gotta kill bass if it is already here and ...
							destroyAudio();
							initializeAudio();
							// the channels take the new rate and its latencies
							calculateNewLatency(directConnection);
							setNewLatencies = true;
						}

						serverHasChanged = false;
						lastTime = SystemClock.elapsedRealtime();
						lastJoin = lastTime;
			
						// Only buffer versions above 1 carry the direct-only byte; older servers
						// never force direct connections.
						if (receiveBuffer[INDEX_BUFFER_VERSION] > 1)
							onlyDirectConnections = receiveBuffer[INDEX_DIRECT_ONLY] > 0 ? true : false;
						else
							onlyDirectConnections = false;
						Log.i(TAG, "Only Direct = " + onlyDirectConnections);
						serverAllowsFree = (receiveBuffer[INDEX_ALLOW_FREE] != 0) ? true : false;
			
						maxChannels = receiveBuffer[INDEX_OUTPUT_CHANNELS];
						currentBannerID  = receiveBuffer[INDEX_BANNER_CHANGE_INDICATOR];
						savedServerID = byteArrayToInt(receiveBuffer, INDEX_RTP_SSRC_1);
						int len;
						
						try {
							// location name
							for (len = 0; len < MAX_LOCATION_NAME_SIZE; len++) {
								if (receiveBuffer[len + INDEX_LOCATION_NAME] == 0)
									break;
							}
							locationName = new String(Arrays.copyOfRange(receiveBuffer, INDEX_LOCATION_NAME, len + INDEX_LOCATION_NAME), "US-ASCII");
			
							// location URL
							for (len = 0; len < MAX_LOCATION_URL_SIZE; len++) {
								if (receiveBuffer[len + INDEX_LOCATION_URL] == 0)
									break;
							}
							locationURL = new String(Arrays.copyOfRange(receiveBuffer, INDEX_LOCATION_URL, len + INDEX_LOCATION_URL), "US-ASCII");
			
							sendActivityStrings(MSG_SET_CHECKIN_INFO, "siteName", locationName, "siteURL", locationURL);
						} catch (UnsupportedEncodingException e) {
						}

						// recalculate latencies on a direct connection or when the suggested latency changes
						if (directConnection || currentSuggestedLatencyIncrement != receiveBuffer[INDEX_LATENCY_PAD]) {
			
							// Changed latency so notify app of what is happening
							currentSuggestedLatencyIncrement = receiveBuffer[INDEX_LATENCY_PAD];
							// Pads above 4 are clamped, so a pad of 6 gives multiplier 4 and the
							// fixed streaming bounds, while the client is told the unclamped 6.
							if (currentSuggestedLatencyIncrement > MAX_ALLOWED_LATENCY)
								latencyMultiplier = MAX_ALLOWED_LATENCY;
							else
								latencyMultiplier = currentSuggestedLatencyIncrement;
							sendActivityMessage(MSG_SET_LATENCY, currentSuggestedLatencyIncrement, 0);
			
							calculateNewLatency(directConnection);
				
							// Applied directly because this already runs on the network thread,
							// instead of going through setNewLatencies.
							leftChannel.newSampleRate(sampleRates[sampleRateIndex].sampleRate, lowerLatency, upperLatency, false);
							rightChannel.newSampleRate(sampleRates[sampleRateIndex].sampleRate, lowerLatency, upperLatency, false);
							leftChannel.resetValues();
							rightChannel.resetValues();
						}
			
						if (directConnection)
							Log.i(TAG, "Direct UDP Connection");
						else {
							// The discovery group socket is closed here, and play() later opens
							// the channel's group.
							closeSocket();
							Log.i(TAG, "Multicast Connection");
						}
			
						intServerIP = byteArrayToInt(receiveBuffer, INDEX_SERVER_IP_1);
						// The port is little-endian: low byte 0x50 with high byte 0x00 gives 80.
						intServerPort = ((receiveBuffer[INDEX_SERVER_PORT_HIGH] & 0xFF) << 8) + (receiveBuffer[INDEX_SERVER_PORT_LOW] & 0xFF);
						sendActivityMessage(MSG_CHANNEL_INFO, maxChannels, 0);
						sendActivityMessage(MSG_CONNECTION_TYPE, directConnection ? 1 : 0, bluetoothInterferes ? 1 : 0);
						sendActivityMessage(MSG_FOUND_SERVER, intServerIP, intServerPort);
			
						// Records that multicast discovery succeeded, so later reopenings prefer
						// multicast.
						if (!directConnection && !onlyDirectConnections)
							hasDoneMulticast = true;
						netState = netStates.WAITING_FOR_PLAY;
					}
				}
			}
		}

		/**
		 * Handles one receive while PLAYING: it applies a pending channel change, sends a
		 * keep-alive on direct connections, then reads one packet. For audio it tracks rate,
		 * banner and server-id changes, checks the sequence number, decodes one or two Opus frames
		 * and hands the PCM to OneChannel: one frame goes to the mono stream, two frames to the
		 * left and right streams.
		 */
		private void processAudioData()
		{
			// if a channel change was requested, do it here so that packets
			// are not grabbed on one channel and cleared for another
				
			int thisServerID, packetID;
			long lostPackets = 0;
		
			if (changeChannel) {
				// Multicast switches group by reopening the socket, while a direct connection asks
				// the server for the new channel.
				if (directConnection == false) {
					closeSocket();
					openSocket(selectedChannel + 1);
				}
				else
					sendToHostUDP(selectedChannel + 1, false);
				changeChannel = false;
			}
			
			if (directConnection && ((SystemClock.elapsedRealtime() - lastKeepAlive) >= MAX_KEEPALIVE_TIME))
				sendToHostUDP(selectedChannel + 1, false); // keep alive

			if (readSocket(true)) {
				if (receiveBuffer[INDEX_RTP_FIRST] == MAGIC_NUMBER) {
					// control packet, not audio data
				}
				else {
					int thisTimeStamp = byteArrayToInt(receiveBuffer, INDEX_RTP_TIMESTAMP_1);
		
					// check server and socket changes
		
					if (receiveBuffer[INDEX_RTP_SAMPLE_RATE] != sampleRateIndex) {
						sampleRateIndex = receiveBuffer[INDEX_RTP_SAMPLE_RATE];
						if (sampleRateIndex < 0 || sampleRateIndex >= sampleRates.length)
							sampleRateIndex = 0;
						// gotta kill bass if it is already here and ...
						destroyAudio();
						initializeAudio();
						// the channels take the new rate and its latencies
						calculateNewLatency(directConnection);
						setNewLatencies = true;
					}
					
					// check for individual banner changes
					if (currentBannerID != receiveBuffer[INDEX_RTP_BANNER_CHANGE]) {
						// Bits 0–2 flag new banners and bits 3–5 new labels. Going from 0x09 to
						// 0x0A changes only the low bits, so only banners refresh; when both
						// groups change, only the banner flag is raised.
						if ((currentBannerID & 7) != (receiveBuffer[INDEX_RTP_BANNER_CHANGE] & 7))
							newBannersAvailable = true;
						else if ((currentBannerID & 56) != (receiveBuffer[INDEX_RTP_BANNER_CHANGE] & 56))
							newLabelsAvailable = true;
						currentBannerID = receiveBuffer[INDEX_RTP_BANNER_CHANGE];
					}
					
					thisServerID = byteArrayToInt(receiveBuffer, INDEX_RTP_SSRC_1);
					if (savedServerID != thisServerID)
						serverHasChanged = true;
				
					// The first audio packet after play or a reopen resets both decoders and both
					// channels and only records its sequence number as the baseline.
					if (firstData) {
						OPUS.OpusDecoderCtl(decoderState, OPUS.OPUS_RESET_STATE);
						OPUS.OpusDecoderCtl(decoderState2, OPUS.OPUS_RESET_STATE);
		
						// save this packetID for the next time around
						savedPacketID = ((receiveBuffer[INDEX_RTP_HIGH_SEQUENCE] & 0xff) << 8) + (receiveBuffer[INDEX_RTP_LOW_SEQUENCE] & 0xff);
						firstData = false;

						thisTime = lastTime = SystemClock.elapsedRealtime();
						lastJoin = lastTime;

						leftChannel.resetValues();
						rightChannel.resetValues();
					}
					else {
						thisTime = SystemClock.elapsedRealtime();
						lastJoin = thisTime;
						
						packetID = ((receiveBuffer[INDEX_RTP_HIGH_SEQUENCE] & 0xff) << 8) + (receiveBuffer[INDEX_RTP_LOW_SEQUENCE] & 0xff);
						// A repeated sequence number is dropped but still counts as network
						// activity.
						if (savedPacketID == packetID) {
							lastTime = thisTime;
							lastTimeStamp = thisTimeStamp;
							return;
						}

						// The loss count allows for 16-bit wrap: saved 65535 and received 2 give
						// compareID 0 and 2 lost. Saved 100 and received 99 give -2 + 65536 =
						// 65534, above 64000, so the stream resyncs to 99 without decoding.
						int compareID = (savedPacketID + 1) & 0xffff;
						if (compareID != packetID) {
							// count the packets lost, allowing for sequence wrap
							lostPackets = packetID - compareID;
							if (lostPackets < 0) {
								lostPackets += (65536);
							}
							if (lostPackets > 64000) {
								// something drastically changed, just resync
								savedPacketID = packetID;
								return;
							}
						}
						savedPacketID = packetID;
					}

					// process the audio packet
		            int opus_len, opus_len2;
		            int packet_pcm_size, packet_pcm_size2;

					opus_len = ((receiveBuffer[INDEX_RTP_PACKET_HIGH] & 0xff) << 8) + (receiveBuffer[INDEX_RTP_PACKET_LOW] & 0xff);

					int payloadOffset = RTP_HEADER_SIZE + receiveBuffer[INDEX_RTP_PAYLOAD_HEADER_SIZE];
					// Rejects a negative header-length byte or a frame that runs past the
					// datagram; the packet still counts as activity.
					if (payloadOffset < RTP_HEADER_SIZE || payloadOffset + opus_len > bytesRead) {
						Log.i(TAG, "Frame size error main");
						lastTime = thisTime;
						lastTimeStamp = thisTimeStamp;
						return;
					}

					// conceal a few lost packets before decoding the current one
					if (lostPackets > 0 && lostPackets < 4)
						savedFrameSize = OPUS.OpusDecode(decoderState, receiveBuffer, payloadOffset, opus_len, savedOutput, sampleRates[sampleRateIndex].samplesFor20ms * (int)lostPackets, 1);
					else
						savedFrameSize = 0;
					// The concealment decode runs only for 1 to 3 lost packets and asks for
					// samplesFor20ms times the loss count, such as 960 × 2 = 1920 for two losses
					// at index 0; larger gaps get none. The current frame then decodes into
					// output.
					packet_pcm_size = OPUS.OpusDecode(decoderState, receiveBuffer, payloadOffset, opus_len, output, OUTPUT_SIZE, 0);

					// a second stream follows when the packet holds more than the first
					if ((bytesRead - receiveBuffer[INDEX_RTP_PAYLOAD_HEADER_SIZE] - RTP_HEADER_SIZE) == opus_len) {
						// When the first frame fills the whole payload the packet is mono, and
						// size 0 here routes the output to the mono stream.
						savedFrameSize2 = 0;
						packet_pcm_size2 = 0;
					}
					else {
						// The second frame follows the first at opus_len + 12 + 5 with its own
						// 2-byte little-endian length; for opus_len 100 the length sits at 117–118
						// and the data starts at 119.
						int secondOffset = opus_len + RTP_HEADER_SIZE + PAYLOAD_HEADER_SIZE;
						if (secondOffset + 2 > bytesRead) {
							Log.i(TAG, "Frame size error second");
							lastTime = thisTime;
							lastTimeStamp = thisTimeStamp;
							return;
						}
						opus_len2 = ((receiveBuffer[secondOffset + 1] & 0xff) << 8)
							      + (receiveBuffer[secondOffset] & 0xff);
						if (secondOffset + 2 + opus_len2 > bytesRead) {
							Log.i(TAG, "Frame size error second");
							lastTime = thisTime;
							lastTimeStamp = thisTimeStamp;
							return;
						}

						if (lostPackets > 0 && lostPackets < 4) {
							savedFrameSize2 = OPUS.OpusDecode(decoderState2,
															  receiveBuffer,
															  secondOffset + 2,
															  opus_len2,
															  savedOutput2,
															  sampleRates[sampleRateIndex].samplesFor20ms * (int)lostPackets,
															  1);
						}
						else
							savedFrameSize2 = 0;
						packet_pcm_size2 = OPUS.OpusDecode(decoderState2, receiveBuffer, secondOffset + 2, opus_len2, output2, OUTPUT_SIZE, 0);

                    	if (packet_pcm_size2 < 0)
                    		Log.i(TAG, "Frame size error second");
					}
					
					// Set before the decode check, so even an undecodable frame keeps the
					// connection from timing out.
					lastTime = thisTime;

                    if (packet_pcm_size < 0) {
                		Log.i(TAG, "Frame size error main");
                        lastTimeStamp = thisTimeStamp;
                        return;		// exit the routine
                    }
				
                    // amount of data currently queued in each stream
                    int bytesInMonoBass = BASS.BASS_ChannelGetData(hAudioStreamMono, null, 0) + BASS.BASS_StreamPutData(hAudioStreamMono, bufferOutput, 0);
					int bytesInLeftBass = BASS.BASS_ChannelGetData(hAudioStream, null, 0) + BASS.BASS_StreamPutData(hAudioStream, bufferOutput, 0);
					int bytesInRightBass = BASS.BASS_ChannelGetData(hAudioStream2, null, 0) + BASS.BASS_StreamPutData(hAudioStream2, bufferOutput2, 0);
			
					// Routing depends on whether a second frame was present in the packet.
					if (packet_pcm_size2 == 0) {
						leftChannel.processAudioBuffer(hAudioStreamMono, output, bufferOutput, packet_pcm_size, savedOutput, bufferSavedOutput, savedFrameSize, bytesInMonoBass);
					}
					else {
						leftChannel.processAudioBuffer(hAudioStream, output, bufferOutput, packet_pcm_size, savedOutput, bufferSavedOutput, savedFrameSize, bytesInLeftBass);
						rightChannel.processAudioBuffer(hAudioStream2, output2, bufferOutput2, packet_pcm_size2, savedOutput2, bufferSavedOutput2, savedFrameSize2, bytesInRightBass);
					}
				}
			}
		}

		public void enterForeground()
		{
		}
		public void exitForeground()
		{
		}

		/**
		 * Called from PLAYING after MIN_NETWORK_LOSS_TIME without audio; failures are logged or
		 * ignored, so the loop carries on and the next gap retries.
		 */
		private void leaveAndRejoinGroup()
		{
			try {
				multicastSocket.leaveGroup(multicastAddress);
			} catch (SocketException e) {
				Log.i(TAG, "Leave Error " + e);
			} catch (IOException e) {
				// Ignore this
			}
			try {
				multicastSocket.joinGroup(multicastAddress);
			} catch (SocketException e) {
				Log.i(TAG, "Join Error " + e);
			} catch (IOException e) {
				// Ignore this
			}
		}

		/**
		 * Thread body: raises its priority to urgent audio, waits 500 ms (abandoned if shutDown
		 * arrives), then loops until shutDown, applying requested latency changes and running one
		 * state step per pass. Most steps block for at most about 100 ms through the socket
		 * timeout or a sleep.
		 */
		public void run() 
		{
			Log.i(TAG, "Kicking off the service thread");
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			Log.i(TAG, "After set thread priority");
			Looper.prepare();

			// startup delay, abandoned if a shutdown is requested
			for (int i = 0; i < 50; i++) {
				SystemClock.sleep(10);
				if (shutDown) {
					// Clearing the flag here ends onDestroy's wait early.
					shutDown = false;
					return;
				}
			}
				
			initializeVariables();

			while (!shutDown) {
				if (setNewLatencies) {
					leftChannel.newSampleRate(sampleRates[sampleRateIndex].sampleRate, lowerLatency, upperLatency, false);
					rightChannel.newSampleRate(sampleRates[sampleRateIndex].sampleRate, lowerLatency, upperLatency, false);
					leftChannel.resetValues();
					rightChannel.resetValues();
					setNewLatencies = false;
				}

				// based on the phase, grab the socket and deal with it
				switch (netState) {
				case INITIALIZING:
					{
						// A fresh search starts undecided; the next server-info packet sets
						// direct-only again.
						directConnection = false;
						onlyDirectConnections = false;

						if (openSocket(0)) {
							lastTime = SystemClock.elapsedRealtime();
							lastJoin = lastTime;
							netState = netStates.SEARCHING_FOR_SERVER;
						}
						else
							SystemClock.sleep(100);
					}
					break;
				case SEARCHING_FOR_SERVER:
					// too long searching?  restart
					if ((SystemClock.elapsedRealtime() - lastTime) >= MAX_SERVER_SEARCH_TIME) {
						// Each timeout counts toward the direct fallback in openSocket.
						connectAttempt++;
						closeSocket();
						netState = netStates.INITIALIZING;
					}
					else
						getServerInfo();
					break;
				case WAITING_FOR_PLAY:
					{
						// wait for direct connection keep alive
						if ((directConnection == true || onlyDirectConnections == true)) {
							if (SystemClock.elapsedRealtime() - lastKeepAlive >= MAX_KEEPALIVE_TIME)
								sendToHostUDP(0, false);
						}
						SystemClock.sleep(100);
					}
					break;
				case INITIATE_PLAY:
					// On failure the state stays INITIATE_PLAY, and play() is tried again after
					// 100 ms.
					if (play()) {
						enterForeground();
						netState = netStates.PLAYING;
					}
					else
						SystemClock.sleep(100);
					break;
				case PLAYING:
					{
						processAudioData();
		
						// refresh all of our banners
						if (newBannersAvailable) {
							sendActivityMessage(MSG_NEW_BANNERS_AVAILABLE, 0, 0);
							newBannersAvailable = false;
						}
					
						// refresh all labels
						if (newLabelsAvailable) {
							sendActivityMessage(MSG_NEW_LABELS_AVAILABLE, 0, 0);
							newLabelsAvailable = false;
						}

						long currentTime = SystemClock.elapsedRealtime();
						// lastJoin moves with every audio packet, so this fires only after 950 ms
						// without one, and then every 950 ms until audio returns.
						if ((currentTime - lastJoin) >= MIN_NETWORK_LOSS_TIME) {
							// periodically rejoin the multicast group
							if (directConnection == false && multicastSocket != null) {
								Log.i(TAG, "Re-joining");
								leaveAndRejoinGroup();
							}
							lastJoin = currentTime;
						}
							
						// After 5000 ms without packets, playback stops, the channel resets to 0
						// and discovery restarts, and the client and remote-control display are
						// updated.
						if ((currentTime - lastTime) >= MAX_NETWORK_LOSS_TIME) {
							stop();
							closeSocket();
							selectedChannel = 0;
							sendActivityMessage(MSG_SET_CHANNEL_TEXT, selectedChannel, 0);
							sendActivityMessage(MSG_SEARCHING_FOR_SERVER, 0, 0);
							netState = netStates.INITIALIZING;
							
				        	if (remoteControlClientCompat != null) {
					        	setRemoteClientInformation();
		
								remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				        	}
						}
					}
					break;
				case INITIATE_STOP:
					{
						if (directConnection == true)
							sendToHostUDP(selectedChannel + 1, true);
						stop();
						exitForeground();
						// Audio and, for multicast, the socket have been released, so the next
						// play reopens them.
						netState = netStates.WAITING_FOR_PLAY;
					}
					break;
				default:
					break;
				}
			}

			// On exit the socket, audio and decoders are freed and shutDown is cleared, which ends
			// the wait in onDestroy.
			closeSocket(); // just in case the socket is still open
			destroyAudio();
			if (decoderState != 0)
				OPUS.OpusDecoderDestroy(decoderState);
			if (decoderState2 != 0)
				OPUS.OpusDecoderDestroy(decoderState2);
			shutDown = false;
		}
	};
}
