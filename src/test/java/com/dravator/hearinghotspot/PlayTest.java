package com.dravator.hearinghotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest
{
	@After
	public void stopService() throws Exception
	{
		Host.stop();
		// Clearing it stops a later test's streams from writing WAV files into this folder.
		System.clearProperty("bass.out");
	}

	/** The sample rate in a WAV file's header. */
	static int rate(byte[] wav)
	{
		// Bytes 24 to 27 of the 44-byte header hold the sample rate, little-endian.
		return ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** The pitch of a 16-bit WAV file from BASS, from its rising zero crossings. */
	static double pitch(File wav) throws Exception
	{
		byte[] data = Files.readAllBytes(wav.toPath());
		ByteBuffer samples = ByteBuffer.wrap(data, 44, data.length - 44).order(ByteOrder.LITTLE_ENDIAN);
		int rate = rate(data);
		int count = (data.length - 44) / 2, rising = 0;
		short last = 0;
		for (int i = 0; i < count; i++) {
			short s = samples.getShort();
			// Only rising crossings are counted, one per cycle. The first sample is compared with
			// 0.
			if (last < 0 && s >= 0)
				rising++;
			last = s;
		}
		// For example, 300 crossings in 16000 samples at 16000 Hz gives 300 Hz.
		return rising * (double) rate / count;
	}

	static int handle(File wav)
	{
		// stream12.wav gives 12. Every digit in the name is taken as the handle.
		return Integer.parseInt(wav.getName().replaceAll("\\D", ""));
	}

	/** The streams that played a second or more, in the order they were created. */
	static List<File> played(File folder)
	{
		List<File> result = new ArrayList<File>();
		File[] files = folder.listFiles();
		// Numeric order follows creation, since handles only grow. A name sort would put stream10
		// before stream2.
		Arrays.sort(files, (a, b) -> Integer.compare(handle(a), handle(b)));
		for (File f : files)
			if (f.length() > 44 + 48000)
				result.add(f);
		return result;
	}

	/** The app started and playing, its BASS streams writing to out. */
	static MainActivity playing(File out) throws Exception
	{
		// This is set before launch because each stream reads bass.out when it is created.
		System.setProperty("bass.out", out.getPath());
		final MainActivity activity = Host.launch();
		assertTrue(Host.waitFor(10, () -> activity.findViewById(R.id.play).isEnabled()));
		activity.findViewById(R.id.play).performClick();
		assertTrue(Host.waitFor(5, () -> activity.audioIsPlaying));
		return activity;
	}

	// play decodes the channel's Opus audio into BASS (mono, then left and right), stop ends it
	@Test
	public void playDecodesTheChannelsToneAndStopEndsIt() throws Exception
	{
		final File out = Files.createTempDirectory("bass").toFile();
		final MainActivity activity = playing(out);
		// This gives the stream time to pass the size filter in played.
		Thread.sleep(1500);
		List<File> mono = played(out);
		assertEquals(1, mono.size());
		assertEquals(300, pitch(mono.get(0)), 10);

		activity.channelUp(null);
		assertTrue(Host.waitFor(5, () -> activity.lastChannelLabel == 1));
		Thread.sleep(1500);
		List<File> stereo = played(out);
		// The mono stream's file stays in the folder, so removing it leaves only the two new ones.
		stereo.remove(mono.get(0));
		assertEquals(2, stereo.size());
		// Handle order puts the left stream before the right.
		assertEquals(440, pitch(stereo.get(0)), 10);
		assertEquals(660, pitch(stereo.get(1)), 10);

		activity.findViewById(R.id.play).performClick();
		assertTrue(Host.waitFor(5, () -> !activity.audioIsPlaying));
	}

	// when the server changes its sample rate during play, the new streams play at that rate
	@Test
	public void aNewSampleRatePlaysOn() throws Exception
	{
		final File out = Files.createTempDirectory("bass").toFile();
		playing(out);
		assertTrue(Host.waitFor(5, () -> played(out).size() == 1));
		// This only takes effect if server.json holds exactly this text.
		byte[] saved = Host.changeServer("server.json", "\"rate_index\": 3", "\"rate_index\": 2");
		try {
			assertTrue(Host.waitFor(8, () -> played(out).size() == 2));
			File now = played(out).get(1);
			assertEquals(16000, rate(Files.readAllBytes(now.toPath())));
			// The tone is unchanged, so only the rate differs.
			assertEquals(300, pitch(now), 10);
		}
		finally {
			// The file is restored even on failure, since every test shares the server data.
			Host.restoreServer("server.json", saved);
		}
	}

	// a direct-only server is asked over UDP 20117 and plays there
	@Test
	public void directOnlyServerPlaysOverDirectUdp() throws Exception
	{
		byte[] saved = Host.changeServer("server.json", "\"direct_only\": 0", "\"direct_only\": 1");
		try {
			final File out = Files.createTempDirectory("bass").toFile();
			playing(out);
			assertTrue(Host.waitFor(5, () -> played(out).size() == 1));
			assertEquals(300, pitch(played(out).get(0)), 10);
		}
		finally {
			Host.restoreServer("server.json", saved);
		}
	}
}
