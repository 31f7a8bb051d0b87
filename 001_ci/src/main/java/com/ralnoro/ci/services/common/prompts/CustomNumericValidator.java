package com.ralnoro.ci.services.common.prompts;

import com.ralnoro.util.UserInfo;

/**
 * Numeric limits beyond a DoubleDefinition's own minimum and maximum: an exclusive lower bound
 * and a number of decimal places. They travel with the prompt in its user properties.
 */
public class CustomNumericValidator {

	public static final String MIN_VALUE = "CustomNumericValidator.minValue";
	public static final String MAX_VALUE = "CustomNumericValidator.maxValue";
	public static final String PRECISION = "CustomNumericValidator.precision";
	public static final String MIN_BOUND_EXCLUSIVE = "CustomNumericValidator.minBoundExclusive";

	/**
	 * This is -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double.
	 */
	private double minValue = -Double.MAX_VALUE;
	private double maxValue = Double.MAX_VALUE;
	/**
	 * -1 means no limit on decimal places; updateUserProperties then leaves out the PRECISION key.
	 */
	private int precision = -1;
	private boolean minBoundExclusive;

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setMinBoundExclusive(boolean minBoundExclusive) {
		this.minBoundExclusive = minBoundExclusive;
	}

	public void updateUserProperties(UserInfo userInfo) {
		userInfo.put(MIN_VALUE, minValue);
		userInfo.put(MAX_VALUE, maxValue);
		userInfo.put(MIN_BOUND_EXCLUSIVE, minBoundExclusive);
		// Zero is a real limit (whole numbers only), so only negative values are skipped.
		if (precision >= 0) {
			userInfo.put(PRECISION, precision);
		}
	}
}
