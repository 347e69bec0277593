/*
 * Reads the lock's event log in two phases over one connection. Command 0x16 returns a size
 * response whose signed short sizes the logEntries array. Inner GetLogChunk commands (0x14) then
 * run one after another, and each chunk parses 16-byte entries and copies them into logEntries at
 * receivedLogCount. Both inner classes share the outer instance's logEntries and receivedLogCount,
 * so the size must be read before any chunk.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;

public class GetLogCommand extends BaseCommand {
	
	private LogEntry[] logEntries = {};
	/**
	 * Number of entries received so far, counted over the full chunk sizes, so it can end above
	 * logEntries.length.
	 */
	private int receivedLogCount;
	
	@Override
	public int cmdId() {
		return 0x16;
	}

	public LogEntry[] logEntries() {
		return logEntries;
	}

	@Override
	protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
		final LogSizeResponse logSizeResponse = new LogSizeResponse(connection.inputStream());
		logSizeResponse.throwLockExceptionIfStatusCodeWithError();

		final GetLogChunk getLogChunkCmd = new GetLogChunk();
		receivedLogCount = 0;
		// With a count of zero no chunk is requested. Each chunk fills the next places of
		// logEntries, whose length the size response set.
		while (receivedLogCount < logEntries.length) {
			getLogChunkCmd.execute(tbdn, connection);
		}
	}
	
	public class LogSizeResponse extends CommandResponse {

		public LogSizeResponse(DataInputStream dis) throws IOException {
			super(dis);
			// readShort is signed, so a raw value above 0x7FFF comes back negative and is
			// rejected.
			int logEntriesCount = dis.readShort();
			if (logEntriesCount < 0) {
				throw new IOException("Invalid log entry count: " + logEntriesCount);
			}
			logEntries = new LogEntry[logEntriesCount];
		}
	}

	public class GetLogChunk extends BaseCommand {
		@Override
		public int cmdId() {
			return 0x14;
		}

		@Override
		protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
			final LogChunkResponse chunkResponse = new LogChunkResponse(connection.inputStream());
			chunkResponse.throwLockExceptionIfStatusCodeWithError();
		}
		
		public class LogChunkResponse extends CommandResponse {
			public LogChunkResponse(DataInputStream dis) throws IOException {
				super(dis);
				// Integer division drops a partial entry: a data length of 50 gives 3 entries.
				int logEntryCount = dataLength() / 16;
				if (logEntryCount < 0) {
					throw new IOException("Invalid log chunk length: " + dataLength());
				}
				// Capacity is capped at 64 so a large declared length does not preallocate a huge
				// list.
				final List<LogEntry> entries = new ArrayList<LogEntry>(Math.min(logEntryCount, 64));
				for (int i=0; i<logEntryCount; ++i) {
					entries.add(readLogEntry(dis));
				}
				// The copy is clipped to the space left. With 5 slots, 3 already received and a
				// chunk of 4, only 2 are copied.
				System.arraycopy(entries.toArray(new LogEntry[entries.size()]), 0, logEntries, receivedLogCount,
						Math.min(entries.size(), logEntries.length - receivedLogCount));
				// Adds the full chunk count even when fewer were copied, which still ends the
				// outer loop.
				receivedLogCount += logEntryCount;
			}
			
			private LogEntry readLogEntry(DataInputStream dis) throws IOException {
					Date date = readDate(dis);
					byte [] addressBytes = new byte[6];
					dis.read(addressBytes);
					// Decoded with the platform default charset.
					String address = new String(addressBytes);					
					// read returns the unsigned byte 0 to 255, or -1 at end of stream.
					int eventType = dis.read();
					int param = dis.read();
					// trailing two bytes of the entry are skipped
					dis.readShort();
					return new LogEntry(date, address, eventType, param);
			}
		}

	}

}
