/*
 * Exposes stored firmware to the lock library. openStream decodes the stored data through
 * Base64InputStream, and firmware() bundles it with the version, optional signature and stored
 * checksum.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;
import java.io.InputStream;

import se.evvitor.sttmobile.util.Base64InputStream;
import se.jalrizo.mobile.commonlock.Firmware;
import se.jalrizo.mobile.commonlock.FirmwareReader;
import se.jalrizo.mobile.commonlock.FirmwareVersion;

public class SttLockFirmwareReader implements FirmwareReader  {


  private LockFirmwareStorage firmwareStorage;
  private byte[] signature;
  private FirmwareVersion version;
  /**
   * Stays -1 only with the no-argument constructor. The other constructors count it up front.
   */
  private int firmwareSize = -1;

  public SttLockFirmwareReader() { }

  public SttLockFirmwareReader(FirmwareVersion version, LockFirmwareRecordStoreStorage firmwareStorage) {
    this.version = version;
    this.firmwareStorage = firmwareStorage;
    firmwareSize = getFirmwareSize();
  }

  public SttLockFirmwareReader(FirmwareVersion version, byte[] signature, LockFirmwareRecordStoreStorage firmwareStorage) {
    this.version = version;
    this.signature = signature;
    this.firmwareStorage = firmwareStorage;
    this.firmwareSize = getFirmwareSize();
  }

  /**
   * Counts the decoded bytes by reading the whole stream once, so building a reader costs a full
   * read. After an IOException the count stops at the bytes read so far.
   */
  private int getFirmwareSize() {
    InputStream in = null;
    int firmwareSize = 0;
    try {
      in = openStream();
      while ((in.read()) != -1) {
        firmwareSize++;
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        // ignore
      }
    }

    return firmwareSize;
  }

  @Override
  public Firmware firmware() throws IOException {
    // Needs version and storage set, so it fails with the no-argument constructor.
    return new Firmware(this, version, signature, firmwareStorage.getChecksum(version.toString()), 128);
  }

  @Override
  public InputStream openStream() throws IOException {
    return new Base64InputStream(firmwareStorage.getLockFirmwareInputStream(version.toString()));
  }

  @Override
  public int size() {
    return firmwareSize;
  }
}
