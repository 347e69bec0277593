/*
 * Holds the app's fixed version name, revision and code, and compares them with version strings
 * such as "3.11.14_rev3833". stripRevision and getRevision split a string at "_rev", and
 * isVersionValid accepts dot-separated digits with an optional numeric revision. compareVersions
 * and compareLockVersions give VERSION_OLDER, VERSION_EQUAL or VERSION_NEWER from the sign of new
 * against current, or VERSION_ERROR when either side is invalid.
 */
package se.evvitor.sttmobile.activity;

import android.content.Context;

import se.evvitor.sttmobile.log.EventLog;

public class VersionLoader 
{	
	  private Context mContext;
	  public VersionLoader(Context c) 
	  {
		    mContext = c;
	  }
	  
	  public static final int VERSION_OLDER = -1;
	  public static final int VERSION_EQUAL = 0;
	  public static final int VERSION_NEWER = 1;
	  
	  /**
	   * At 2 it lies outside the -1..1 range that signum yields, so it cannot be confused with an
	   * ordering result.
	   */
	  public static final int VERSION_ERROR= 2;
	  
	  
	  public CharSequence getVersionName() {
		  
		  	return "3.11.14L-DEBUG";
	  }
	  public int getRevision()
	  {
		  return 3833;
	  }
	  
	  public int getVersionCode() {
	  	return 3011014;
	  }
	  
	  public String getVersionNameAndCode()
	  {
		  // Produces "3.11.14L-DEBUG_rev3833".
		  return getVersionName().toString() + "_rev" + getRevision();
	  }
	  
	  public String stripRevision(String version)
	  {
		  if(version != null)
			{
			  	String revId = "_rev";
			  	int revIndex = version.indexOf(revId);
			  	
			  	// Requiring index > 0 leaves a string that starts with "_rev" unchanged;
			  	// "3.1_rev7" becomes "3.1".
			  	if(revIndex > 0)
			  	{
			  		version = version.substring(0, revIndex);
			  	}
			}
		  
		  return version;
	  }
	  
	  public int getRevision(String version)
	  {
		  int revision = 0;
		  
		  if(version != null)
			{
			  	String revId = "_rev";
			  	int revIndex = version.indexOf(revId);
			  	
			  	// Without "_rev" the revision is 0, and a suffix that is not a number gives -1:
			  	// "3.1_rev7" gives 7, "3.1_revx" gives -1.
			  	if(revIndex > 0)
			  	{
			  		String s = version.substring(revId.length() + revIndex);
			  		try
					{
			  			revision = Integer.parseInt(s);
					}
					catch (NumberFormatException e)
					{
						EventLog.add("exception: " + e);
						revision = -1;
					}
			  	}
			}
		  
		  return revision;
	  }
	  
	  public boolean isVersionValid(String version)
	  {
		  boolean result = true;
		  
			// A -1 revision marks the string as invalid even when its version part is well formed.
			if(getRevision(version) == -1)
			{
				result = false;
			}

			String s = stripRevision(version);
		  	
			if(s == null)
		  	{
		  		result = false;
		  	}
		  	else if(!s.matches("[0-9]+(\\.[0-9]+)*"))
		  	{
		  		result = false;
		  	}
		  	
		  	return result;
	  }
	  
	  public int compareVersions(String newVersion)
	  {
		  int result = VERSION_EQUAL;
		  
		  // Cuts from the first character that is neither a digit nor a dot: "3.11.14L-DEBUG"
		  // becomes "3.11.14".
		  String currVersion = getVersionName().toString().replaceAll("[^0-9.].*$", "");
		  		  
		  int currRev;
		  int newRev = 0;
		  
		  if(!isVersionValid(currVersion) || !isVersionValid(newVersion))
		  {
			  result = VERSION_ERROR;
		  }

		  if(result != VERSION_ERROR)
		  {
		  	newRev = getRevision(newVersion);
		  	
		  	String s = stripRevision(newVersion);

		  	String[] vals1 = currVersion.split("\\.");
		  	String[] vals2 = s.split("\\.");
		  	int i = 0;

		  	// Find first difference
		  	while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
		  	{
		  		i++;
		  	}
			// Compare first difference
		  	if (i < vals1.length && i < vals2.length)
		  	{
		  		try
				{
		  			// Parts compare as numbers, so "014" equals "14"; a part too large for int
		  			// throws, and result stays VERSION_EQUAL.
		  			int diff = Integer.valueOf(vals2[i]).compareTo(Integer.valueOf(vals1[i]));
		  			result = Integer.signum(diff);
				}
				catch (NumberFormatException e)
				{  
					EventLog.add("exception: " + e);
				}			
		  	}
		  	else 
		  	{
		  		result = Integer.signum(vals2.length - vals1.length);
		  	}
		  }
		  
		  // If it is the same app version then compare revision
		  if(result == 0)
		  {
			  currRev = getRevision();		  
			  result = Integer.signum(newRev - currRev);		  
		  }
		  
		  return result;
	  }
	  
	  public String getApkName(String version)
	  {
		  String apkName = "CareApp_" + version + ".apk";
		  return apkName;
	  }	

	/**
	 * Orders two caller-given versions like compareVersions, but strips the revision only from
	 * newVersion and never compares revisions.
	 */
	public int compareLockVersions(String currVersion, String newVersion) {
		int result = VERSION_EQUAL;

		if (!isVersionValid(currVersion) || !isVersionValid(newVersion)) {
			result = VERSION_ERROR;
		}

		if (result != VERSION_ERROR) {
			String s = stripRevision(newVersion);

			String[] vals1 = currVersion.split("\\.");
			String[] vals2 = s.split("\\.");
			int i = 0;

			// Find first difference
			while (i < vals1.length && i < vals2.length
					&& vals1[i].equals(vals2[i])) {
				i++;
			}
			// Compare first difference
			if (i < vals1.length && i < vals2.length) {
				try {
					int diff = Integer.valueOf(vals2[i]).compareTo(
							Integer.valueOf(vals1[i]));
					result = Integer.signum(diff);
				} catch (NumberFormatException e) {
					EventLog.add("exception: " + e);
				}
			} else {
				result = Integer.signum(vals2.length - vals1.length);
			}
		}

		return result;
	}

}
