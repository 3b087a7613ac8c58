/*
 * Thins a track of positions by dropping middle points that lie on a nearly straight line.
 * filterAngle slides a window over three consecutive points and builds the two direction vectors
 * from their coordinate differences. It asks getAngle for the cosine between those vectors, and a
 * cosine above 0.707 (about 45 degrees) drops the middle point unless that point carries an alarm.
 * The list passed in is changed in place.
 */
package com.norrerix.child_watch.util;

import com.amap.api.maps.model.LatLng;
import com.norrerix.child_watch.bean.Position;

import java.util.List;

public class FileterAngleUtils {

    /**
     * 将偏离角度在45度内的偏移点去除,只可以点与点之间进行偏移,而且不可移除警报点
     *
     * @param pas
     */

    public static void filterAngle(List<Position> pas) {


        if (pas != null && pas.size() >= 3) {
            for (int i = 0; i < pas.size() - 2; i++) {
                Position p_A = pas.get(i);
                Position p_B = pas.get(i + 1);
                Position p_C = pas.get(i + 2);

                // Signed differences keep the direction of travel (A to B, then B to C), so a
                // sharp reversal gives a negative cosine.
                LatLng pStart = new LatLng((p_B.getClatitude()
                        - p_A.getClatitude()), (p_B.getClongitude()
                        - p_A.getClongitude()));
                LatLng pEnd = new LatLng(
                        (p_C.getClatitude() - p_B.getClatitude()),
                        (p_C.getClongitude() - p_B.getClongitude()));

                double angle = getAngle(pStart, pEnd);
                // A cosine above 0.707 means the turn at B is under about 45 degrees. For example,
                // A(0,0), B(1,0), C(2,0) gives 1.0 and B is removed, while C(1,1) gives 0 and B
                // stays. Only points whose alarm is null or empty can be removed.
                if (angle > 0.707 && (p_B.getAlarm() == null || p_B.getAlarm().equals(""))) {
                    // Removing shortens the list, and size() is read again on each pass, so the
                    // loop bound shrinks with it.
                    pas.remove(p_B);
                }
            }

        }


    }


    /**
     * Returns the cosine rather than the angle: the dot product divided by the product of the two
     * lengths. If two consecutive points coincide, one vector has zero length and the result is
     * 0/0 = NaN. The > 0.707 test then fails, so the middle point is kept.
     */
    private static double getAngle(LatLng pStart, LatLng pEnd) {
        double x1 = pStart.latitude;
        double y1 = pStart.longitude;
        double x2 = pEnd.latitude;
        double y2 = pEnd.longitude;
        double step1 = x1 * x2 + y1 * y2;
        double step2 = (Math.sqrt(Math.pow(x1, 2.0) + Math.pow(y1, 2.0)) * Math
                .sqrt(Math.pow(x2, 2.0) + Math.pow(y2, 2.0)));
        return step1 / step2;
    }
}
