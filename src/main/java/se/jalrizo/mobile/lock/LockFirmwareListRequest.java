/*
 * Requests the firmware list for a version and routes the DataResponse body into
 * LockFirmwareXmlParser, which writes into the given LockFirmwareStorage.
 */
package se.jalrizo.mobile.lock;

import org.xmlpull.v1.XmlPullParser;

import se.evvitor.sttmobile.data.SttXmlParser;
import se.evvitor.sttmobile.dm80.ListRequest;

public class LockFirmwareListRequest extends ListRequest {
    private LockFirmwareStorage lockFirmwareStorage;
    
    public LockFirmwareListRequest(String version, LockFirmwareStorage lockFirmwareStorage) {
        super("Firmware", "FirmwareVersion", version);
        this.lockFirmwareStorage = lockFirmwareStorage;
    }

    /**
     * The cursor must be on the DataResponse start tag. After the custom parser returns, a single
     * next() must reach the closing DataResponse tag, or require throws.
     */
    public void parseDataResponse(SttXmlParser parser) throws Exception {
        parser.require(XmlPullParser.START_TAG, "DataResponse");
        parser.nextTag();
        
        LockFirmwareXmlParser customParser = new LockFirmwareXmlParser(lockFirmwareStorage);
        customParser.parse(parser);
        
        parser.next();
        parser.require(XmlPullParser.END_TAG, "DataResponse");
    }
}
