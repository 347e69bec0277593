/*
 * Keeps lock firmware and firmware signatures as files in two app-private folders from
 * Context.getDir, which creates a folder when it is absent. Firmware is written as
 * "<version>.dat", and storeChecksum then renames it to "<version>#<checksum>.dat". Most lookups
 * and cleanups consider only names with a '#', and match the part before the last '#'. Signatures
 * are "<version>_<address>.sig" files. Failures are mostly logged to EventLog and returned as null
 * or false rather than thrown, so callers must check results.
 */
package se.jalrizo.mobile.lock;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.log.EventLog;
import se.jalrizo.mobile.commonlock.FirmwareVersion;

public class LockFirmwareRecordStoreStorage implements
		LockFirmwareStorage, LockFirmwareSignatureStorage {
	public static String TAG = "LockFirmwareRecordStoreStorage: ";
	public static String FIRWMWAREFILEEXTENSION = "dat";
	public static String FIRWMWARESIGNATUREFILEEXTENSION = "sig";
	public static String FIRWMWAREFILEFOLDER = "LockFirmwares";
	public static String FIRWMWAREFILESIGNATUREFOLDER = "LockFirmwareSignatures";

	/**
	 * Creates or truncates "<address>.sig", named from the argument alone. The caller must flush
	 * and close the buffered stream; null means the file could not be opened.
	 */
	@Override
	public OutputStream getLockFirmwareSignatureOutputStream(String address) {

		OutputStream os;
		try {

			File path = ApplicationState.getContext().getDir(FIRWMWAREFILESIGNATUREFOLDER, 0);


			File firmwareSignatureFile = new File(path, address + "."
					+ FIRWMWARESIGNATUREFILEEXTENSION);

			FileOutputStream fos = new FileOutputStream(firmwareSignatureFile,
					false);
			os = new BufferedOutputStream(fos);

		} catch (Exception e) {
			EventLog
					.add(TAG
							+ " getLockFirmwareSignatureOutputStream: Exception: "
							+ e.getStackTrace());
			os = null;

		}

		return os;

	}

	/**
	 * Overwrites "<version>_<address>.sig" with the whole array, using the address as given,
	 * colons included. Any failure, even a null signature, is logged and swallowed, so this body
	 * never throws StorageException.
	 */
	@Override
	public void storeSignature(String address, FirmwareVersion version,
			byte[] signature) throws StorageException {
		try {
			
			File path = ApplicationState.getContext().getDir(FIRWMWAREFILESIGNATUREFOLDER, 0);
			
			File firmwareSignatureFile = new File(path, version
					.toString()
					+ "_" + address + "." + FIRWMWARESIGNATUREFILEEXTENSION);
			FileOutputStream fos = new FileOutputStream(firmwareSignatureFile,
					false);
			fos.write(signature);
			fos.close();

		} catch (Exception e) {

			EventLog.add(TAG + " storeSignature: Exception: "
					+ e.getStackTrace());

		}

	}

	@Override
	public byte[] getSignature(String address, FirmwareVersion version)
			throws StorageException {

		byte[] bytes;
		try {
			// Colons are stripped first, so "12:34" looks up "<version>_1234.sig".
			String s = address.replace(":", "");
			File path = ApplicationState.getContext().getDir(FIRWMWAREFILESIGNATUREFOLDER, 0);
			
			EventLog.add(TAG + " getSignature: address: " + s);
			EventLog.add(TAG + " getSignature: version: " + version.toString());
			File firmwareSignatureFile = new File(path, version
					.toString()
					+ "_" + s + "." + FIRWMWARESIGNATUREFILEEXTENSION);
			EventLog.add(TAG + " getSignature: firmwareSignatureFile: "
					+ firmwareSignatureFile.toString());

			InputStream is = new FileInputStream(firmwareSignatureFile);

			// The array is sized from the file length. The loop keeps reading because a single
			// read may return fewer bytes, and it stops when read returns -1 at end of stream.
			long length = firmwareSignatureFile.length();

			bytes = new byte[(int) length];

			int offset = 0;
			int numRead = 0;
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}

			// A short read becomes an IOException, which the catch turns into null, just as it
			// does for a missing file.
			if (offset < bytes.length) {
				throw new IOException(
						TAG
								+ " getSignature: IOException: "
								+ firmwareSignatureFile.getName());
			}

			is.close();

		} catch (Exception e) {

			EventLog.add(TAG + " getSignature: Exception: "
					+ e.getStackTrace());
			bytes = null;

		}

		return bytes;
	}

	@Override
	public boolean checkIfFirmwareSignatureFileExist(String address,
			FirmwareVersion version) {

		boolean exist = false;
		try {
			File path = ApplicationState.getContext().getDir(FIRWMWAREFILESIGNATUREFOLDER, 0);
			
			File firmwareSignatureFile = new File(path, version
					.toString()
					+ "_" + address + "." + FIRWMWARESIGNATUREFILEEXTENSION);

			exist = firmwareSignatureFile.exists();

		} catch (Exception e) {
			EventLog.add(TAG + "checkIfFirmwareSignatureFileExist: "
					+ e.getStackTrace());

		}
		return exist;
	}

	/**
	 * Looks only for the plain "<version>.dat", so it returns false once storeChecksum has renamed
	 * the file; checkIfFirmwareFileExist2 covers the renamed form.
	 */
	@Override
	public boolean checkIfFirmwareFileExist(FirmwareVersion version) {

		boolean exist = false;
		try {
			File path = ApplicationState.getContext().getDir(FIRWMWAREFILEFOLDER, 0);
			
			File firmwareFile = new File(path, version + "."
					+ FIRWMWAREFILEEXTENSION);

			exist = firmwareFile.exists();

		} catch (Exception e) {
			EventLog.add(TAG + " checkIfFirmwareFileExist: Exception: "
					+ e.getStackTrace());
		}

		return exist;

	}

	@Override
	public OutputStream getLockFirmwareOutputStream(String name) {

		OutputStream os;
		try {
			
			File path = ApplicationState.getContext().getDir(FIRWMWAREFILEFOLDER, 0);
			

			// storeChecksum later looks for this exact name, so name has to be the version string.
			File firmwareFile = new File(path, name
					+ "." + FIRWMWAREFILEEXTENSION);

			FileOutputStream fos = new FileOutputStream(firmwareFile, false);
			os = new BufferedOutputStream(fos);

		} catch (Exception e) {

			EventLog.add(TAG + " getLockFirmwareOutputStream: Exception: "
					+ e.getStackTrace());
			os = null;

		}

		return os;
	}

	/**
	 * Returns the first file whose part before the last '#' starts with the version text, or null
	 * if none does. Names without '#' are skipped. Which match comes first depends on listFiles
	 * order.
	 */
	public File getFirmwareFileName(String version) {

		File[] storedVersions = getStoredFileNames(FIRWMWAREFILEFOLDER);
		for (int i = 0; i < storedVersions.length; i++) {

			EventLog.add("getFirmwareFileName: FILE: "
					+ storedVersions[i].getName().replace(".dat", ""));
			EventLog.add("getFirmwareFileName: FILE version: "
					+ version.toString());

			String sv = storedVersions[i].getName();
			int pos = sv.lastIndexOf("#");
			if (pos < 0) continue;
			if (sv.substring(0, pos).startsWith(version.toString())) {

				return storedVersions[i];

			}
		}
		return null;
	}

	public String getFirmwareFileNameAsString(FirmwareVersion version) {

		File[] storedVersions = getStoredFileNames(FIRWMWAREFILEFOLDER);
		for (int i = 0; i < storedVersions.length; i++) {   

			EventLog.add("getFirmwareFileNameAsString: FILE: "
					+ storedVersions[i].getName().replace(".dat", ""));
			EventLog.add("getFirmwareFileNameAsString: FILE version: "
					+ version.toString());

			String sv = storedVersions[i].getName();
			int pos = sv.lastIndexOf("#");
			if (pos < 0) continue;
			if (sv.substring(0, pos).startsWith(version.toString())) {

				return storedVersions[i].getName();

			}
		}
		return null;
	}

	@Override
	public InputStream getLockFirmwareInputStream(String name)
			throws StorageException {

		InputStream is;
		try {

			EventLog.add(TAG + "getLockFirmwareInputStream: " + name);
			// The name is resolved as a version through getFirmwareFileName, so only checksummed
			// files are found. A failed match fails on toString and yields null. The caller closes
			// the stream.
			File firmwareFile = getFirmwareFileName(name);
			EventLog.add(TAG + "getLockFirmwareInputStream: firmwareFile:"
					+ firmwareFile.toString());

			is = new FileInputStream(firmwareFile);

		} catch (Exception e) {

			EventLog.add(TAG + "getLockFirmwareInputStream: Exception:"
					+ e.getStackTrace());
			is = null;

		}
		return is;
	}

	@Override
	public File[] getStoredFileNames(String searchFolder) {
		// listFiles gives an empty array for an empty folder and null if the folder cannot be
		// listed.
		File fileFolder = ApplicationState.getContext().getDir(searchFolder, 0);
		File[] fileList = fileFolder.listFiles();

		return fileList;
	}

	@Override
	public int getChecksum(String version) {
		File[] storedVersions = getStoredFileNames(FIRWMWAREFILEFOLDER);
		for (int i = 0; i < storedVersions.length; i++) {

			EventLog.add("getChecksum: FILE: "
					+ storedVersions[i].getName().replace(".dat", ""));
			String sv = storedVersions[i].getName();
			// pos is one past the last '#', so 0 means there is none. For "1.2.3#4711.dat" the
			// tail "4711.dat" loses ".dat" and parses to 4711. A non-numeric tail throws
			// NumberFormatException. The method returns -1 when no file matches.
			int pos = sv.lastIndexOf("#") + 1;
			if (pos == 0) continue;
			if (sv.substring(0, pos - 1).startsWith(version.toString())) {

				int checkSum = Integer.parseInt(sv.substring(pos,
						sv.length()).replace("." + FIRWMWAREFILEEXTENSION, ""));
				return checkSum;

			}
		}
		
		return -1;
	}

	/**
	 * Renames only an existing plain "<version>.dat"; if it is already renamed, nothing happens. A
	 * checksum of -5 gives "<version>#-5.dat", which getChecksum parses back to -5.
	 */
	@Override
	public void storeChecksum(String version, int checksum) {
		
		//Set path and files
		File path = ApplicationState.getContext().getDir(FIRWMWAREFILEFOLDER, 0);
		File firmwareFile = new File(path, version.toString() + "."
				+ FIRWMWAREFILEEXTENSION);

		//If firmware file exists - add checksum
		if (firmwareFile.exists()) {
			File firmwareFileWithChecksum = new File(path, version.toString()
					+ "#" + checksum + "." + FIRWMWAREFILEEXTENSION);

			firmwareFile.renameTo(firmwareFileWithChecksum);
		}
		
			
	}

	@Override
	public boolean containsSignature(String address, FirmwareVersion version) {

		return false;
	}
	
	public boolean containsFirmware(FirmwareVersion version) {

		return false;
	}
	
	/**
	 * Tests containment rather than equality and returns on the first hit; an empty list gives
	 * false. For example, "1.2.3_1234" contains "1.2.3".
	 */
	public boolean searchList(ArrayList<String> list, String searchString) {
		int searchListLength=list.size();
		for (int i=0;i<searchListLength;i++){
			
			if (list.get(i).contains(searchString)){
				
				return true;
			}
			
		}
		
		
		return false;
	}

    /**
     * True when a checksummed name's part before the last '#' starts with the version; a null
     * listing gives false.
     */
    public boolean checkIfFirmwareFileExist2(FirmwareVersion version) {
        File[] storedVersions= getStoredFileNames(FIRWMWAREFILEFOLDER);
        if(storedVersions != null) {
	        for (int i = 0; i < storedVersions.length; i++) {
	            String sv= storedVersions[i].getName();
	            int pos= sv.lastIndexOf("#");
	            if(pos < 0) continue;
	            if(sv.substring(0,pos).startsWith(version.toString())) {
	                return true;
	            }
	        }
        }
        return false;
    }
	
	/**
	 * A checksummed file is kept when any list entry contains its version part, and deleted
	 * otherwise. Files without '#' are never deleted here. With the list ["1.2.3"], "1.2.3#99.dat"
	 * stays and "1.0#7.dat" goes.
	 */
	public void deleteUnneededFirmware (ArrayList<String> firmwareNeededList){
		File[] storedVersions = getStoredFileNames(FIRWMWAREFILEFOLDER);
		if(storedVersions != null) {
		for (int i = 0; i < storedVersions.length; i++) {

			String sv = storedVersions[i].getName();
			int pos = sv.lastIndexOf("#");
			if (pos < 0) continue;
			boolean fileNeeded=searchList(firmwareNeededList,sv.substring(0, pos));
			if (fileNeeded==false){
				
				EventLog.add("File: Delete" + storedVersions[i] + " ");
				storedVersions[i].delete();
				
			}
			
			
		}
		}
		
		
	}
	
	
	
	public void deleteUnneededSignatures (ArrayList<String> firmwareSignatureNeededList){
		File[] storedVersions = getStoredFileNames(FIRWMWAREFILESIGNATUREFOLDER);
		if(storedVersions != null) {
		for (int i = 0; i < storedVersions.length; i++) {

			// Compares "<version>_<address>", the name without ".sig", against the list by
			// containment.
			boolean signatureNeeded = searchList(firmwareSignatureNeededList, storedVersions[i].getName().replace("." + FIRWMWARESIGNATUREFILEEXTENSION, ""));

			if (signatureNeeded==false) {
				EventLog.add("File: Delete" + storedVersions[i] + " ");
				storedVersions[i].delete(); 
			}
			
		}
		}
		
	}
	
	
	/**
	 * One try covers both loops, so an exception such as a null listing stops the remaining
	 * deletions. File.delete reports failure by returning false rather than by throwing.
	 */
	public void deleteAllFiles(){
		
		
		File[] storedSignatures = getStoredFileNames(FIRWMWAREFILESIGNATUREFOLDER);
		File[] storedFirmware = getStoredFileNames(FIRWMWAREFILEFOLDER);
		
		try {
				
				for (File file : storedSignatures){
			
					file.delete();
				}
			
				for (File file : storedFirmware){
				
					file.delete();
				}
				
			} catch (Exception e) {
				
				EventLog.add("Could not delete FILES");
			}
		
		
		
		
	}
	
	
	
	@Override
	public InputStream getLockFirmwareSignatureInputStream(String version)
			throws StorageException {

		InputStream is;
		try {
			File path = ApplicationState.getContext().getDir(FIRWMWAREFILESIGNATUREFOLDER, 0);

			// The argument is the whole base name, giving "<argument>.sig".
			File firmwareFile = new File(path, version
					.toString()
					+ "." + FIRWMWARESIGNATUREFILEEXTENSION);

			is = new FileInputStream(firmwareFile);

			long length = firmwareFile.length();

			byte[] bytes = new byte[(int) length];

			int offset = 0;
			int numRead = 0;
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}

			if (offset < bytes.length) {
				throw new IOException("Could not completely read file "
						+ firmwareFile.getName());
			}

			// The file is read fully and closed, and a stream over the in-memory bytes is
			// returned, so the caller holds no open file.
			is.close();
			is = new ByteArrayInputStream(bytes);

		} catch (Exception e) {

			EventLog.add("" + e.getStackTrace());
			is = null;

		}
		return is;
	}

}
