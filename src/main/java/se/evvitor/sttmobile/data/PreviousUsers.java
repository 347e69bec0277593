/*
 * Keeps a short list of recent user names in a private app file, one name per line. saveUser reads
 * the file, puts a new name at the front and rewrites the file, keeping at most MAX_USERS_TO_STORE
 * names. getUsersFromFile reads the names back, reversed if asked. I/O errors are logged, not
 * thrown.
 */
package se.evvitor.sttmobile.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import se.evvitor.sttmobile.log.EventLog;

public class PreviousUsers
{

	private static int MAX_USERS_TO_STORE = 5;

	private static String FILENAME_PREFIX = "Users";
	private static String FILENAME = "userNames.store";

	public static Vector<String> getUsersFromFile(boolean lastUsedFirst, Context context)
	{
		Vector<String> users = new Vector<String>();
		
		try
		{
			File root = context.getDir(FILENAME_PREFIX, Context.MODE_PRIVATE);
			
			File logFile = new File(root, FILENAME);
			FileReader fileReader = new FileReader(logFile);
			BufferedReader in = new BufferedReader(fileReader, 16 * 1024);
			
			// The loop starts with an empty line, which is only logged. Then each line is read
			// until readLine returns null, and blank lines are skipped.
			for (String currentLine = ""; currentLine != null; currentLine = in.readLine())
			{
				if (currentLine != "" && currentLine.length() > 0)
				{
					users.add(currentLine);
				}
				
				EventLog.add(currentLine);
			}
			
			in.close();
		}
		
		catch (IOException e)
		{
			// A missing file throws FileNotFoundException, an IOException, so the result is simply
			// an empty list.
			EventLog.add("errorMessage, reading: " + e.getMessage());
		}
		
		if (lastUsedFirst)
		{
			users = flipList(users);
		}
		
		return users;
	}
	
	private static Vector<String> flipList(Vector<String> l1)
	{
		Vector<String> l2 = new Vector<String>();
		for (int pos = l1.size() - 1; pos >= 0; pos--)
		{
			l2.add(l1.get(pos));
		}
		return l2;
	}
	
	public static Vector<String> addUniqueToList(String user, Vector<String> users)
	{
		if (user != "")
		{
			boolean hasRemoved = false;
			for (int pos = 0; pos < users.size(); pos++)
			{
				EventLog.add(users.get(pos));
				
				// An existing name stops the search and leaves the list unchanged. Only a name not
				// yet present is inserted at index 0.
				if (users.get(pos).equals(user))
				{
					EventLog.add("User " + users.get(pos).equals(users));
					EventLog.add("Remove " + pos);
					hasRemoved = true;
					break;
				}
			}
			
			if (!hasRemoved)
			{
				users.add(0, user);
			}
			
			return users;
		}
		
		return users;
	}
	
	public static void saveUser(String userName, Context context)
	{
		Vector<String> users = getUsersFromFile(false, context);
		
		users = addUniqueToList(userName, users);
		
		try
		{
			File root = context.getDir(FILENAME_PREFIX, Context.MODE_PRIVATE);
			
			File logFile = new File(root, FILENAME);
			// Overwrites the file each time. For example, with A, B, C, D, E stored, saving F
			// writes F, A, B, C and D, and E drops out.
			FileWriter fileWriter = new FileWriter(logFile, false);
			BufferedWriter out = new BufferedWriter(fileWriter, 8192);
			
			for (int pos = 0; pos < users.size() && pos < MAX_USERS_TO_STORE; pos++)
			{
				out.write(users.get(pos));
				out.newLine();
			}
			out.close();
		}
		
		catch (IOException ex)
		{
			EventLog.addError("Failed writing to file.", ex);
		}
	}
	
	
}
