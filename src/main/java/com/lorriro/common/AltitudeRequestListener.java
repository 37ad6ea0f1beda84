/*
 * Callback that receives one altitude value, as a double.
 */
package com.lorriro.common;

public interface AltitudeRequestListener {
	public void setAltitude(double altitude);
}
