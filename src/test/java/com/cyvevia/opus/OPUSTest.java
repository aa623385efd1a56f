/*
 * Checks the Opus decoder and the skew adjuster in OPUS against a known tone. encodeTone runs
 * Python with ctypes against the system libopus before any test, encoding 25 frames of 960 samples
 * of a 440 Hz sine at 48 kHz. It stores each packet behind a 2-byte little-endian length. The
 * tests decode those packets or resample a generated frame, then check sample counts, error
 * returns, and that the output is still a 440 Hz sine.
 */
package com.cyvevia.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OPUSTest
{
	/**
	 * Filled once by encodeTone and shared by all tests; index k holds frame k in playback order.
	 */
	static List<byte[]> packets = new ArrayList<byte[]>();

	/** 20 ms Opus packets of a 440 Hz tone at 48 kHz, made with libopus by opus_demo-like Python. */
	@BeforeClass
	public static void encodeTone() throws Exception
	{
		File out = File.createTempFile("tone", ".opus");
		Process p = new ProcessBuilder("python3", "-c",
				"import ctypes,ctypes.util,math,struct,sys\n"
				+ "o=ctypes.CDLL(ctypes.util.find_library('opus'));o.opus_encoder_create.restype=ctypes.c_void_p\n"
				+ "e=ctypes.c_void_p(o.opus_encoder_create(48000,1,2049,ctypes.byref(ctypes.c_int())))\n"
				+ "o.opus_encoder_ctl(e,4012,1);o.opus_encoder_ctl(e,4014,20)\n"
				+ "f=open(sys.argv[1],'wb')\n"
				+ "for k in range(25):\n"
				+ " pcm=(ctypes.c_int16*960)(*[int(8000*math.sin(2*math.pi*440*(k*960+i)/48000)) for i in range(960)])\n"
				+ " b=ctypes.create_string_buffer(1500);n=o.opus_encode(e,pcm,960,b,1500);f.write(struct.pack('<H',n)+b.raw[:n])\n",
				out.getPath()).inheritIO().start();
		// The tone file exists only if python3 and libopus both ran; a nonzero exit fails the
		// class here.
		assertEquals(0, p.waitFor());
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		while (data.hasRemaining()) {
			// Each length prefix is read as a signed short; encoder output is capped at 1500
			// bytes, so it stays positive.
			byte[] packet = new byte[data.getShort()];
			data.get(packet);
			packets.add(packet);
		}
	}

	static short sample(byte[] pcm, int i)
	{
		// Rebuilds a little-endian 16-bit sample: masking the low byte stops sign extension, while
		// the shifted high byte keeps the sign, so bytes 0x40, 0x1F give 8000.
		return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
	}

	static double pitch(byte[] pcm, int samples)
	{
		// Counts negative-to-nonnegative crossings, one per cycle of a sine: 24000 samples holding
		// about 220 cycles give 220 * 48000 / 24000 = 440 Hz.
		int rising = 0;
		for (int i = 1; i < samples; i++)
			if (sample(pcm, i - 1) < 0 && sample(pcm, i) >= 0)
				rising++;
		return rising * 48000.0 / samples;
	}

	@Test
	public void decodesPacketsFromAnOffsetIntoTheTone()
	{
		int decoder = OPUS.OpusDecoderCreate(48000, 1);
		assertTrue(decoder != 0);
		byte[] in = new byte[2000];
		byte[] all = new byte[25 * 960 * 2];
		for (int k = 0; k < 25; k++) {
			byte[] packet = packets.get(k);
			// Placing each packet at offset 17 of a larger buffer checks that the decoder reads
			// from the offset given, not from index 0.
			System.arraycopy(packet, 0, in, 17, packet.length);
			byte[] out = new byte[8000];
			assertEquals(960, OPUS.OpusDecode(decoder, in, 17, packet.length, out, 8000, 0));
			// Each frame is 960 samples, so 1920 bytes, and lands at k * 1920 in the joined
			// output.
			System.arraycopy(out, 0, all, k * 1920, 1920);
		}
		// The joined 25 frames must still measure 440 Hz within 5 Hz.
		assertEquals(440, pitch(all, 25 * 960), 5);
		OPUS.OpusDecoderDestroy(decoder);
	}

	@Test
	public void frameSizeNeverPassesTheOutputAndFecRebuildsTheLostFrame()
	{
		int decoder = OPUS.OpusDecoderCreate(48000, 1);
		byte[] out = new byte[8000];
		// Decodes one good packet first, so the decoder has a state before the lost-packet call.
		assertEquals(960, OPUS.OpusDecode(decoder, packets.get(0), 0, packets.get(0).length, out, 8000, 0));
		// packet 2 is lost: packet 3's in-band FEC rebuilds it, 960 samples long
		assertEquals(960, OPUS.OpusDecode(decoder, packets.get(2), 0, packets.get(2).length, out, 960, 1));
		// an output of 100 samples refuses a 960-sample frame instead of writing past it
		assertTrue(OPUS.OpusDecode(decoder, packets.get(2), 0, packets.get(2).length, new byte[200], 8000, 0) < 0);
		// Resetting the decoder state must report success as 0.
		assertEquals(0, OPUS.OpusDecoderCtl(decoder, OPUS.OPUS_RESET_STATE));
		// A decoder handle of 0 must give a negative error, not a decode.
		assertTrue(OPUS.OpusDecode(0, packets.get(0), 0, packets.get(0).length, out, 960, 0) < 0);
		OPUS.OpusDecoderDestroy(decoder);
	}

	@Test
	public void adjustSkewSqueezesAndStretchesKeepingTheWaveform()
	{
		// One 960-sample frame of the same 440 Hz tone is built directly as little-endian bytes.
		byte[] in = new byte[1920];
		for (int i = 0; i < 960; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000.0));
			in[2 * i] = (byte) s;
			in[2 * i + 1] = (byte) (s >> 8);
		}
		byte[] out = new byte[8000];
		// The two directions give 12 samples fewer or more than the 960 input samples: 948 and
		// 972.
		assertEquals(948, OPUS.AdjustSkew(in, 960, out, 80, 0));
		assertSameSound(out, 948);
		assertEquals(972, OPUS.AdjustSkew(in, 960, out, 80, 1));
		assertSameSound(out, 972);
	}

	/** Each output sample is the tone read at the matching point of the 960 input samples. */
	static void assertSameSound(byte[] out, int count)
	{
		for (int j = 0; j < count; j++) {
			// Maps output index j onto the input span 0 to 959, so the first and last output
			// samples match input samples 0 and 959; with count 948, j = 947 gives 959.
			double position = j * 959.0 / (count - 1);
			// Allows 60 on an amplitude of 8000 for rounding and interpolation between input
			// samples.
			assertEquals(8000 * Math.sin(2 * Math.PI * 440 * position / 48000.0), sample(out, j), 60);
		}
	}
}
