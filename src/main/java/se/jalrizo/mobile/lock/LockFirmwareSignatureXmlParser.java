/*
 * Reads one FirmwareSignature element and passes its address, parsed version and decoded signature
 * to a LockFirmwareSignatureStorage.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

import se.evvitor.sttmobile.data.SttXmlParser;
import net.iharder.Base64;
import se.jalrizo.mobile.commonlock.FirmwareVersion;

/**
 * Parser extension class for firmware signature. Handles <FirmwareSignature>
 * 
 *
 */
public class LockFirmwareSignatureXmlParser {
    LockFirmwareSignatureStorage lockFirmwareSignatureStorage;
    
    public LockFirmwareSignatureXmlParser(LockFirmwareSignatureStorage lockFirmwareSignatureStorage) {
        this.lockFirmwareSignatureStorage = lockFirmwareSignatureStorage;
    }

    /**
     * Starts on the FirmwareSignature start tag and ends on its end tag. Children may come in any
     * order, unknown ones are skipped, and a repeated child overrides the earlier value. A missing
     * DeviceAddress or FirmwareVersion throws IOException before anything is stored, while a
     * missing Signature is passed on as null.
     */
    public void parse(SttXmlParser parser) throws IOException {
        parser.require(XmlPullParser.START_TAG, "FirmwareSignature");

        String address = null;
        byte[] signature = null;  
        String version = null;  
        
        while(parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if("DeviceAddress".equals(name)) {
                address = parser.readText();
            } else if("Signature".equals(name)) {
                // The Signature text is Base64 and is stored as raw bytes.
                signature = Base64.decode(parser.readText());
            } else if("FirmwareVersion".equals(name)) {
                version = parser.readText();
            } else {
                parser.skipTag();
            }
        }
        parser.require(XmlPullParser.END_TAG, "FirmwareSignature");
        
        if(address == null) {
            throw new IOException("Missing DeviceAddress in FirmwareSignature.");
        }
        if(version == null) {
            throw new IOException("Missing FirmwareVersion in FirmwareSignature.");
        }
        
        lockFirmwareSignatureStorage.storeSignature(address, FirmwareVersion.parse(version), signature);
    }
}
