/*
 * Converts between BigDecimal and a fixed-point form with 18 decimal places, made of a sign flag,
 * an integral part and a fraction part, either appended to a Decimal128Column builder or returned
 * as a tuple.
 */
package com.dalbelix.connect;

import static java.lang.Math.min;

import com.dalbelix.common.Tuple3;
import com.dalbelix.common.Tuples;
import com.dalbelix.connect.BloxCommand.Decimal128Column;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Conversions {

	static private final BigInteger BILLION = BigInteger.valueOf(1000000000L);
	/**
	 * 10^18, the number of fraction units in one whole unit.
	 */
	static private final BigInteger BILLION_SQUARED = BILLION.multiply(BILLION);

	/**
	 * Counts rows present in all three parallel lists, so reads stop at the shortest list.
	 */
	static public int size(Decimal128Column col) {
		return min(
				min(col.getNegativeCount(), col.getIntegralDigitsCount()), 
				col.getFractionDigitsCount());
	}

	/**
	 * Rebuilds integral*10^18+fraction at scale 18, so 1 and 5e17 give 1.5; the sign applies to
	 * the whole value.
	 */
	static public BigDecimal convert(boolean negative, long integral, long fraction) {
		BigInteger integralValue = BigInteger.valueOf(integral);
		BigInteger fractionValue = BigInteger.valueOf(fraction);
		BigInteger unscaled = integralValue
				.multiply(BILLION_SQUARED)
				.add(fractionValue);
		if (negative)
			unscaled = unscaled.negate();
		return new BigDecimal(unscaled, 18);
	}
	
	static public BigDecimal convert(Decimal128Column col, int index) {
		return convert(col.getNegative(index), col.getIntegralDigits(index), col.getFractionDigits(index));
	}

	static public void convert(Decimal128Column.Builder colBuilder, BigDecimal v) {
		assert colBuilder != null;
		assert v != null;
		// Digits beyond 18 places are dropped toward zero. Remainder keeps the dividend's sign, so
		// -1.5 gives fraction -5e17 and integral 1 after abs, and both parts are stored as
		// magnitudes.
		BigInteger scaled = v.scaleByPowerOfTen(18).toBigInteger();
		BigInteger fraction = scaled.remainder(BILLION_SQUARED);
		BigInteger integral = scaled.subtract(fraction).divide(BILLION_SQUARED).abs();
		colBuilder.addNegative(scaled.signum() == -1);
		colBuilder.addIntegralDigits(integral.longValue());
		colBuilder.addFractionDigits(fraction.abs().longValue());
	}

	static public Tuple3<Boolean, Long, Long> convert(BigDecimal v) {
		assert v != null;
		// Same split as the builder overload.
		BigInteger scaled = v.scaleByPowerOfTen(18).toBigInteger();
		BigInteger fraction = scaled.remainder(BILLION_SQUARED);
		BigInteger integral = scaled.subtract(fraction).divide(BILLION_SQUARED).abs();
		
		return Tuples.create(scaled.signum() == -1, integral.longValue(), fraction.abs().longValue());
	}

}
