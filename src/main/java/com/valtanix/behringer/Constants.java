/*
 * Static numeric constants for level meters: a maximum meter value and four meter filter
 * coefficients.
 */
package com.valtanix.behringer;

public class Constants
{
	public static final int meterMaxValue = 90;
	
	public static final double meterFilterP1 = 0.0001065;
	public static final double meterFilterP2 = -0.03348;
	public static final double meterFilterP3 = 3.511;
	public static final double meterFilterP4 = 18.48;
	
	
}
