/*
 * An empty class with no fields or methods.
 */
package se.evvitor.sttmobile.tag;

public class NfcHandler {

}
