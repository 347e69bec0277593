/*
 * Keeps the server address list as one comma-separated string and exposes its first two entries
 * through cached fields that are filled on first read. It also holds a phone number. Once a getter
 * has cached an entry it no longer reads serverAddress, so changes must go through
 * setServerAddresses, which updates both caches and the joined string together.
 */
package se.evvitor.sttmobile.data;

import java.util.Vector;

import se.evvitor.sttmobile.util.StringUtil;

public class StoredSettings
{
    String serverAddress;
    String phoneNumber;
    transient String server1Address;
    transient String server2Address;

    public StoredSettings()
    {
        serverAddress = null;
        phoneNumber = null;
        server1Address = null;
        server2Address = null;
    }

    /**
     * For "a,b" this yields "a"; for null or "" it caches "", so later calls skip the split.
     */
    public String getServerAddress()
    {
        String res;
        if (null == server1Address)
        {
            if (serverAddress != null && serverAddress.length() > 0)
            {
                String[] serverAddresses = StringUtil.split(serverAddress, ',');
                if (serverAddresses.length > 0)
                    res = serverAddresses[0];
                else
                    res = "";
            }
            else
                res = "";
            server1Address = res;
        }
        return server1Address;
    }

    /**
     * Needs a second entry: "a" alone gives "", while "a,b" gives "b".
     */
    public String getServer2Address()
    {
        String res;
        if (null == server2Address)
        {
            if (serverAddress != null && serverAddress.length() > 0)
            {
                String[] serverAddresses = StringUtil.split(serverAddress, ',');
                if (serverAddresses.length > 1)
                    res = serverAddresses[1];
                else
                    res = "";
            }
            else
                res = "";
            server2Address = res;
        }
        return server2Address;
    }

    public void setServerAddresses(String addr1, String addr2)
    {
        server1Address = addr1;
        server2Address = addr2;

        Vector<String> res = new Vector<String>();
        res.addElement(addr1);
        res.addElement(addr2);
        serverAddress = StringUtil.join(res, ",");
    }

    /**
     * Normalises null to "" and stores it, so this getter never returns null.
     */
    public String getPhoneNumber()
    {
        if (phoneNumber == null)
            phoneNumber = "";
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }
}
