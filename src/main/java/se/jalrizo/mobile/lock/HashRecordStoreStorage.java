/*
 * Accepts a record store name prefix but keeps no state from it.
 */
package se.jalrizo.mobile.lock;

public class HashRecordStoreStorage {
    public HashRecordStoreStorage(String recordStoreNamePrefix) {
    }
}
