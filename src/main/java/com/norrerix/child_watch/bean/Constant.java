/*
 * Shared arrays of Chinese display labels, read by index: POINTED has three entries and CAR_STATUS
 * ten.
 */
package com.norrerix.child_watch.bean;

public class Constant {
	public static  String[] POINTED = {"未定位", "卫星定位", "基站定位"};
	public static String[] CAR_STATUS = {"已设防", "未设防", "休眠", "断电", "运动", "ACC开", "车门开", "油门断", "电门断", "电机锁"};
}
