/*
 * Turns a real signal, in place, into its power spectrum with a radix-2 FFT. The constructor
 * checks that the length is a power of two, precomputes n/2 twiddle factors, and builds a Blackman
 * window for type 1. powerSpectrum applies the window, reorders the samples by bit reversal and
 * runs log2(n) butterfly stages with a zeroed imaginary array.
 */
package com.brilarix;

import java.util.Arrays;

public class FFT { 
	int size, logSize, windowType;
	double[] cosTable, sinTable, window;

	public FFT(int n, int type) {
        this.size = n;
        // Truncated log2: n=1024 gives 10, while n=1000 gives 9, and 1<<9=512 fails the check.
        this.logSize   = (int)(Math.log(n) / Math.log(2.0));
        windowType = type;

        // the length must be a power of 2
        if (n != (1<<logSize)) {
            throw new RuntimeException("FFT length must be power of 2");
        }

        // precompute the twiddle factor tables
        cosTable = new double[n/2];
        sinTable = new double[n/2];

        for (int i = 0; i < n/2; i++) {
            // The negative angle makes these the twiddles for the forward transform.
            cosTable[i] = Math.cos(-2 * Math.PI * i / n);
            sinTable[i] = Math.sin(-2 * Math.PI * i / n);
        }
        
        // Blackman window
        if (windowType == 1)
        {
        	window = new double[n];
        	for (int i=0; i<n; ++i)
        		window[i] = 0.42 - 0.5 * Math.cos(2*Math.PI*i/(n-1)) + 0.08 * Math.cos(4*Math.PI*i/(n-1));
        }
    }
	
	public void powerSpectrum(double[] x) 
	{
        int n = size;
        int m = logSize;
        double[] im = new double[n];
        Arrays.fill(im, 0);
		
		if (windowType != 0)
		{
			for (int i=0; i<n; ++i)
				x[i] *= window[i];
		}

        // bit reversing order
        int nm1 = n - 1;
        int i1 = n / 2;
        int i2 = 0;
        // i2 holds the bit-reversed value of i, and adding 1 from the top bit carries downward.
        // Swapping only when i<i2 exchanges each pair once: with n=8, i=1 pairs with 4.
        for (int i = 1; i < nm1; i++) {
            int step = i1;
            while (i2 >= step) {
                i2 -= step;
                step /= 2;
            }
            i2 += step;
            if (i < i2) {
                double tmp = x[i]; x[i] = x[i2]; x[i2] = tmp;
            }
        }

        // butterfly stages
        int le = 1;
        for (int i = 0; i < m; i++) {
            int le1 = le;
            le += le;

            int j = 0;
            for (int jj = 0; jj < le1; jj++) {
                double cosrt  = cosTable[j];
                double sinrt = sinTable[j];
                // The twiddle index advances by n/le, so with n=8 the step is 4, then 2, then 1.
                j +=  1 << ((m-i) -1);

                for (int i3 = jj; i3 < n; i3 += le) {
                    int ld  = i3 + le1;
                    double tpr =  x[ld] * cosrt - im[ld] * sinrt;
                    double tpi =  x[ld] * sinrt + im[ld] * cosrt;
                    x[ld]  =  x[i3] - tpr;
                    im[ld] = im[i3] - tpi;
                     x[i3] =  x[i3] + tpr;
                    im[i3] = im[i3] + tpi;
                }
            }
        }

        // Power spectrum
        for (int i = 0; i < n/2; i++) {
             // Only the first n/2 bins are written. For real input the upper half mirrors the
             // lower half.
             x[i] =  x[i] * x[i] + im[i] * im[i];
        }
	}
}
