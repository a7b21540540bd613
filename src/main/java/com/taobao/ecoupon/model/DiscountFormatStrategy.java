/*
 * Turns raw discount ratios and price strings into display text, returning an empty string or the
 * unchanged input when a value can't be shown. Each public method picks a case and passes the
 * number to one of three DecimalFormat helpers, which round half-even.
 */
package com.taobao.ecoupon.model;

import java.text.DecimalFormat;

public class DiscountFormatStrategy {

	/**
	 * A ratio of 0.75 gives "7.5" followed by a fixed suffix; NaN or a ratio outside (0, 0.99)
	 * gives "", and a ratio under 0.1 gives a fixed label.
	 */
	public static String getFormatedDiscount(double rawDiscount) {
		return Double.isNaN(rawDiscount) ? ""
				: (rawDiscount >= 0.99 || rawDiscount <= 0.0) ? "" : rawDiscount < 0.1 ? "\u5c0f\u4e8e1\u6298"
                    : formatDiscountValue(10 * rawDiscount)
                            + "\u6298" ;
	}

	/**
	 * Shows the face value rounded to a whole number only while a discount is in effect and the
	 * value parses above 1.0; "120" with ratio 0.8 gives the prefix plus "120".
	 */
	public static String getFaceValue(double rawDiscount, String rawFaceValue) {
		return ((rawDiscount < 0.99) && (rawDiscount > 0.0) && getDoubleFromString(rawFaceValue) > 1.0) ?
                formatOrigPriceValue(rawFaceValue) : "";
	}

	public static String getPrice(String rawPrice) {
		return formatPriceValue(rawPrice);
	}

	private static double getDoubleFromString(String value) {
		double result = 0.0;
		try {
            result = Double.valueOf(value);
		} catch (NumberFormatException e) {

		}
		return result;
	}

	private static String formatOrigPriceValue(String strValue) {
		String result = strValue;
		try {
			double d = Double.valueOf(strValue);
            result = "\uffe5" + doubleTrimToString(d);
		} catch (NumberFormatException e) {

		}
		return result;
	}

	/**
	 * "12.5" becomes the prefix plus "12.50"; text that isn't a number comes back unchanged.
	 */
	private static String formatPriceValue(String strValue) {
		String result = strValue;
		try {
			double d = Double.valueOf(strValue);
            result = "\uffe5" + doubleToString(d);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	private static String doubleToString(double dValue) {
		DecimalFormat formater = new DecimalFormat("##0.00");
		return formater.format(dValue);
	}

	private static String doubleTrimToString(double dValue) {
		DecimalFormat formater = new DecimalFormat("##0");
		return formater.format(dValue);
	}

	private static String formatDiscountValue(double d) {
		DecimalFormat formater = new DecimalFormat("##0.0");
		return formater.format(d);
	}
}
