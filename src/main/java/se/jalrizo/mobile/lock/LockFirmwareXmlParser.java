/*
 * Reads one Firmware XML element and hands its contents to LockFirmwareStorage. The raw Data bytes
 * are streamed into storage under the element's Version, and the Checksum is stored for the same
 * version.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;
import java.io.OutputStream;

import se.evvitor.sttmobile.data.SttXmlParser;

public class LockFirmwareXmlParser {

	LockFirmwareStorage lockFirmwareStorage;

	public LockFirmwareXmlParser(LockFirmwareStorage lockFirmwareStorage)
	{
		this.lockFirmwareStorage = lockFirmwareStorage;
	}

	public void parse(SttXmlParser parser) throws IOException {
		String version  = null;
		int dataLength = 0;
		int checksum = 0;

		// 2 = start tag, 3 = end tag
		parser.require(2, "Firmware");

		OutputStream os = null;
		// Child elements are read in any order until no further start tag follows. Version and
		// DataLength must come before Data, because Data uses both.
		while(parser.nextTag() == 2)
		{
			String name = parser.getName();
			if("Version".equals(name))
			{
				version = parser.readText();
			}
			else if("DataLength".equals(name))
			{
				dataLength = Integer.parseInt(parser.readText());
			}
			else if("DecodedDataLength".equals(name))
			{
				// value is validated but not used
				Integer.parseInt(parser.readText());
			}
			else if("Data".equals(name))
			{
				if(version != null)
				{
					os = lockFirmwareStorage.getLockFirmwareOutputStream(version);
					parser.readBytes(os, dataLength);
					// Steps the parser on after the raw bytes, which readText would otherwise have
					// consumed.
					parser.next();
				}
			}
			else if("Checksum".equals(name))
			{
				checksum = Integer.parseInt(parser.readText());
			}
			else
			{
				parser.skipTag();
			}
		}

		parser.require(3, "Firmware");

		// The checksum is stored even when no Data element was read. It defaults to 0 if Checksum
		// is absent.
		lockFirmwareStorage.storeChecksum(version, checksum);

		if(os != null)
		{
			os.close();
		}
	}
}
