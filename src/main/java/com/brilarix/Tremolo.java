/*
 * Tremolo: scales each 16-bit sample by offset + depth * sin(phase), so the gain swings between 1
 * and 1 - 2 * depth.
 */
package com.brilarix;

public class Tremolo {
	/**
	 * These fields are static, so every instance shares one oscillator phase and the most recently
	 * set parameters.
	 */
	private static float phase, depth;
	private static float offset, phaseIncrement;
	
	public Tremolo(int depth, int rate) {
		phase = 0.0f;
		setParameters(depth, rate);
	}
	
	private void setParameters(int depth, int rate) {
		this.depth = (depth*0.5f/100.0f);
		this.offset = 1.0f-this.depth;

		// Phase step per sample for a frequency of rate/10 Hz, e.g. rate 50 gives 5 Hz.
		phaseIncrement = (float) (rate/10.0f*2*Math.PI/(float)BrilarixActivity.sampleRate);
	}
	
	public int processWithParams(short[] input, int length, short[] output, int depth, int rate) {
		setParameters(depth, rate);
		return processBlock(input, length, output);
	}

	public int processBlock(short[] input, int length, short[] output) {
		for(int i=0; i<length; i++) {
			double scalar = offset+depth*Math.sin(phase);
			output[i] = (short) (scalar*(float)input[i]);
			phase += phaseIncrement;
			// Kept within one turn, so the float keeps the precision to advance.
			if (phase >= 2 * Math.PI)
				phase -= 2 * Math.PI;
		}
		return length;
	}
}
