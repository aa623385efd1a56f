// Stand-in for the BASS audio library (an audio device, not rebuilt here): push streams queue what
// is put and a playing stream drains its queue at its own rate in real time (System.nanoTime). The
// push queue is the only buffer. When the system property bass.out names a folder, each stream
// writes what it plays there as a 16-bit WAV file.
package com.un4seen.bass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class BASS
{
	public static final int BASS_OK = 0;
	public static final int BASS_ERROR_HANDLE = 5;
	public static final int BASS_ERROR_INIT = 8;
	public static final int BASS_ERROR_START = 9;
	public static final int BASS_ERROR_ALREADY = 14;
	public static final int BASS_ERROR_ILLPARAM = 20;
	public static final int BASS_SPEAKER_FRONT = 0x1000000;
	public static final int BASS_SPEAKER_LEFT = 0x10000000;
	public static final int BASS_SPEAKER_RIGHT = 0x20000000;
	public static final int STREAMPROC_PUSH = -1;
	public static final int BASS_ATTRIB_NOBUFFER = 5;
	public static final int BASS_ACTIVE_STOPPED = 0;
	public static final int BASS_ACTIVE_PLAYING = 1;
	public static final int BASS_ACTIVE_STALLED = 2;
	public static final int BASS_ACTIVE_PAUSED = 3;

	private static final HashMap<Integer, Stream> streams = new HashMap<Integer, Stream>();
	private static int nextHandle = 1;
	private static boolean initialized = false;
	private static boolean started = true;
	private static int errorCode = BASS_OK;

	private static class Stream
	{
		final int freq;
		final int chans;
		final ByteArrayOutputStream queue = new ByteArrayOutputStream();
		int state = BASS_ACTIVE_STOPPED;
		long lastDrain;
		double owed;
		RandomAccessFile wav;

		Stream(int freq, int chans, int handle)
		{
			this.freq = freq;
			this.chans = chans;
			String folder = System.getProperty("bass.out");
			if (folder != null) {
				try {
					wav = new RandomAccessFile(new File(folder, "stream" + handle + ".wav"), "rw");
					wav.setLength(0);
					wav.write(new byte[44]);
					writeWavHeader();
				} catch (IOException e) {
					wav = null;
				}
			}
		}

		// plays what the time since the last call allows, from the front of the queue
		void drain()
		{
			long now = System.nanoTime();
			if (state == BASS_ACTIVE_PLAYING || state == BASS_ACTIVE_STALLED) {
				owed += (now - lastDrain) * 1e-9 * freq * chans * 2;
				int bytes = Math.min((int) owed & ~1, queue.size());
				owed -= bytes;
				if (bytes > 0) {
					byte[] all = queue.toByteArray();
					queue.reset();
					queue.write(all, bytes, all.length - bytes);
					if (wav != null) {
						try {
							wav.seek(wav.length());
							wav.write(all, 0, bytes);
							writeWavHeader();
						} catch (IOException e) {
							wav = null;
						}
					}
				}
				if (queue.size() == 0) {
					state = BASS_ACTIVE_STALLED;
					owed = 0;
				}
				else
					state = BASS_ACTIVE_PLAYING;
			}
			lastDrain = now;
		}

		void writeWavHeader() throws IOException
		{
			int dataLength = (int) wav.length() - 44;
			ByteBuffer h = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			h.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) chans).putInt(freq).putInt(freq * chans * 2)
				.putShort((short) (chans * 2)).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
			wav.seek(0);
			wav.write(h.array());
		}

		void close()
		{
			if (wav != null) {
				try {
					wav.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static synchronized Stream get(int handle)
	{
		Stream s = streams.get(handle);
		errorCode = s == null ? BASS_ERROR_HANDLE : BASS_OK;
		// Playback advances only here, when a call looks a stream up, measured from the previous
		// lookup. Real BASS plays on its own output thread whether or not the app calls in.
		if (s != null && started)
			s.drain();
		return s;
	}

	private static boolean ok(boolean result, int error)
	{
		errorCode = result ? BASS_OK : error;
		return result;
	}

	public static synchronized int BASS_ErrorGetCode()
	{
		return errorCode;
	}

	public static synchronized boolean BASS_SetConfig(int option, int value)
	{
		// Every option and value is ignored and the call always succeeds, whereas BASS applies the
		// setting and fails on an unknown option.
		return ok(true, BASS_OK);
	}

	public static synchronized boolean BASS_Init(int device, int freq, int flags)
	{
		if (initialized)
			return ok(false, BASS_ERROR_ALREADY);
		initialized = true;
		started = true;
		return ok(true, BASS_OK);
	}

	public static synchronized boolean BASS_Free()
	{
		if (!initialized)
			return ok(false, BASS_ERROR_INIT);
		for (Stream s : streams.values())
			s.close();
		streams.clear();
		initialized = false;
		return ok(true, BASS_OK);
	}

	public static synchronized boolean BASS_Start()
	{
		if (!initialized)
			return ok(false, BASS_ERROR_INIT);
		started = true;
		for (Stream s : streams.values()) {
			s.lastDrain = System.nanoTime();
			if (s.state == BASS_ACTIVE_PAUSED)
				s.state = BASS_ACTIVE_PLAYING;
		}
		return ok(true, BASS_OK);
	}

	// stops the output: every playing stream is paused until BASS_Start
	public static synchronized boolean BASS_Stop()
	{
		if (!initialized)
			return ok(false, BASS_ERROR_INIT);
		for (Stream s : streams.values()) {
			s.drain();
			if (s.state != BASS_ACTIVE_STOPPED)
				s.state = BASS_ACTIVE_PAUSED;
		}
		started = false;
		return ok(true, BASS_OK);
	}

	public static synchronized int BASS_StreamCreate(int freq, int chans, int flags, int proc, Object user)
	{
		// The flags are ignored, so a speaker flag such as BASS_SPEAKER_LEFT does not route the
		// stream to one side as it does in BASS.
		if (!initialized || freq <= 0 || chans <= 0 || proc != STREAMPROC_PUSH) {
			errorCode = initialized ? BASS_ERROR_ILLPARAM : BASS_ERROR_INIT;
			return 0;
		}
		int handle = nextHandle++;
		streams.put(handle, new Stream(freq, chans, handle));
		errorCode = BASS_OK;
		return handle;
	}

	public static synchronized boolean BASS_StreamFree(int handle)
	{
		Stream s = get(handle);
		if (s == null)
			return false;
		s.close();
		streams.remove(handle);
		return true;
	}

	public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value)
	{
		// Only the handle is checked; the attribute and value are dropped, where BASS would set
		// them on the channel.
		return get(handle) != null;
	}

	public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart)
	{
		Stream s = get(handle);
		if (s == null)
			return false;
		if (!started)
			return ok(false, BASS_ERROR_START);
		if (restart)
			s.queue.reset();
		s.lastDrain = System.nanoTime();
		s.state = s.queue.size() > 0 ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_STALLED;
		return true;
	}

	// stopping a push stream also drops what it had queued
	public static synchronized boolean BASS_ChannelStop(int handle)
	{
		Stream s = get(handle);
		if (s == null)
			return false;
		s.state = BASS_ACTIVE_STOPPED;
		s.queue.reset();
		s.owed = 0;
		return true;
	}

	public static synchronized int BASS_ChannelIsActive(int handle)
	{
		Stream s = get(handle);
		return s == null ? BASS_ACTIVE_STOPPED : s.state;
	}

	// adds length bytes from the start of buffer; returns the bytes now queued, -1 on error
	public static synchronized int BASS_StreamPutData(int handle, ByteBuffer buffer, int length)
	{
		Stream s = get(handle);
		if (s == null)
			return -1;
		if (length < 0 || length > buffer.capacity()) {
			errorCode = BASS_ERROR_ILLPARAM;
			return -1;
		}
		for (int i = 0; i < length; i++)
			s.queue.write(buffer.get(i));
		if (length > 0 && s.state == BASS_ACTIVE_STALLED)
			s.state = BASS_ACTIVE_PLAYING;
		return s.queue.size();
	}

	// with no buffer and length 0 (BASS_DATA_AVAILABLE): the data in the playback buffer, which
	// this stand-in does not have beside the push queue
	public static synchronized int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length)
	{
		Stream s = get(handle);
		if (s == null)
			return -1;
		if (buffer != null || length != 0) {
			errorCode = BASS_ERROR_ILLPARAM;
			return -1;
		}
		return 0;
	}

	public static synchronized double BASS_ChannelBytes2Seconds(int handle, long bytes)
	{
		Stream s = get(handle);
		if (s == null)
			return -1;
		// Always assumes 16-bit samples, whereas BASS converts by the channel's own sample format.
		return (double) bytes / (s.freq * s.chans * 2);
	}
}
