/*
 * Converts 16-bit audio between sample rates by windowed-sinc interpolation from a precomputed
 * kernel table. process appends a block to the internal buffer, emits every output sample whose
 * whole window is buffered, and keeps the unused tail for the next call. drain emits the samples
 * still left after the last input. The fractional read position advances by sourceRate/targetRate
 * input samples per output sample.
 */
package com.brilarix;

import java.util.Arrays;

public class SincResampler {
	private double sourceRate, targetRate, halfWidth, step, position, tableScale;
	/**
	 * The table holds 256 entries per input-sample distance, so 3840 entries cover 15 samples on
	 * each side at full rate. The 16 zero entries absorb rounded indices just past the end.
	 */
	private final int tableLength = 3840, windowSize = 3840, padding = 16;
	private float[] coefficients = new float[tableLength+padding];
	private short[] buffer = new short[2304];
	private int bufferFill;
	private int windowStart, windowEnd;
	
	public SincResampler(double sourceRate, double targetRate) {
		this.sourceRate = sourceRate;
		this.targetRate = targetRate;
		float ds = 1.0f;
		if (this.targetRate < this.sourceRate) {
			// lower the cutoff and scale the kernel when downsampling
			this.tableScale = this.targetRate*256/this.sourceRate*0.95f;
			ds = (float) (this.targetRate/this.sourceRate*0.95f);
		} else {
			this.tableScale = 256.0;
		}
		this.halfWidth = windowSize/this.tableScale;
		this.step = this.sourceRate/this.targetRate;
		// windowed sinc table (Blackman window)
		coefficients[0] = ds;
		for (int i=1; i < tableLength; i++) {
			double x = i*Math.PI/256.0;
			float d0 = (float) (Math.sin(x)/x);
			x = 2*Math.PI*(i+windowSize)/(2*windowSize);
			float d1 = 0.42f-(float) Math.cos(x)*0.5f+(float) Math.cos(2*x)*0.08f;
			coefficients[i] = d0*d1*ds;
		}
		for(int i=tableLength; i<tableLength+padding; i++) {
			coefficients[i] = 0.0f;
		}
		Arrays.fill(buffer, (short) 0);
		// The first input lands after 128 zero samples, so the earliest windows read silence
		// before the signal.
		bufferFill = 128;
		position = 128;
	}
	
	public int getOutputCount(int inputCount) {
		// Rounds up, e.g. 1000 inputs from 44,100 to 48,000 Hz give ceil(1088.4) = 1089.
		return (int) Math.ceil((double) inputCount * this.targetRate / this.sourceRate);
	}
	
	public int process(short[] input, int offset, int length, short[] output, int processPosition) {
		for(int i=offset; i<offset+length; i++) {
			buffer[bufferFill++] = input[i];
		}
		int sampleCount = 0;
		for(;;) {
			windowEnd = (int) Math.floor(position+halfWidth);
			windowStart = (int) Math.ceil(position-halfWidth);
			// Stops once the window's right edge reaches the unfilled part of the buffer.
			if(windowEnd >= bufferFill) {
				break;
			} else {
				output[processPosition+sampleCount++] = computeSample();
				position += step;
			}
		}
		// keep the samples still needed by the next window
		int j=0;
		// Samples are shifted down to the start of the next window, and position is rebased by the
		// same amount so it still points at the same sample.
		for(int i=windowStart; i<bufferFill; i++) {
			buffer[j++] = buffer[i];
		}
		position -= windowStart;
		bufferFill = j;
		return sampleCount;
	}
	
	public int drain(short[] output, int processPosition) {
		// reads out the last few samples contained in the buffer
		Arrays.fill(buffer, bufferFill, buffer.length, (short) 0);
		int sampleCount = 0;
		// The buffer tail was zero-filled above, so windows running past the data read silence;
		// emission ends once position passes the last filled sample.
		while ((int) Math.ceil(position) < bufferFill) {
			windowEnd = (int) Math.floor(position+halfWidth);
			windowStart = (int) Math.ceil(position-halfWidth);
			output[processPosition+sampleCount++] = computeSample();
			position += step;
		}
		return sampleCount;
	}
	
	/**
	 * Sums taps on both sides of the fractional position. Each coefficient is looked up at
	 * distance * tableScale rounded to nearest. The right side starts at floor(position + 1) -
	 * position, and the left side starts at the fractional part of position.
	 */
	private short computeSample() {
		// samples after the current position
		int i = (int) Math.floor(position+1);
		double distance = i-position;
		int tableIndex = (int) ((tableScale*distance)+0.5);
		float sum = 0.0f;
		while(i<=windowEnd) {
			sum += buffer[i]*coefficients[tableIndex];
			i += 1;
			distance += 1.0f;
			tableIndex = (int) ((tableScale*distance)+0.5);
		}
		// samples up to the current position
		i = (int) Math.floor(position);
		distance = 1.0f-(Math.floor(position+1)-position);
		tableIndex = (int) ((tableScale*distance)+0.5);
		while(i>=windowStart) {
			sum += buffer[i]*coefficients[tableIndex];
			i -= 1;
			distance += 1.0f;
			tableIndex = (int) ((tableScale*distance)+0.5);
		}
	    // Clamped to the 16-bit range before the cast.
	    return (short) Math.max(Math.min(sum, 32767), -32768);
	}
}
