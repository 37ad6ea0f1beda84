/*
 * Receives address lists, with one method for lookups by coordinates and one for lookups by place
 * name.
 */
package com.lorriro.common;

import android.location.Address;

import java.util.List;

public interface AsyncGeocoderCallback {
	public void getFromLocationCallback(List<Address> adressList);

	public void getFromLocationNameCallback(List<Address> adressList);
}
