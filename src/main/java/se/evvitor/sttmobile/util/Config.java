/*
 * Global build switches for logging, debug code and screenshot debugging code, read as constants
 * by the rest of the program.
 */
package se.evvitor.sttmobile.util;

public class Config {

    /** Remove all call to logging? */
    public final static boolean LOGGING   = true;

    /** Remove all debugging code? */
    public final static boolean DEBUG     = true;

    /** Remove all screen shot debugging code? */
    public final static boolean REMOVE_SCREEN_SHOTS   = false;

}
