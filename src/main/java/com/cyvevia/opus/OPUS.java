/*
 * Java bindings to a native Opus library loaded from cyvevia_opus when the class is first
 * initialized, so the native methods resolve once the class loads. Decoders are referred to by int
 * handles that are passed to the decode, control and destroy calls.
 */
package com.cyvevia.opus;

import android.util.Log;

public class OPUS
{
	public static final int OPUS_RESET_STATE = 4028;
	
	// OPUSLIB
    static 
    {
        // Load OPUS Lib
        System.loadLibrary("cyvevia_opus");
        Log.i("OpusLib", "Loaded");
    }
    
    public static native int OpusDecoderCreate(int sampleRate, int channels);
    public static native void OpusDecoderDestroy(int decoder);
    public static native int OpusDecode(int decoder,
    		byte [] opusIn,
    		int inLen,
    		int outLen,
    		byte [] pcmOut,
    		int offset,
    		int decode_fec);
    public static native int OpusDecoderCtl(int decoder, int request);
	public static native int AdjustSkew(byte [] pcmIn, int wroteLast, byte [] pcmOut,
												int nFrames, int skip);
}
