/*
 * Converts arrays of 16-bit samples between rates. resample upsamples by linear interpolation,
 * downsamples by picking the nearest input sample, and returns the input array itself when the
 * rates match. The output length is the input length times outputRate/inputRate, rounded.
 */
package com.elrorex.uniplugin_audioplayer;

public abstract class AudioResampler {

    /**
     * Output i takes input round(i*ratio). From 48000 to 16000 the ratio is 3, so 1920 samples
     * become 640, taken from indices 0, 3, 6 and so on. An index past the end, which rounding can
     * produce, becomes silence.
     */
    private static short[] resampleNearest(short[] input, int inputSampleRate, int outputSampleRate) {
        if (inputSampleRate == outputSampleRate) {
            return input;
        }

        int outputLength = Math.round((float) input.length * outputSampleRate / inputSampleRate);
        short[] output = new short[outputLength];

        double ratio = (double) inputSampleRate / outputSampleRate;
        for (int outputIndex = 0; outputIndex < output.length; outputIndex++) {
            int inputIndex = (int) Math.round(outputIndex * ratio);

            if (inputIndex < input.length) {
                output[outputIndex] = input[inputIndex];
            } else {
                output[outputIndex] = 0;
            }
        }

        return output;
    }

    public static short[] resample(short[] input, int inputSampleRate, int outputSampleRate) {
        if (inputSampleRate == outputSampleRate) {
            return input;
        }
        if (inputSampleRate < outputSampleRate) {
            return resampleLinear(input, inputSampleRate, outputSampleRate);
        } else {
            return resampleNearest(input, inputSampleRate, outputSampleRate);
        }
    }

    /**
     * Output i sits at i*ratio in the input and blends the two input samples around it. From 8000
     * to 16000 the ratio is 0.5, so output 3 lies halfway between inputs 1 and 2. At the last
     * input sample, the next index is clamped to that same sample.
     */
    public static short[] resampleLinear(short[] input, int inputSampleRate, int outputSampleRate) {
        if (inputSampleRate == outputSampleRate) {
            return input;
        }

        int outputLength = Math.round((float) input.length * outputSampleRate / inputSampleRate);
        short[] output = new short[outputLength];

        double ratio = (double) inputSampleRate / outputSampleRate;
        for (int outputIndex = 0; outputIndex < output.length; outputIndex++) {
            double inputIndexFloat = outputIndex * ratio;
            int inputIndex = (int) Math.floor(inputIndexFloat);

            int nextInputIndex = Math.min(inputIndex + 1, input.length - 1);
            short sample1 = input[inputIndex];
            short sample2 = input[nextInputIndex];

            double fraction = inputIndexFloat - inputIndex;
            short interpolatedSample = (short) (sample1 + fraction * (sample2 - sample1));
            output[outputIndex] = interpolatedSample;
        }

        return output;
    }
}
