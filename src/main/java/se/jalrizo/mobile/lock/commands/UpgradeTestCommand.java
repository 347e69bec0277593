/*
 * Runs a firmware transfer as a long-running command. The 0x3d request carries the firmware
 * descriptor, WriteFirmware then sends the image chunk by chunk while reporting progress in
 * thousandths, and FinalizeFirmwareUpgrade follows unless the transfer was cancelled. After
 * closing, the connection is reopened by retrying every 2 seconds for up to 3 minutes. Here
 * handleResponse returns as soon as the reopen succeeds, with no login or wait-for-finish step
 * after it.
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

public class UpgradeTestCommand extends LongRunningCommand {

	private ProgressObserver observer;

	private Firmware firmware;
	private LoginCommand loginCmd;
	

	public UpgradeTestCommand(Firmware fw, LoginCommand loginCmd) {
		super(2*60000);
		firmware = fw;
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
		// If the transfer was cancelled mid-write, finalize is skipped but the connection is still
		// closed, and the loop below then throws LockException.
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
		// The deadline counts from close, and each reopen attempt comes after a 2 s sleep. Once a
		// sleep passes the 3-minute mark, a TimedOutException is thrown before another attempt.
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

				// Progress is in thousandths of the image size: index 3000 in a 12000-byte image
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

			// Every frame has a fixed size, and the length field covers the 4-byte index, the
			// 2-byte length and a full chunk. With a maximum of 256 and a 200-byte chunk, it
			// writes 262 and then 56 bytes of 0xFF.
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
