/*
 * Adds reverb to 16-bit mono blocks. Eight parallel damped feedback comb filters are summed, the
 * sum passes through four all-pass filters in series, and the result is mixed with the dry input
 * and scaled by an output gain. Delay lengths are fixed tunings given in samples at 44,100 Hz,
 * rescaled to the app's sample rate. process updates the parameters before each block, and
 * processWithLatency feeds silence afterwards so the tail can be drained. The inner filters read
 * the enclosing instance's room size and damping fields directly.
 */
package com.brilarix;

public class Reverb {

	private CombFilter[] combs;
	private AllPassFilter[] allPasses;
	private static class FixedGains {
		public static final float scaleDamp = 0.0044444446f;
		public static final float scaleRoom = 0.0031111115f;

		public static final float offsetRoom = 0.7f;
		public static final float initialDamp = 0.0f;
	}
	private static class CombTunings {
		public static final int numCombs = 8;
		public static final int[] combTuningL = new int[] // Comb filter settings
			{1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617};
	}
	private static class AllpassTunings {
		public static final int numAllPasses = 4;
		public static final int[] allpassTuningL = new int[] // Allpass filter settings
			{	225, 556, 441, 341 }; 
	}
	private float roomSize, damping, inverseRoomSize, inverseDamping, outputGain;
	private float wetLevel, dryLevel;
	private int pendingLatency;

	public Reverb(int size, int damp, int out, int wet) {
		// setParameters only sets scalar fields, so it can run before any filter exists.
		setParameters(size, damp, out, wet);

		// Create the comb filters
		combs = new CombFilter[CombTunings.numCombs];

		// Fixed tunings for sample rate 44,100Hz
    	combs[0] = new CombFilter(BrilarixActivity.sampleRate, (float)CombTunings.combTuningL[0]/44100);
		// Like every comb and all-pass, the delay is tuning / 44,100 seconds times the app's
		// sample rate, truncated, e.g. 1188 at 48,000 Hz gives 1293 samples.
		combs[1] = new CombFilter(BrilarixActivity.sampleRate, (float)CombTunings.combTuningL[1]/44100);
		combs[2] = new CombFilter(BrilarixActivity.sampleRate, (float)CombTunings.combTuningL[2]/44100);
		combs[3] = new CombFilter(BrilarixActivity.sampleRate, (float)CombTunings.combTuningL[3]/44100);
		combs[4] = new CombFilter(BrilarixActivity.sampleRate, (float)CombTunings.combTuningL[4]/44100);
		combs[5] = new CombFilter(BrilarixActivity.sampleRate, (float)CombTunings.combTuningL[5]/44100);
		combs[6] = new CombFilter(BrilarixActivity.sampleRate, (float)CombTunings.combTuningL[6]/44100);
		combs[7] = new CombFilter(BrilarixActivity.sampleRate, (float)CombTunings.combTuningL[7]/44100);
		
		// Create the allpasses
		allPasses = new AllPassFilter[AllpassTunings.numAllPasses];

		allPasses[0] = new AllPassFilter(BrilarixActivity.sampleRate, (float)AllpassTunings.allpassTuningL[0]/44100);
		allPasses[1] = new AllPassFilter(BrilarixActivity.sampleRate, (float)AllpassTunings.allpassTuningL[1]/44100);
		allPasses[2] = new AllPassFilter(BrilarixActivity.sampleRate, (float)AllpassTunings.allpassTuningL[2]/44100);
		allPasses[3] = new AllPassFilter(BrilarixActivity.sampleRate, (float)AllpassTunings.allpassTuningL[3]/44100);
		
		// The tail budget is 100 ms of samples, e.g. 4800 at 48,000 Hz, and processWithLatency
		// counts it down.
		pendingLatency = msToSamples(100);
		
	}
	
	public int process(short[] input, int length, short[] output, int size, int damp, int out, int wet) {
		setParameters(size, damp, out, wet);
		return processBlock(input, length, output);
	}
	
	/**
	 * The first comb overwrites the accumulator and the rest add to it, so the order matters. The
	 * accumulator is allocated per call and is therefore zero-initialised. The output is clipped to
	 * the 16-bit range.
	 */
	public int processBlock(short[] input, int length, short[] output) {
	    float[] outAccumulator = new float[length];

	    combs[0].process(input, length, outAccumulator, false);

	    for (int comb = 1; comb < CombTunings.numCombs; comb++) {
	      combs[comb].process(input, length, outAccumulator, true);
	    }

	    for (int allpass = 0; allpass < AllpassTunings.numAllPasses; allpass++) {
	      allPasses[allpass].process(outAccumulator, length);
	    }
	    for (int sample = 0; sample < length; sample++)
	    {
	      // The wet share of the reverb and the dry share of the input are summed, then scaled by
	      // outputGain; e.g. wet 30 mixes 0.3 reverb with 0.7 input.
	      output[sample] = (short) Math.max(-32768, Math.min(32767, outputGain * (wetLevel * outAccumulator[sample] + dryLevel * (float)input[sample])));
	    }

	    // Always reports the whole block as produced.
	    return length;
	}
	
	// feeds silence through the filters to flush out the reverb tail
	public int processWithLatency(short[] output)
	{
	    // Each call emits at most output.length samples of the remaining budget. Once the budget
	    // is spent it returns 0, so a caller looping until 0 stops.
	    int count = Math.min(pendingLatency, output.length);
	    short[] input = new short[count];
	    processBlock(input, count, output);
	    pendingLatency -= count;
	    return count;
	}
	
	private void setParameters(int roomSize, int damping, int outputGain, int wetLevel)
	{
	    // Room size and damping are linear in their parameters around 10: a value of 10 gives room
	    // 0.7 and damping 0. The inverse fields hold the complementary weights the comb filters
	    // use.
	    this.roomSize = FixedGains.offsetRoom + (((float)roomSize-10)*FixedGains.scaleRoom);
	    this.damping = FixedGains.initialDamp + (((float)damping-10)*FixedGains.scaleDamp);
	    inverseRoomSize = 1 - this.roomSize;
	    inverseDamping = 1 - this.damping;
	    // 10^(out*10/200) equals 10^(out/20), so out 0 gives a gain of 1.0 and out 20 gives 10.
	    this.outputGain = (float) Math.pow(10, (double)(outputGain*10)/200);
	    // wet is a percentage; dry is its complement, so the two weights always sum to 1.
	    this.wetLevel = wetLevel/100.0f;
	    dryLevel = 1-this.wetLevel;
	}
	
	/**
	 * All-pass stage with fixed coefficient 0.5 that filters the float accumulator in place. Its
	 * index wraps at the buffer end, so the delay equals buffer.length samples.
	 */
	private class AllPassFilter {
	  float[] buffer;
	  int index;
	  
	  public AllPassFilter(float sampleRate, float size)
	  {
		this.buffer = new float[(int) (sampleRate*size)];
		this.index = 0;
	  }

	  public void process(float[] input, int length)
	  {
	    for (int sample = 0; sample < length; sample++)
	    {
	      float in = input[sample] - buffer[index]*0.5f;
	      input[sample] = buffer[index] + 0.5f*in;
	      buffer[index] = in;

	      index++;
	      if (index >= buffer.length) {
	        index = 0;
	      }
	    }
	  }
	}
	
	/**
	 * Feedback comb with a one-pole low-pass in its loop. The value written to the delay line is
	 * the input weighted by 1 - roomSize plus filterStore weighted by roomSize. filterStore is the
	 * delayed sample smoothed by damping, and that value is sent to the accumulator.
	 */
	private class CombFilter {
		float[] buffer;
		float filterStore;
		int index;
		
		public CombFilter(float sampleRate, float size)
		{
		    this.buffer = new float[(int) (sampleRate*size)];
			this.index = 0;
		    filterStore = 0;
		  }

		  public void process(short[] input, int length, float[] accumulate,
				  boolean add)
		  {
		    for (int sample = 0; sample < length; sample++)
		    {
		      float in = (input[sample]*inverseRoomSize) + (filterStore * roomSize);
		      
		      filterStore = (buffer[index]*inverseDamping) + ((filterStore)*damping);

		      buffer[index] = in;

		      index++;
		      if (index >= buffer.length) {
		        index = 0;
		      }
		      
		      // The first comb overwrites the accumulator (add false) so leftover values cannot
		      // leak in; the others add to it.
		      if (add) {
		        accumulate[sample] += filterStore;
		      } else {
		        accumulate[sample] = filterStore;
		      }
		    }
		  }
	}
	
	public int msToSamples(int time) {
		// Truncates to whole samples, e.g. 100 ms at 44,100 Hz gives 4410.
		return (int) (((float)BrilarixActivity.sampleRate*time)/1000);
	}
	public int getLatency() {
		// Returns a constant 100, the same millisecond figure the constructor uses for
		// pendingLatency.
		return 100;
	}
}
