/*
 * Checks the StringUtils rules that the map screens rely on, across the AMap, Baidu and Google
 * LatLng types. Position strings hold a calibrated pair and, optionally, an original pair. Strings
 * that are missing or broken give null from every parser. isTooFar treats a move of more than 10
 * km as a jump.
 */
package com.norrerix.child_watch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrerix.child_watch.AppTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the map screens rest on beyond what the location tests run: positions they can't parse, and the jump rule. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsPositionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    @Test
    public void aPositionThatIsMissingOrBrokenGivesNoPointOnAnyMap() {
        // The inputs cover null, an empty string, a single number, and a non-numeric field among
        // the four.
        for (String bad : new String[] { null, "", "22.5", "22.5,x,22.4,114.0" }) {
            assertNull(StringUtils.parseLatLng(bad));
            assertNull(StringUtils.parseBDLatLng(bad));
            assertNull(StringUtils.parseGMapLatLng(bad));
        }
        // the Google screen stores only the calibrated pair: it has no original point
        assertEquals(114.1, StringUtils.parseGMapLatLng("22.5,114.1").longitude, 0);
        // A two-field string has no original pair, so the Orginal parsers give null; with four
        // fields, the third and fourth fields are the original point.
        assertNull(StringUtils.parseLatLngOrginal("22.5,114.1"));
        assertNull(StringUtils.parseBDLatLngOrginal("22.5,114.1"));
        assertEquals(22.4, StringUtils.parseBDLatLngOrginal("22.5,114.1,22.4,114.0").latitude, 0);
    }

    @Test
    public void aMoveOfMoreThanTenKilometresJumps() {
        // 0.09 degrees of latitude is about 10.0 km
        assertFalse(StringUtils.isTooFar(new com.amap.api.maps.model.LatLng(22.5, 114.0),
                new com.amap.api.maps.model.LatLng(22.585, 114.0)));
        // A move of 0.095 degrees of latitude is about 10.6 km, over the limit; the 0.085-degree
        // move above is about 9.5 km, under it.
        assertTrue(StringUtils.isTooFar(new com.amap.api.maps.model.LatLng(22.5, 114.0),
                new com.amap.api.maps.model.LatLng(22.595, 114.0)));
        assertFalse(StringUtils.isTooFar(new com.baidu.mapapi.model.LatLng(22.5, 114.0),
                new com.baidu.mapapi.model.LatLng(22.585, 114.0)));
        assertTrue(StringUtils.isTooFar(new com.baidu.mapapi.model.LatLng(22.5, 114.0),
                new com.baidu.mapapi.model.LatLng(22.595, 114.0)));
        // For the Google type, a move of 0.11 degrees of longitude at latitude 22.5 is about 0.11
        // × 111.3 × cos 22.5° ≈ 11.3 km, which counts as a jump.
        assertTrue(StringUtils.isTooFar(new com.google.android.gms.maps.model.LatLng(22.5, 114.0),
                new com.google.android.gms.maps.model.LatLng(22.5, 114.11)));
    }
}
