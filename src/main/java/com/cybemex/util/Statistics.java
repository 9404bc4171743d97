/*
 * Computes the mean and population standard deviation of a list of Float or Double values. The
 * values are copied into a double array once, in the constructor.
 */
package com.cybemex.util;

import java.util.ArrayList;

public final class Statistics
{
	private double[] values;
	private double count;
	public Statistics(ArrayList vl)
	{
		values = new double[vl.size()];
		for (int i=0;i<vl.size(); i++)
		{
			// Any element that is neither Float nor Double fails the cast with ClassCastException.
			if (vl.get(i) instanceof Float)
				values[i] = ((Float) vl.get(i)).floatValue();
			else
				values[i] = ((Double) vl.get(i)).doubleValue();
		}
		count = values.length;
	}
	public final double mean()
	{
		double sum = 0.0;
		for (double value : values)
		{
			sum += value;
		}
		// An empty list gives 0/0, which is NaN.
		return sum / count;
	}
	public final double standardDeviation()
	{
		final double mean = mean();
		double sum = 0.0;
		for (double value: values)
		{
			// The sum is divided by n, not n-1, so for values 2 and 4 the mean is 3, the sum is 2
			// and the result is sqrt(1) = 1.
			sum += (mean - value)*(mean - value);
		}
		return Math.sqrt(sum /count);
	}
}
