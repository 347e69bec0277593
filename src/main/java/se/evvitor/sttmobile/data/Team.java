/*
 * Team id and name; toString gives the name, null if unset.
 */
package se.evvitor.sttmobile.data;

public class Team
{
    public String id;
    public String name;
    
    public Team()
    {
    }

    public String toString()
    {
        return name;
    }
}
