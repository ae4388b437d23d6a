/*
 * Preference keys and the default values used with them by both screens and the service when
 * nothing is saved yet.
 */
package com.evbera.claptofindphone.Activity;

public class Utill {
    public static String Audio = "sound";
    public static String Flash = "flash";
    public static String VOLUME = "volume";
    public static boolean audioFlag = true;
    public static boolean flashFlag = true;
    public static String ringTone = "ringtone";
    public static String screen = "screen";
    public static boolean screenflag = false;
}
