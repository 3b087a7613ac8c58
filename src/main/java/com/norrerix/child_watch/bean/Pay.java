/*
 * Declares no fields or methods, so its instances carry no data.
 */
package com.norrerix.child_watch.bean;

public class Pay {
}
