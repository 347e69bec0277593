/*
 * Persists settings in two ways. A serialized SessionSettings object goes to a file named
 * "SessionSettings" in a private app directory, and StoredSettings is built from the default
 * shared preferences. get hands out one lazily created instance. getStoredSettings loads the
 * preferences on first use and caches them. deleteAllStoredSettings uses the context saved by
 * loadSettings(Context), so it depends on that method having run first, directly or through
 * getStoredSettings.
 */
package se.evvitor.sttmobile.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.acra.ErrorReporter;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.data.SessionSettings;
import se.evvitor.sttmobile.data.StoredSettings;
import se.evvitor.sttmobile.log.EventLog;

public class SettingsStorage {

	private static SettingsStorage onlyInstance;

	private String FILENAME_PREFIX = "SettingsStorage";
	private StoredSettings settings;

	private File getSettingsStorageDir() {
		Context context = ApplicationState.getContext();
		return context.getDir(FILENAME_PREFIX, Context.MODE_PRIVATE);
	}

	/**
	 * Any existing file is deleted before the File is returned, so store always writes to a
	 * freshly created file.
	 */
	private File getSessionSettingsFile() throws IOException {
		File f = new File(getSettingsStorageDir(), "SessionSettings");

		try {
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception e) {

		}

		return f;
	}

	public SessionSettings loadSettings() {
		SessionSettings data = new SessionSettings();
		ObjectInputStream ois;

		try {
			File dir = getSettingsStorageDir();

			EventLog.add(dir.listFiles().toString());

			// Each file in the directory is read in turn, and the last one read wins. An exception
			// ends the loop and returns what was read before it, or a new empty SessionSettings.
			for (String file : dir.list()) {

				File f = new File(dir, file);

				ois = new ObjectInputStream(new FileInputStream(f));

				data = (SessionSettings) ois.readObject();

				ois.close();
			}
		} catch (Exception e) {
			EventLog.addError("Failed to load SessionSettings .", e);
		}

		return data;
	}

	public void store(SessionSettings ss) {
		EventLog.add("SettingsStorage store");
		try {
			File f = getSessionSettingsFile();

			ObjectOutputStream oos;
			oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(ss);

			oos.close();
		} catch (IOException e) {
			EventLog.addError("Failed to save session settings. " + e, e);
		}
	}

	public void delete() {

		File f = new File(getSettingsStorageDir(), "SessionSettings");
		try {
			if (f.exists()) {
				f.delete();
			}

		} catch (Exception e) {

		}

	}

	public static SettingsStorage get() {

		if (onlyInstance == null) {
			onlyInstance = new SettingsStorage();
		}

		return onlyInstance;
	}

	private Context mContext;

	/**
	 * Besides caching the phone number, this adds it to the error reporter's custom data, so later
	 * crash reports carry it.
	 */
	public void loadSettings(Context c) {
		mContext = c;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);

		settings = new StoredSettings();

		settings.setPhoneNumber(prefs.getString("setting_phone", ""));

		ErrorReporter.getInstance().putCustomData("PhoneNumber",
				prefs.getString("setting_phone", ""));
	}

	public StoredSettings getStoredSettings() {

		// Loads the stored settings from the shared preferences of the application context.
		if (settings == null)
			loadSettings(ApplicationState.getContext());

		return settings;
	}

	public void setSettings(StoredSettings settings) {

	}

	/**
	 * The keys are set to empty strings rather than removed, and the cached settings object is
	 * kept, so getStoredSettings returns the old values until loadSettings runs again.
	 */
	public void deleteAllStoredSettings() {
		try {
			EventLog.add("Removing all stored settings...");

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			SharedPreferences.Editor edit = prefs.edit();

			edit.putString("setting_dm80_1", "");
			edit.putString("setting_dm80_2", "");
			edit.putString("setting_phone", "");

			edit.commit();

		} catch (Exception e) {

			EventLog.addError("Failed to remove all stored settings.", e);
		}
	}
}
