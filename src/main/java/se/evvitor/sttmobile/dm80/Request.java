/*
 * Base for outgoing messages that expect a reply: getMsg fills a fixed <Request> template with the
 * header supplied by the parent class and the body from the subclass's getData.
 */
package se.evvitor.sttmobile.dm80;

import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.util.StringUtil;

public abstract class Request extends OutgoingMessage {
    private static final String TEMPLATE = "<Request>"
            +"$MsgHeader"
            +"<Data>"
            +"$DataTag"
            +"</Data>"
            +"</Request>";
    @Override
    public String getMsg() {
        String msg = TEMPLATE;
        msg = StringUtil.replace(msg, "$MsgHeader", getHeader());
        msg = StringUtil.replace(msg, "$DataTag", getData());
        return msg;
    }

    @SuppressWarnings("unused")
	public void onResponse(Object data) {
    }

    /**
     * Default Ack handling only writes an event log entry.
     */
    public void onAck() {
        // by default we just need to ack, but do nothing else
        EventLog.add("Received Ack, doing nothing.");
    }

    /**
     * StatusMessageClient calls this overload when a Response carries no parsed data and
     * onResponse(Object) when it does.
     */
    public void onResponse() {
    }

    public abstract String getData();


}
