/*
 * Turns a number from 1 to 10 into the matching circled-digit character, and any other number into
 * its plain decimal text. For example, 3 gives "③", while 0, -2 and 11 give "0", "-2" and "11".
 */
package com.norrerix.child_watch.util;

public class NumWithCircleTranslater {

    public static String getNumWithCircle(int num){
        String numWithCir;
        switch (num){
            case 1:
                numWithCir = "①";
                break;
            case 2:
                numWithCir = "②";
                break;
            case 3:
                numWithCir = "③";
                break;
            case 4:
                numWithCir = "④";
                break;
            case 5:
                numWithCir = "⑤";
                break;
            case 6:
                numWithCir = "⑥";
                break;
            case 7:
                numWithCir = "⑦";
                break;
            case 8:
                numWithCir = "⑧";
                break;
            case 9:
                numWithCir = "⑨";
                break;
            case 10:
                numWithCir = "⑩";
                break;
            // Any value outside 1 to 10 falls back to decimal text through string concatenation,
            // so the result is never null.
            default:
                numWithCir = "" + num;
                break;
        }
        return numWithCir;
    }
}
