// Stand-in for the Baidu map SDK's MapPoi: a point of interest; the stand-in map has none, so none is ever tapped.
package com.baidu.mapapi.map;

public final class MapPoi {

	private MapPoi() {
	}
}
