/*
 * cyvevia_opus: the JNI side of com.cyvevia.opus.OPUS, over libopus.
 * Decoders live in a table and Java holds their index + 1, since a pointer does not fit in a jint.
 */
#include <jni.h>
#include <stdlib.h>
#include <opus/opus.h>

#define MAX_DECODERS 64

static OpusDecoder *decoders[MAX_DECODERS];
static int decoderChannels[MAX_DECODERS];

static OpusDecoder *lookup(jint handle)
{
	if (handle < 1 || handle > MAX_DECODERS)
		return NULL;
	return decoders[handle - 1];
}

JNIEXPORT jint JNICALL Java_com_cyvevia_opus_OPUS_OpusDecoderCreate(JNIEnv *env, jclass cls, jint sampleRate, jint channels)
{
	int i, error;

	for (i = 0; i < MAX_DECODERS; i++) {
		if (decoders[i] == NULL) {
			decoders[i] = opus_decoder_create(sampleRate, channels, &error);
			if (error != OPUS_OK || decoders[i] == NULL) {
				decoders[i] = NULL;
				return 0;
			}
			decoderChannels[i] = channels;
			return i + 1;
		}
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_cyvevia_opus_OPUS_OpusDecoderDestroy(JNIEnv *env, jclass cls, jint handle)
{
	OpusDecoder *decoder = lookup(handle);

	if (decoder != NULL) {
		opus_decoder_destroy(decoder);
		decoders[handle - 1] = NULL;
	}
}

/*
 * Decodes inLength bytes of in from inOffset into out as 16-bit little-endian PCM. frameSize is the
 * most samples per channel to produce (never more than out holds); with decodeFec 1 it is the
 * length of the lost audio to rebuild from the packet's in-band FEC. Returns the samples per
 * channel produced, or libopus's negative error.
 */
JNIEXPORT jint JNICALL Java_com_cyvevia_opus_OPUS_OpusDecode(JNIEnv *env, jclass cls, jint handle, jbyteArray in,
	jint inOffset, jint inLength, jbyteArray out, jint frameSize, jint decodeFec)
{
	OpusDecoder *decoder = lookup(handle);
	jint inSize, outSamples, result;
	jbyte *inBytes;
	opus_int16 *pcm;

	if (decoder == NULL || in == NULL || out == NULL)
		return OPUS_BAD_ARG;
	inSize = (*env)->GetArrayLength(env, in);
	if (inOffset < 0 || inLength < 0 || inOffset > inSize - inLength)
		return OPUS_BAD_ARG;
	outSamples = (*env)->GetArrayLength(env, out) / (2 * decoderChannels[handle - 1]);
	if (frameSize > outSamples)
		frameSize = outSamples;
	if (frameSize <= 0)
		return OPUS_BUFFER_TOO_SMALL;

	pcm = malloc((size_t) frameSize * decoderChannels[handle - 1] * sizeof(opus_int16));
	if (pcm == NULL)
		return OPUS_ALLOC_FAIL;
	inBytes = (*env)->GetByteArrayElements(env, in, NULL);
	result = opus_decode(decoder, (const unsigned char *) inBytes + inOffset, inLength, pcm, frameSize, decodeFec);
	(*env)->ReleaseByteArrayElements(env, in, inBytes, JNI_ABORT);

	if (result > 0) {
		jint i, count = result * decoderChannels[handle - 1];
		jbyte *outBytes = (*env)->GetByteArrayElements(env, out, NULL);
		for (i = 0; i < count; i++) {
			outBytes[2 * i] = (jbyte) (pcm[i] & 0xff);
			outBytes[2 * i + 1] = (jbyte) ((pcm[i] >> 8) & 0xff);
		}
		(*env)->ReleaseByteArrayElements(env, out, outBytes, 0);
	}
	free(pcm);
	return result;
}

JNIEXPORT jint JNICALL Java_com_cyvevia_opus_OPUS_OpusDecoderCtl(JNIEnv *env, jclass cls, jint handle, jint request)
{
	OpusDecoder *decoder = lookup(handle);

	if (decoder == NULL)
		return OPUS_BAD_ARG;
	if (request != OPUS_RESET_STATE)
		return OPUS_UNIMPLEMENTED;
	return opus_decoder_ctl(decoder, OPUS_RESET_STATE);
}

/*
 * Squeezes (direction 0) or stretches (direction 1) samples 16-bit samples of in by samples/divisor
 * into out, keeping the waveform by linear interpolation. Returns the count written.
 */
JNIEXPORT jint JNICALL Java_com_cyvevia_opus_OPUS_AdjustSkew(JNIEnv *env, jclass cls, jbyteArray in, jint samples,
	jbyteArray out, jint divisor, jint direction)
{
	jint delta, outCount, i, inAvailable, outAvailable;
	jbyte *inBytes, *outBytes;

	if (in == NULL || out == NULL || divisor <= 0 || samples <= 1)
		return 0;
	inAvailable = (*env)->GetArrayLength(env, in) / 2;
	outAvailable = (*env)->GetArrayLength(env, out) / 2;
	if (samples > inAvailable)
		samples = inAvailable;
	delta = samples / divisor;
	outCount = direction == 0 ? samples - delta : samples + delta;
	if (outCount > outAvailable)
		outCount = outAvailable;
	if (outCount <= 1)
		return 0;

	inBytes = (*env)->GetByteArrayElements(env, in, NULL);
	outBytes = (*env)->GetByteArrayElements(env, out, NULL);
	for (i = 0; i < outCount; i++) {
		/* the first and last samples stay in place; those between are read at an even step */
		double position = (double) i * (samples - 1) / (outCount - 1);
		jint index = (jint) position;
		double fraction = position - index;
		jint a = (jint) (opus_int16) ((inBytes[2 * index] & 0xff) | (inBytes[2 * index + 1] << 8));
		jint b = a;
		double interpolated;
		jint value;
		if (index + 1 < samples)
			b = (jint) (opus_int16) ((inBytes[2 * index + 2] & 0xff) | (inBytes[2 * index + 3] << 8));
		interpolated = a + (b - a) * fraction;
		value = (jint) (interpolated >= 0 ? interpolated + 0.5 : interpolated - 0.5);
		outBytes[2 * i] = (jbyte) (value & 0xff);
		outBytes[2 * i + 1] = (jbyte) ((value >> 8) & 0xff);
	}
	(*env)->ReleaseByteArrayElements(env, in, inBytes, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, outBytes, 0);
	return outCount;
}
