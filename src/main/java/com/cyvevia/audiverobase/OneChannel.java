/*
 * Feeds decoded PCM frames into a BASS push stream while keeping the queued audio near the
 * lowerLatency delay. The first frames, and the frames after the queue runs dry, are gathered in a
 * pre-buffer. That pre-buffer is written in one call once it covers lowerLatency seconds. After
 * that each frame is written directly, and a running average of the expected queue time over 250
 * frames decides whether OPUS.AdjustSkew rewrites the frame with a changed length. A queue time at
 * or above upperLatency makes later frames go unwritten until the queue falls below lowerLatency.
 */
package com.cyvevia.audiverobase;

import android.os.SystemClock;
import android.util.Log;

import com.cyvevia.opus.OPUS;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;

public class OneChannel {

    private static final String TAG = "Cyvevia Channel";
    long lastPacketTime = 0;
    long packetCount = 0;
    boolean adjustLatency = false;
    boolean demoMode = false;
    boolean preBufferActive = true;
    int preBufferLength = 0;
    /**
     * Holds gathered bytes until they cover lowerLatency seconds; the total must fit in its 262144
     * bytes or arraycopy throws.
     */
    byte[] preBuffer = new byte[262144];
    byte[] adjustedOutput = new byte[OUTPUT_SIZE];
    int sampleRate;
    /**
     * These wrap the arrays, so BASS reads whatever the arrays hold at the time of each write.
     */
    ByteBuffer bufferPreBuffer;
    ByteBuffer bufferAdjustedOutput;
    double lowerLatency;
    double upperLatency;
    int whichSide;

    // Increase/decrease latency variables
    private static final int MAX_RUNNING_INDEX = 250;
    private static final double ADJUSTMENT_AMOUNT = 0.00025;
    /**
     * Half-width of the dead band around lowerLatency: adjusting starts only when the average is
     * at least 0.004 s away from it.
     */
    private static final double MAX_SKEW_WINDOW = 0.004;
    private static final int ADJUSTMENT_DIVISOR = 80;
    private static final int OUTPUT_SIZE = 8000;

    /**
     * Ring of the last 250 expected queue times; runningTotal is kept as their sum, so the average
     * needs no rescan.
     */
    double[] bufferTimeArray = new double[MAX_RUNNING_INDEX];
    boolean countWrapped;
    double runningTotal;
    double runningAverage;
    int runningIndex;
    int adjustmentSamples;

    adjustDirections adjustingFlag = adjustDirections.adjustNone;

    public OneChannel(int systemSampleRate, double systemLowerLatency, double systemUpperLatency,
                      boolean systemDemoMode, int systemWhichSide)
    {
        sampleRate = systemSampleRate;
        lowerLatency = systemLowerLatency;
        upperLatency = systemUpperLatency;
        demoMode = systemDemoMode;
        whichSide = systemWhichSide;
        bufferPreBuffer = ByteBuffer.wrap(preBuffer);
        bufferAdjustedOutput = ByteBuffer.wrap(adjustedOutput);
        resetValues();
    }

    /**
     * Unlike the constructor, this does not call resetValues, so the pre-buffer and the averaging
     * history carry over the change.
     */
    public void newSampleRate(int systemSampleRate, double systemLowerLatency, double systemUpperLatency,
                      boolean systemDemoMode)
    {
        sampleRate = systemSampleRate;
        lowerLatency = systemLowerLatency;
        upperLatency = systemUpperLatency;
        demoMode = systemDemoMode;
    }

    /**
     * Returns to pre-buffer mode with an empty history. Stale values left in bufferTimeArray are
     * never read, because with countWrapped false each slot is overwritten before the window
     * wraps.
     */
    public void resetValues() {
        adjustLatency = false;
        preBufferLength = 0;
        preBufferActive = true;

        // Increase/decrease latency variables
        runningTotal = 0;
        runningIndex = 0;
        countWrapped = false;
        adjustingFlag = adjustDirections.adjustNone;
    }

    /**
     * frameSize and lostFrameSize are written as twice as many bytes, and bufferLength is the
     * number of bytes already queued in the stream.
     */
    public void processAudioBuffer(int hAudioStream, byte[] output, ByteBuffer bufferOutput, int frameSize,
                          byte[] lostOutput, ByteBuffer bufferLostOutput, int lostFrameSize, int bufferLength)
    {
        int okay;
        String errMsg;
        double adjustSamplesInSeconds;

        long thisPacketTime = SystemClock.elapsedRealtime();
        double bufferTime = BASS.BASS_ChannelBytes2Seconds(hAudioStream, bufferLength);
        // A zero queue time means the stream ran dry, which sends control to the pre-buffer branch
        // even after pre-buffering has finished.
        if (!preBufferActive && bufferTime != 0) {
            // In recovery mode, frames are not written while the queue is at or above
            // lowerLatency, letting playback drain it.
            if(adjustLatency) {
                // Once the queue is below lowerLatency, one frame is written and the history
                // restarts, since the jump in queue level would distort the average.
                if (bufferTime < lowerLatency) {
                    okay = BASS.BASS_StreamPutData(hAudioStream, bufferOutput, frameSize * 2);
                    if (okay == -1) {
                        errMsg = String.format("Error writing audio data, code %d",
                                BASS.BASS_ErrorGetCode());
                        Log.i(TAG, errMsg);
                    } else {
                        adjustSamplesInSeconds = BASS.BASS_ChannelBytes2Seconds(hAudioStream, frameSize * 2);
                        bufferTime += adjustSamplesInSeconds;
                    }
                    adjustLatency = false;

                    // Increase/decrease latency variables
                    runningTotal = 0;
                    runningIndex = 0;
                    countWrapped = false;
                    adjustingFlag = adjustDirections.adjustNone;
                }
            }
            else if(bufferTime < upperLatency) {
                // If there was a lost packet, send some reconstructed samples
                if(lostFrameSize > 0) {
                    okay = BASS.BASS_StreamPutData(hAudioStream, bufferLostOutput, lostFrameSize * 2);
                    if (okay == -1) {
                        errMsg = String.format("Error writing audio data, code %d",
                                BASS.BASS_ErrorGetCode());
                        Log.i(TAG, errMsg);
                    } else {
                        bufferLength += lostFrameSize * 2;
                    }
                    bufferTime = BASS.BASS_ChannelBytes2Seconds(hAudioStream, bufferLength);
                }

                // Get the buffer time that will be when this packet gets queued.
                // This value will be used for increasing or decreasing latency.
                double bufferTimeWillBe = BASS.BASS_ChannelBytes2Seconds(hAudioStream, (long) bufferLength + frameSize * 2);

                // Increase/decrease latency
                if(countWrapped) {
                    runningTotal -= bufferTimeArray[runningIndex];
                }
                bufferTimeArray[runningIndex] = bufferTimeWillBe;
                runningTotal += bufferTimeWillBe;
                runningIndex++;
                if(runningIndex >= MAX_RUNNING_INDEX) {
                    countWrapped = true;
                    runningIndex = 0;
                }
                if(countWrapped) {
                    runningAverage = runningTotal / MAX_RUNNING_INDEX;
                }
                else {
                    // runningIndex was just incremented and is at least 1 here, so this never
                    // divides by zero.
                    runningAverage = runningTotal / runningIndex;
                }
                // Hysteresis, with lowerLatency 0.1 as an example: adjusting down starts at an
                // average of 0.104 and continues until the average drops below 0.1. Adjusting up
                // starts at 0.096 and continues until it rises above 0.1. Nothing is adjusted
                // before the first 250 frames fill the window.
                if(countWrapped && ((runningAverage >= lowerLatency + MAX_SKEW_WINDOW) || (adjustingFlag == adjustDirections.adjustDown)))
                {
                    if(runningAverage < lowerLatency) {
                        adjustingFlag = adjustDirections.adjustNone;
                    }
                    else {
                        adjustingFlag = adjustDirections.adjustDown;
                    }
                }
                else if(countWrapped && ((runningAverage <= lowerLatency - MAX_SKEW_WINDOW) || (adjustingFlag == adjustDirections.adjustUp)))
                {
                    if(runningAverage > lowerLatency) {
                        adjustingFlag = adjustDirections.adjustNone;
                    }
                    else {
                        adjustingFlag = adjustDirections.adjustUp;
                    }
                }

                adjustSamplesInSeconds = adjustAndSendAudioStream(hAudioStream, output, bufferOutput, frameSize);
                // Shifting every stored value by the adjusted amount makes the average show the
                // new queue level at once, instead of lagging it by up to 250 frames.
                if(countWrapped && (adjustSamplesInSeconds != 0)) {
                    if(adjustingFlag == adjustDirections.adjustUp) {
                        for(int j=0; j<MAX_RUNNING_INDEX; j++) {
                            bufferTimeArray[j] += adjustSamplesInSeconds;
                        }
                        runningTotal += MAX_RUNNING_INDEX * adjustSamplesInSeconds;
                        bufferTime = bufferTimeWillBe + adjustSamplesInSeconds;
                    }
                    else if(adjustingFlag == adjustDirections.adjustDown) {
                        for(int j=0; j<MAX_RUNNING_INDEX; j++) {
                            // Only entries at least as large as the amount are lowered, with
                            // runningTotal reduced once per lowered entry, so no stored time goes
                            // negative.
                            if(bufferTimeArray[j] >= adjustSamplesInSeconds) {
                                bufferTimeArray[j] -= adjustSamplesInSeconds;
                                runningTotal -= adjustSamplesInSeconds;
                            }
                        }
                        bufferTime = bufferTimeWillBe - adjustSamplesInSeconds;
                    }
                }
                else {
                    bufferTime = bufferTimeWillBe;
                }
            }
            else {
                // At or above upperLatency this frame is not written, and the next calls run in
                // recovery mode.
                adjustLatency = true;
            }

            // Playback starts or resumes only once at least lowerLatency seconds are queued; false
            // continues from the current position instead of restarting.
            int channelIsActive = BASS.BASS_ChannelIsActive(hAudioStream);
            if (bufferTime >= lowerLatency && (channelIsActive == BASS.BASS_ACTIVE_STOPPED || channelIsActive == BASS.BASS_ACTIVE_PAUSED)) {
                if (!BASS.BASS_ChannelPlay(hAudioStream, false)) {
                    errMsg = String.format("Bass channel play error, code %d",
                            BASS.BASS_ErrorGetCode());
                    Log.i(TAG, errMsg);
                }
                Log.i(TAG, whichSide + "ChanPlay");
            }
            lastPacketTime = thisPacketTime;
        }
        else {
            // Pre-buffer the first buffer or after buffer depletion
            if(!preBufferActive) {
                preBufferLength = 0;
                preBufferActive = true;
            }
            if(lostFrameSize > 0) {
                System.arraycopy(lostOutput, 0, preBuffer, preBufferLength, lostFrameSize * 2);
                preBufferLength += lostFrameSize * 2;
            }
            System.arraycopy(output, 0, preBuffer, preBufferLength, frameSize * 2);
            preBufferLength += frameSize * 2;
            double preBufferTime = BASS.BASS_ChannelBytes2Seconds(hAudioStream, preBufferLength);
            // The whole pre-buffer goes out in one write, and the history restarts because earlier
            // queue times no longer describe the stream.
            if(preBufferTime >= lowerLatency) {
                preBufferActive = false;
                // Send the pre-buffer to the channel
                okay = BASS.BASS_StreamPutData(hAudioStream, bufferPreBuffer, preBufferLength);
                if (okay == -1) {
                    errMsg = String.format("Error writing audio data, code %d",
                            BASS.BASS_ErrorGetCode());
                    Log.i(TAG, errMsg);
                }
                preBufferLength = 0;

                // Increase/decrease latency variables
                runningTotal = 0;
                runningIndex = 0;
                countWrapped = false;
                adjustingFlag = adjustDirections.adjustNone;
            }
            lastPacketTime = thisPacketTime;
        }

    }


    // Increase/decrease latency functions
    private double adjustAndSendAudioStream(int hAudioStream, byte[] output, ByteBuffer bufferOutput, int packetLength) {
        // Writes one frame and returns how much its length changed, in seconds. The direction flag
        // passed to OPUS.AdjustSkew is 0 for adjustDown and 1 for adjustUp. For example, a
        // 12-sample difference at 48000 Hz returns 0.00025 s. With no adjustment the frame is
        // written unchanged and 0 is returned.
        int okay;
        String errMsg;
        int adjustSamples = 0;

        if(adjustingFlag != adjustDirections.adjustNone) {
            int adjustedPacketLength;
            if(adjustingFlag == adjustDirections.adjustDown)
                adjustedPacketLength = OPUS.AdjustSkew(output, packetLength, adjustedOutput, ADJUSTMENT_DIVISOR, 0);
            else
                adjustedPacketLength = OPUS.AdjustSkew(output, packetLength, adjustedOutput, ADJUSTMENT_DIVISOR, 1);

            okay = BASS.BASS_StreamPutData(hAudioStream, bufferAdjustedOutput, adjustedPacketLength * 2);
            if (okay == -1) {
                errMsg = String.format("Error writing audio data, code %d",
                        BASS.BASS_ErrorGetCode());
                Log.i(TAG, errMsg);
            }
            // Math.abs makes the result positive in both directions; the caller takes the sign
            // from adjustingFlag.
            adjustSamples = Math.abs(packetLength - adjustedPacketLength);
        }
        else {
            okay = BASS.BASS_StreamPutData(hAudioStream, bufferOutput, packetLength * 2);
            if (okay == -1) {
                errMsg = String.format("Error writing audio data, code %d",
                        BASS.BASS_ErrorGetCode());
                Log.i(TAG, errMsg);
            }

        }

        // Casting before dividing keeps the fractions of a second that integer division would
        // drop.
        return (double) adjustSamples / sampleRate;
    }


}
