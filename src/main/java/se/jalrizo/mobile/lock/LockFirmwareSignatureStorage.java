/*
 * Declares signature-file operations: storing and reading signatures keyed by device address and
 * firmware version, streaming signature files, checking existence and listing a folder.
 */
package se.jalrizo.mobile.lock;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import se.jalrizo.mobile.commonlock.FirmwareVersion;

public interface LockFirmwareSignatureStorage {
    void storeSignature(String address, FirmwareVersion version, byte[] signature) throws StorageException;
    
    byte[] getSignature(String address, FirmwareVersion version) throws StorageException;
    
    boolean containsSignature(String address, FirmwareVersion version);

	OutputStream getLockFirmwareSignatureOutputStream(String name);

	InputStream getLockFirmwareSignatureInputStream(String version)
			throws StorageException;

	boolean checkIfFirmwareSignatureFileExist(String address,
			FirmwareVersion version);

	File[] getStoredFileNames(String searchFolder);
}
