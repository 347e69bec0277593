/*
 * Declares an empty public class with no fields or methods.
 */
package se.evvitor.sttmobile.storage;

public class AbstractFileStorage {


}
