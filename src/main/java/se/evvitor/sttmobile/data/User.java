/*
 * Serializable login identity for a user, with team and personnel ids.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;

public class User implements Serializable
{
    private static final long serialVersionUID = -594007894311048063L;

	public String name;
	public String teamId;
	public String personnelId;
    public String password;
    public String pwd2;
    
    public User()
    {
        password = "";
        pwd2 = "";
    }
    
    /**
     * Equal when name and password match; pwd2 and the ids are ignored, and the other user's name
     * and password must be non-null.
     */
    public boolean equals(Object o)
    {
       return o instanceof User && ((User)o).name.equals(name) && ((User)o).password.equals(password);
    }
}
