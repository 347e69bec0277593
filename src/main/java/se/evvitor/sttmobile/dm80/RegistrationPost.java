/*
 * Serializes a RegistrationMessage into a <Registration> element whose header fields are always
 * written and whose <Payload> content is chosen by the event type prefix: VISIT_ gives a visit
 * with its actions, ACT_ a free activity, CUSTOMER_ a note with optional attachment, and any other
 * prefix an empty payload. getData writes the header and then calls the matching private composer,
 * which appends into the same StringBuilder. Free text (name, notes) is HTML-encoded, while IDs
 * and attachment data are appended as they are.
 */
package se.evvitor.sttmobile.dm80;

import android.text.TextUtils;

import se.evvitor.sttmobile.data.RegistrationMessage;
import se.evvitor.sttmobile.util.CalendarUtil;

public class RegistrationPost extends Post{
	/**
	 * The message is held by reference and read on every getData call, so later changes to it show
	 * up in the next serialization.
	 */
	RegistrationMessage mRegMessage;

    public RegistrationPost(RegistrationMessage message) {
        mRegMessage = message;
        setTimeout(5000);
    }

    // Builds the <Registration> XML: common fields, then a payload that depends on the event type.
    @Override
    public String getData() {
        StringBuilder sb = new StringBuilder();
        sb.append("<Registration>");
 
        // fill common data from message
        sb.append("<EventType>");
        // eventType must be non-null: it is dereferenced by startsWith below, while a null here
        // would only print as the text null.
        sb.append(mRegMessage.eventType);
        sb.append("</EventType>");
        
        sb.append("<PersonnelID>");
        // StringBuilder.append writes a null ID as the literal text null rather than leaving the
        // element empty.
        sb.append(mRegMessage.personellID);
        sb.append("</PersonnelID>");
        // send teamID
        sb.append("<TeamID>");
        sb.append(mRegMessage.teamID);
        sb.append("</TeamID>");
        sb.append("<StartTime>");
        sb.append(CalendarUtil.getDateTimeString(mRegMessage.visitStartTime));
        sb.append("</StartTime>");
        // StopTime is left out entirely when there is no stop time, whereas Name, ExceptionID and
        // Notes in a visit are written as empty elements.
        if (mRegMessage.visitStopTime != null) {
            sb.append("<StopTime>");
            sb.append(CalendarUtil.getDateTimeString(mRegMessage.visitStopTime));
            sb.append("</StopTime>");
        }
        
        // Start of payload
        sb.append("<Payload>");
        // Prefixes are tested in this order and only the first match is used; an event type such
        // as OTHER_X produces <Payload></Payload>.
        if (mRegMessage.eventType.startsWith("VISIT_")) {
        	ComposeVisitPayload(sb);
        } else if (mRegMessage.eventType.startsWith("ACT_")) {
        	// this is a free activity without a visit
        	sb.append("<Activity>");
        	sb.append("<ActivityID>");
        	// For activities the activity identifier is carried in the visitId field of the
        	// message.
        	sb.append(mRegMessage.visitId);
        	sb.append("</ActivityID>");
        	
        	// InstanceID is optional and only written when non-empty, so the receiver must accept
        	// an Activity with just an ActivityID.
        	if (!TextUtils.isEmpty(mRegMessage.instanceId)) {
        		sb.append("<InstanceID>");
        		sb.append(mRegMessage.instanceId);
        		sb.append("</InstanceID>");
        	}
        	sb.append("</Activity>");
        } else if (mRegMessage.eventType.startsWith("CUSTOMER_")) {
        	ComposeNotePayload(sb);
        }
        
        // end of payload
        sb.append("</Payload>");
        sb.append("</Registration>");
        return sb.toString().trim();
    }
    
    /**
     * Appends one <Visit> with a fixed set of children, so the receiver always sees VisitID,
     * PersonID, Name, ExceptionID, Notes and Actions even when the source values are missing.
     */
    private void ComposeVisitPayload(StringBuilder sb) {
    	
    	sb.append("<Visit>");
    	sb.append("<VisitID>");
    	sb.append(mRegMessage.visitId);
    	sb.append("</VisitID>");

    	sb.append("<PersonID>");
    	sb.append(mRegMessage.personID);
    	sb.append("</PersonID>");

    	sb.append("<Name>");
    	if (!TextUtils.isEmpty(mRegMessage.name)) {
    		// htmlEncode escapes characters such as <, > and & so free text typed by the user
    		// cannot break the surrounding XML.
    		sb.append(TextUtils.htmlEncode(mRegMessage.name));
    	}
    	sb.append("</Name>");

    	sb.append("<ExceptionID>");
    	if (!TextUtils.isEmpty(mRegMessage.exceptionID)) {
    		sb.append(mRegMessage.exceptionID);
    	}
    	sb.append("</ExceptionID>");


    	sb.append("<Notes>");
    	if (!TextUtils.isEmpty(mRegMessage.noteMessage)) {
    		sb.append(TextUtils.htmlEncode(mRegMessage.noteMessage));
    	}
    	sb.append("</Notes>");

    	// Then the actions if we have any
    	sb.append("<Actions>");
    	// A null action list yields an empty <Actions></Actions>; each action otherwise gets ID,
    	// Done, Time, Count and a possibly empty ExceptionID.
    	if (mRegMessage.actions != null) {
    		for (RegistrationMessage.VisitAction action : mRegMessage.actions) {
    			sb.append("<Action>");
    			sb.append("<ID>");
    			sb.append(action.id);
    			sb.append("</ID>");

    			sb.append("<Done>");
    			sb.append(action.done);
    			sb.append("</Done>");

    			sb.append("<Time>");
    			sb.append(action.time);
    			sb.append("</Time>");

    			sb.append("<Count>");
    			sb.append(action.count);
    			sb.append("</Count>");

    			sb.append("<ExceptionID>");
    			if (!TextUtils.isEmpty(action.exceptionID)) {
    				sb.append(action.exceptionID);
    			}
    			sb.append("</ExceptionID>");


    			sb.append("</Action>");
    		}
    	}
    	sb.append("</Actions>");
    	sb.append("</Visit>");
    }
    
    /**
     * Appends an outer <Note> with the PersonID and, when present, an inner <Note> with the
     * encoded text plus AttachmentData and AttachmentType elements; the inner text element reuses
     * the outer element's name.
     */
    private void ComposeNotePayload(StringBuilder sb) {
    	// This is customer notes and media
    	sb.append("<Note>");
    	sb.append("<PersonID>");
    	sb.append(mRegMessage.personID);
    	sb.append("</PersonID>");
    	
    	if (!TextUtils.isEmpty(mRegMessage.noteMessage)) {
    		sb.append("<Note>");
    		sb.append(TextUtils.htmlEncode(mRegMessage.noteMessage));
        	sb.append("</Note>");
    	}
    	
    	if (!TextUtils.isEmpty(mRegMessage.attachment)) {
    		sb.append("<AttachmentData>");
    		// Attachment data is appended without encoding, so it must already contain only
    		// characters that are valid in XML text.
    		sb.append(mRegMessage.attachment);
    		sb.append("</AttachmentData>");
    	}
    	if (!TextUtils.isEmpty(mRegMessage.attachType)) {
    		sb.append("<AttachmentType>");
    		sb.append(mRegMessage.attachType);
    		sb.append("</AttachmentType>");
    	}
    	
    	sb.append("</Note>");
    }

    @Override
    public String getDataToCompare() {
        // The comparison key is the message id, not the XML, so two posts for the same message
        // compare as equal even if their contents differ.
        return ""+mRegMessage.id;
    }
}
