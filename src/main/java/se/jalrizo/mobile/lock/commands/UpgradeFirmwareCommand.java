/*
 * Runs a firmware upgrade on a lock as one long-running command. The start request (0x3d) carries
 * the firmware descriptor. After a success status, the inner WriteFirmware command streams the
 * image in fixed-size chunks and reports progress in thousandths, and FinalizeFirmwareUpgrade
 * (0x3f) follows unless the upgrade was cancelled. The connection is then closed and reopened by
 * polling, the optional login command is replayed, and the method waits for the lock to finish.
 * The inner commands share the outer firmware, observer and isCancelled flag.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.evvitor.sttmobile.log.EventLog;
import se.jalrizo.mobile.commonlock.Firmware;
import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.commonlock.TimedOutException;
import se.jalrizo.mobile.lock.ProgressObserver;
import se.jalrizo.mobile.lock.responses.CommandResponse;

public class UpgradeFirmwareCommand extends LongRunningCommand {

	private ProgressObserver observer;

	private Firmware firmware;
	private LoginCommand loginCmd;
	

	public UpgradeFirmwareCommand(Firmware fw, LoginCommand loginCmd) {
		super(2*60000);
		this.firmware = fw;
		this.loginCmd = loginCmd;
	}

	public void setProgressObserver(ProgressObserver observer) {
		this.observer = observer;
	}

	private void notifyProgressObserver(int progress) {
		if (observer != null) {
			observer.onProgressChanged(progress);
		}
	}

	protected byte[] getParamData() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		firmware.writeDescriptorToStream(dos);
		return bos.toByteArray();
	}
	
	@Override
	public void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
		CommandResponse response = new CommandResponse(connection.inputStream());
		response.throwLockExceptionIfStatusCodeWithError();
		WriteFirmware writeCmd = new WriteFirmware();
		writeCmd.execute(tbdn, connection);
		// A cancel during chunk writing skips finalize but still closes the connection, and the
		// reopen loop then sees the flag and throws LockException.
		if (!isCancelled) {
			FinalizeFirmwareUpgrade finalizeCmd = new FinalizeFirmwareUpgrade();
			finalizeCmd.execute(tbdn, connection);
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		connection.close();
		// The deadline starts at close. Each attempt follows a 2 s sleep, so the first reopen
		// comes about 2.5 s after finalize, and a TimedOutException ends the loop once a sleep
		// carries the clock past 3 minutes.
		long timeWhenToCancelReopen = System.currentTimeMillis() + 60000 * 3; // Not longer than 3 minutes
		boolean reopened = false;
		while(!reopened)
		{
			if (isCancelled) {
				
				throw new LockException("Upgrade cancelled.");
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (System.currentTimeMillis() > timeWhenToCancelReopen)
			{
				throw new TimedOutException();
			}
			try {
				connection.reopenUpgrade();
				reopened = true;
				
			} catch (IOException e) {
				EventLog.add("Retrying in two seconds...");
			}
		
		}
		// Login gets one retry after reopenUpgradeAfterFail; a second failure propagates out of
		// handleResponse.
		if (loginCmd != null) {
			try
			{
				loginCmd.execute(tbdn, connection);
			}
			catch (Exception e)
			{
				EventLog.add("Got excepetion :"+e.getMessage());
				connection.reopenUpgradeAfterFail();
				loginCmd.execute(tbdn, connection);
			}
		}
		waitForOperationFinish(tbdn, connection);
	}

	public int cmdId() {
		return 0x3d;
	}

	public class GetFirmwareVersion extends BaseCommand {

		public int cmdId() {
			return 0x3c;
		}

	}

	public class WriteFirmware extends BaseCommand {

		Firmware.ChunkEnumeration chunksEnum;

		@Override
		public void execute(TBDN tbdn, LockConnection connection) throws IOException {
			
			chunksEnum = (Firmware.ChunkEnumeration) firmware.chunks();

			while (chunksEnum.hasMoreElements()) {

				if (isCancelled)
					break;
				
				connection.writeRequest(this);
				CommandResponse response = new CommandResponse(connection.inputStream());
				response.throwLockExceptionIfStatusCodeWithError();

				// Progress is in thousandths of firmware.size(): index 512 in a 2048-byte image
				// reports 250.
				notifyProgressObserver(chunksEnum.getCurrentDataIndex() * 1000 / firmware.size());
			}
		}

		public int cmdId() {
			return 0x3e;
		}

		public void writeParamData(DataOutputStream dos) throws IOException {
			int currentDataIndex = chunksEnum.getCurrentDataIndex();
			byte[] chunk = chunksEnum.nextChunk();
			int chunkLength = chunk.length;

			// The declared length is a full chunk plus 6 bytes for the int index and short length,
			// so every frame has the same size. With a maximum of 128 and a 100-byte last chunk,
			// it writes 134 and then 28 bytes of 0xFF padding.
			dos.writeInt(chunksEnum.getMaxChunkLength() + 6);
			dos.writeInt(currentDataIndex);
			dos.writeShort(chunkLength);
			dos.write(chunk, 0, chunkLength);

			if (chunkLength < chunksEnum.getMaxChunkLength()) {
				byte[] padding = new byte[chunksEnum.getMaxChunkLength() - chunkLength];
				for (int i = 0; i < padding.length; i++) {
					padding[i] = (byte) 0xFF;
				}
				dos.write(padding);
			}
		}

	}

	public class FinalizeFirmwareUpgrade extends BaseCommand {
		public int cmdId() {
			return 0x3f;
		}
	}

}
