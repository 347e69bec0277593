/*
 * Declares firmware-file operations: checking presence by version, streaming firmware in and out
 * by name, listing a folder, and reading or recording a checksum.
 */
package se.jalrizo.mobile.lock;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import se.jalrizo.mobile.commonlock.FirmwareVersion;

public interface LockFirmwareStorage {
    boolean checkIfFirmwareFileExist(FirmwareVersion firmwareVersion);

	OutputStream getLockFirmwareOutputStream(String name) throws StorageException;

	InputStream getLockFirmwareInputStream(String name) throws StorageException;

	File [] getStoredFileNames(String searchFolder);

	int getChecksum(String version) throws StorageException;

	void storeChecksum(String version, int checksum);
}
