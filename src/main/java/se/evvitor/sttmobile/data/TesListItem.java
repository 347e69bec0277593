/*
 * Serializable list entry with text, id, type and a service flag; toString shows itemText, and
 * only subCategory gets a non-null default ("").
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;

public class TesListItem implements Serializable
{
	private static final long serialVersionUID = 4429161921310867269L;
	
	public TesListItem()
    {
        subCategory = "";
    }

    public String toString()
    {
        return itemText;
    }

    public String itemText;
    public String itemId;
    public String type;
    public boolean serviceType;
    public String subCategory;

}
