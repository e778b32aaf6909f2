/*
 * One app-wide static flag that starts false and any code may set.
 */
package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

public class AppState {

    public static boolean fullscreenAllowed;
}
