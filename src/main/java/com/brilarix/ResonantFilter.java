package com.brilarix;

public class ResonantFilter {
	private float damping, state1, state2, state3, state4;
	private float feedback, state5, state6, state7, state8;
	private float sinStart, sinEnd, outputGain;
	private double sampleRate;
	
	/**
	 * sampleRate is the sample rate used to turn cutoff frequencies into coefficients.
	 */
	public ResonantFilter(int sampleRate) {
		this.sampleRate = sampleRate;
		damping = 2.0f;
		state1 = state2 = state3 = state4 = 0f;
		feedback = 2.0f;
		state5 = state6 = state7 = state8 = 0f;
	}
	
	public void filter(short[] signal, int length, short[] out, int lower, int upper, int res) {
		// cascade of four state-variable filter stages: two high-pass stages at the
		// lower frequency followed by two low-pass stages at the upper frequency
		sinStart =  (float) (Math.sin(lower*Math.PI/sampleRate)*2);
		sinEnd =  (float) (Math.sin(upper*Math.PI/sampleRate)*2);
		outputGain =  (float) (Math.pow(10,(double)res/20));
		// Gain rises as the band narrows. Example: a 1000 Hz band multiplies the gain by 5. When
		// upper equals lower, the division by zero gives infinity.
		outputGain *= (5000.0f/(upper-lower));
		
		for(int sample = 0; sample < length; sample++) {
			// first stage
			float low1 = state1*sinStart+state2;
			float high1 = signal[sample]-low1-state1*damping;
			state1 = high1*sinStart+state1;
			state2 = low1;

			// second stage
			float low2 = state3*sinStart+state4;
			float high2 = high1-low2-damping*state3;
			state3 = sinStart*high2+state3;
			state4 = low2;

			// third stage
			float low3 = state5*sinEnd+state6;
			state5 = (high2-low3-state5*feedback)*sinEnd+state5;
			state6 = low3;

			// fourth stage + output
			float low4 = state7*sinEnd+state8;
			// The output is taken before state7 is updated, so it lags one sample within this
			// stage. The output is clipped to the 16-bit range.
			out[sample] = (short) Math.max(-32768, Math.min(32767, outputGain*low4));
			state7 = (low3-low4-feedback*state7)*sinEnd+state7;
			state8 = low4;
		}
	}
}
