/*
 * Decimal division helper; e.g. div(10, 3, 2) gives 3.33, and going through Double.toString avoids
 * binary fraction noise.
 */
package com.prinerel.pegasus.console.util;

import java.math.BigDecimal;

public class Utils {

	/**
	 * 除法，四舍五入保留scale位小数；除数为0时返回0
	 */
	public static double div(double v1, double v2, int scale) {
		if (v2 == 0) {
			return 0;
		}
		return new BigDecimal(Double.toString(v1))
				.divide(new BigDecimal(Double.toString(v2)), scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
