// Stand-in for the AMap SDK's AMapException: the checked exception of a request that the stand-in cannot serve.
package com.amap.api.maps;

public class AMapException extends Exception {

	public AMapException(String message) {
		super(message);
	}
}
