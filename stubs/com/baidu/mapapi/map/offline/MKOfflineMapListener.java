// Stand-in for the Baidu map SDK's MKOfflineMapListener: what MKOfflineMap.init is given; the stand-in downloads nothing, so it is never called.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
