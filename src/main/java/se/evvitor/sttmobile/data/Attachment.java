/*
 * Raw attachment payload with its MD5 string, byte length and content type.
 */
package se.evvitor.sttmobile.data;

public class Attachment
{
	public String	md5;
	
	public byte[]	data;
	
	public int		length;
	
	public String	contentType;
	
}
