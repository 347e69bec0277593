/*
 * Serializable message record with subject, body, sender, date text, GUID, read flag, and
 * attachment id and type; it has no behaviour.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;

public class TesMessage implements Serializable
{
    private static final long serialVersionUID = -6506476409069148590L;

    public int attachmentId;
    public String attachmentType;
    public String body;
    public boolean isRead;
    public String subject;
    public String date;
    public String GUID;
    public String from;
}
