/*
 * Builds HTML diagnostic reports and mails them: a device and session summary from gatherLogData
 * or gatherData is followed by the in-memory event log from EventLog. Each send method builds its
 * subject from the logged-in user's name, the stored phone preference and the current time. Some
 * variants then send a second mail carrying an image file, which is deleted afterwards. Send
 * failures are caught and not reported to the caller. The version helpers read the package's
 * versionName and versionCode for the report header.
 */
package se.evvitor.sttmobile.log;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Date;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.BuildConfig;
import se.evvitor.sttmobile.Dm80ProxyWithDualConnections;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.activity.ActivityWithSession;
import se.evvitor.sttmobile.data.StoredSettings;
import se.evvitor.sttmobile.storage.LoggedInUser;
import se.evvitor.sttmobile.storage.SettingsStorage;
import se.evvitor.sttmobile.util.CalendarUtil;

// Functionality for sending log information (per Mail) 
public class LogHandler {
    /**
     * Sends the summary from the session-bound activity plus the event log, then a separate mail
     * with picture.jpg from the app's files directory attached.
     */
    public static void sendLogAsMail(ActivityWithSession activity) {
        LoggedInUser loggedInUser = LoggedInUser.getInstance();
        // The subject shows N/A when no user is logged in or the user object is missing.
        String user = "N/A";
        if (loggedInUser != null && loggedInUser.user != null)
            user = loggedInUser.user.name;
        String date = CalendarUtil.getTimeString();
        // Reads the raw phone setting (an empty string when unset) for the subject line. The body
        // instead uses the number from the stored settings.
        String phoneString = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext()).getString("setting_phone","").trim();
        String phone = phoneString;
        String body = gatherLogData(activity);

        String log = getEntries("<br/>");
        // The sender address and login both come from string resources, and the address is also
        // set as From.
        String fromEmail = ApplicationState.getContext().getString(R.string.username);
        String fromPassword = ApplicationState.getContext().getString(R.string.password);
        final Mail logMail = new Mail(fromEmail, fromPassword);
        logMail.set_subject("STT-logg user: " + user + " telnr: " + phone + " Tid: " + date);
        // The summary ends with a horizontal rule, so the event log lines follow it directly in
        // one HTML document.
        logMail.set_body("<html><body>" + body + log + "</body></html>");
        logMail.set_from(fromEmail);
        logMail.set_to(new String[]{"recipient.one@company.example", "recipient.two@company.example"});
        try {
        		// Any exception from sending is swallowed, so the attachment mail below is still
        		// attempted.
        		logMail.send();
        	} catch (Exception e) {}
        
        try {
            Mail logMailNew = new Mail(fromEmail, "PASSWORD_PLACEHOLDER");
            logMailNew.set_subject("STT-logg user: " + user + " telnr: " + phone + " Tid: " + date);
            logMailNew.set_from(fromEmail);
            logMailNew.set_to(new String[]{"recipient.one@company.example", "recipient.two@company.example"});
            String filePath = ApplicationState.getContext().getFilesDir().toString() + "/picture.jpg";
            
            logMailNew.set_body("N/A");
            // The image is deleted only if the attachment send returns without throwing; otherwise
            // it stays on disk.
            logMailNew.sendAttcahment(filePath);
            File file = new File(filePath);
            file.delete();
        }  catch (Exception e) {}
    }
	
	/**
	 * Works like sendLogAsMail but puts the caller's reason text between the summary and the event
	 * log, and in debug builds also sends the debug log file as an attachment.
	 */
	public static void sendLogAsMailWithText(ActivityWithSession activity, String TextToMail){
        LoggedInUser loggedInUser = LoggedInUser.getInstance();
        String user = "N/A";
        if (loggedInUser != null && loggedInUser.user != null)
            user = loggedInUser.user.name;
        String date = CalendarUtil.getTimeString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext());
        String phoneString = prefs.getString("setting_phone","").trim();
        String phone = phoneString;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<html><body>");
        stringBuilder.append(gatherLogData(activity));
        // The newline has no effect in HTML; the BR tag is what breaks the line.
        stringBuilder.append("Reason to mail : ").append(TextToMail).append("\n").append("<BR/>");
        stringBuilder.append(getEntries("<br/>"));
        stringBuilder.append("</body></html>");

        String fromEmail = ApplicationState.getContext().getString(R.string.username);
        String fromPassword = ApplicationState.getContext().getString(R.string.password);
        Mail logMail = new Mail(fromEmail, fromPassword);
        logMail.set_subject("STT-logg user: " + user + " telnr: " + phone + " Tid: " + date);
        logMail.set_body(stringBuilder.toString());
        logMail.set_from(fromEmail);
		logMail.set_to(new String[]{"recipient.one@company.example", "recipient.two@company.example"});
        try {
        	// The attachment send and the main send share one try. If attaching the file throws,
        	// the report itself is not sent and the exception is printed instead.
        	if (BuildConfig.DEBUG) {
        	    File root = Environment.getExternalStorageDirectory();
        	    // Same path that EventLog.writeToFile appends to in debug builds.
        	    File logFile = new File(root, "LogFile_NEW.txt");
        		logMail.sendAttcahment(logFile.getPath());
        	}
        	logMail.send();
        }  catch (Exception e) {
       	    System.out.println("mail sending failed: "+e);
       	    e.printStackTrace();
        }
        try {
            Mail mail = new Mail(fromEmail, fromPassword);
            mail.set_subject("STT-logg user: " + user + " telnr: " + phone + " Tid: " + date);
            mail.set_from(fromEmail);
            // The image mail goes to a different recipient list than the report.
            mail.set_to(new String[]{"recipient.one@company2.example", "recipient.two@company2.example"});
            String filePath = ApplicationState.getContext().getFilesDir().toString() + "/picture.jpg";
            
            mail.set_body("N/A");
            mail.sendAttcahment(filePath);
            if (filePath!=null) {
            	File file = new File(filePath);
            	if(file!=null)
            		file.delete();
            }
        }  catch (Exception e) {}
	}
	
    /**
     * Returns EventLog.getLog(), which always joins with a br tag whatever separator is passed.
     */
    private static String getEntries(String joiner) {
        return EventLog.getLog();
    }
    
    /**
     * Expects activity to be an Activity with a live session. It is cast to Activity for the
     * version lookup, and session(), getDm80Facade() and the stored settings are dereferenced
     * without null checks.
     */
    @SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi", "NewApi"})
    public static String gatherLogData(ActivityWithSession activity) {
        StringBuilder stringBuilder = new StringBuilder();
        StoredSettings settings = SettingsStorage.get().getStoredSettings();
        // 0 is the default when no login time has been stored, and the First logged in line is
        // then left out.
        Long longTime = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext()).getLong("logginTime", 0);
        stringBuilder.append("DM80-1: ").append(activity.session().getDm80Facade().getPrimaryAddress()).append("<BR/>");
        stringBuilder.append("DM80-1 Connected: ").append(activity.session().getDm80Facade().getPrimaryConnectionStatus()).append("<BR/>");
        stringBuilder.append("DM80-2: ").append(activity.session().getDm80Facade().getSecondaryAddress()).append("<BR/>");
        stringBuilder.append("DM80-2 Connected: ").append(activity.session().getDm80Facade().getSecondaryConnectionStatus()).append("<BR/>");
        stringBuilder.append("Phone No: ").append(settings.getPhoneNumber()).append("<BR/>");
        stringBuilder.append("User: ").append(activity.session().getUserName()).append("<BR/>");
        if (longTime != 0) {
            stringBuilder.append("First logged in: ").append(CalendarUtil.getFormattedDateTime(new Date(longTime))).append("<BR/>");
        }
        stringBuilder.append("<HR/>");
        // The cast selects the Activity overload of getVersionName.
        stringBuilder.append("Application Version: ").append(getVersionName((Activity) activity)).append("<BR/>");
        stringBuilder.append("Svn revision: ").append(getSvnRevisionName((Activity) activity)).append("<BR/>");
        stringBuilder.append("Phone Time: ").append(CalendarUtil.getFormattedDateTime(CalendarUtil.getTime())).append("<BR/>");
        // Phone/PDA specific data
        stringBuilder.append("Total Phone Memory: ").append(Runtime.getRuntime().totalMemory()).append("<BR/>");
        stringBuilder.append("Free Phone Memory: ").append(Runtime.getRuntime().freeMemory()).append("<BR/>");
        stringBuilder.append("Phone Model: ").append(android.os.Build.MODEL).append("<BR/>");
        stringBuilder.append("Android Version: ").append(android.os.Build.VERSION.SDK_INT).append("<BR/>");
        // Only this variant reports the application mode, taken from the session's settings.
        stringBuilder.append("CareApp mode: ").append(activity.session().getSettings().applicationMode).append("<BR/>");
        // The File free-space and total-space queries need API level 9, so older devices get no
        // storage lines.
        if(Build.VERSION.SDK_INT > 8){
        //Storage information
        stringBuilder.append("Free Memory: ").append(android.os.Environment.getRootDirectory().getFreeSpace()).append("<BR/>");
        stringBuilder.append("Card Free Memory: ").append(android.os.Environment.getExternalStorageDirectory().getFreeSpace()).append("<BR/>");
        // internal storage
        stringBuilder.append("Data partition Total Memory in bytes: ").append(Environment.getDataDirectory().getTotalSpace()).append("<BR/>");
        stringBuilder.append("Data partition Usable Memory in bytes: ").append(Environment.getDataDirectory().getUsableSpace()).append("<BR/>");
        // Long division by 1048576 (1024 × 1024) truncates. For example, 524,812,288 bytes gives
        // 500 MB.
        stringBuilder.append("Data partition Usable Memory in MB: ").append(Environment.getDataDirectory().getUsableSpace() / 1048576).append("<BR/>");
        }
        stringBuilder.append("<HR/>");
        return stringBuilder.toString();
    }


    /**
     * Context-based form of gatherLogData for callers without an ActivityWithSession. A null
     * facade or null settings just drop their lines, the user comes from LoggedInUser and appears
     * only when its name is non-null, and there is no application-mode line.
     */
    @SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi", "NewApi"})
    public static String gatherData(Dm80ProxyWithDualConnections dm80Facade, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        StoredSettings settings = SettingsStorage.get().getStoredSettings();
        Long longTime = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext()).getLong("logginTime", 0);
        
        if (dm80Facade != null) {
	        stringBuilder.append("DM80-1: ").append(dm80Facade.getPrimaryAddress()).append("<BR/>");
	        stringBuilder.append("DM80-1 Connected: ").append(dm80Facade.getPrimaryConnectionStatus()).append("<BR/>");
	        stringBuilder.append("DM80-2: ").append(dm80Facade.getSecondaryAddress()).append("<BR/>");
	        stringBuilder.append("DM80-2 Connected: ").append(dm80Facade.getSecondaryConnectionStatus()).append("<BR/>");
        }
        if (settings != null) {
        	stringBuilder.append("Phone No: ").append(settings.getPhoneNumber()).append("<BR/>");
        }
        // The User line is skipped unless the instance, its user and the name are all non-null.
        if (LoggedInUser.getInstance() != null && LoggedInUser.getInstance().user != null && LoggedInUser.getInstance().user.name != null)
        	stringBuilder.append("User: ").append(LoggedInUser.getInstance().user.name).append("<BR/>");
        if (longTime != 0) {
        	stringBuilder.append("First logged in: ").append(CalendarUtil.getFormattedDateTime(new Date(longTime))).append("<BR/>");
        }
        stringBuilder.append("<HR/>");
        // context may be null, in which case the helpers report N/A.
        stringBuilder.append("Application Version: ").append(getVersionName(context)).append("<BR/>");
        stringBuilder.append("Svn revision: ").append(getSvnRevisionName(context)).append("<BR/>");
        stringBuilder.append("Phone Time: ").append(CalendarUtil.getFormattedDateTime(CalendarUtil.getTime())).append("<BR/>");
        // Phone/PDA specific data
        stringBuilder.append("Total Phone Memory: ").append(Runtime.getRuntime().totalMemory()).append("<BR/>");
        stringBuilder.append("Free Phone Memory: ").append(Runtime.getRuntime().freeMemory()).append("<BR/>");
        stringBuilder.append("Phone Model: ").append(android.os.Build.MODEL).append("<BR/>");
        stringBuilder.append("Android Version: ").append(android.os.Build.VERSION.SDK_INT).append("<BR/>");
        if(Build.VERSION.SDK_INT > 8){
	        //Storage information
	        stringBuilder.append("Free Memory: ").append(android.os.Environment.getRootDirectory().getFreeSpace()).append("<BR/>");
	        stringBuilder.append("Card Free Memory: ").append(android.os.Environment.getExternalStorageDirectory().getFreeSpace()).append("<BR/>");
	        // internal storage
	        stringBuilder.append("Data partition Total Memory in bytes: ").append(Environment.getDataDirectory().getTotalSpace()).append("<BR/>");
	        stringBuilder.append("Data partition Usable Memory in bytes: ").append(Environment.getDataDirectory().getUsableSpace()).append("<BR/>");
	        stringBuilder.append("Data partition Usable Memory in MB: ").append(Environment.getDataDirectory().getUsableSpace() / 1048576).append("<BR/>");
        }
        stringBuilder.append("<HR/>");
        return stringBuilder.toString();
    }
    
    /**
     * Returns N/A for a null activity, the fixed fallback text when the package lookup fails, and
     * otherwise the manifest versionName.
     */
    private static CharSequence getVersionName(Activity activity) {
    	String version = "N/A";
        if(activity!=null){	        
	        version = "Okänd version.";
	        try {
	            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
	            version = pInfo.versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	        }
        }
        return version;
    }
    
    /**
     * Reports the integer versionCode as text, so 42 becomes "42". It has the same null and
     * lookup-failure fallbacks as getVersionName.
     */
    private static CharSequence getSvnRevisionName(Context context) {
    	String version = "N/A";
        if(context!=null){	        
	        version = "Okänd revision.";
	        try {
	            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	            version = ""+pInfo.versionCode;
	        } catch (PackageManager.NameNotFoundException e) {
	        }
        }
        return version;
    }
    
    /**
     * Context overload used by gatherData. It gives the same results as the Activity overload.
     */
    private static CharSequence getVersionName(Context context) {
    	String version = "N/A";
        if(context!=null){	 
        	version = "Okänd version.";
       		try {
       			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
       			version = pInfo.versionName;
       		} catch (PackageManager.NameNotFoundException e) {
       		}
        }
        return version;
    }
    
    /**
     * Sends the report built by gatherData, which needs no activity. No image mail follows, and
     * errors are dropped.
     */
    public static void sendLogToPhone(Dm80ProxyWithDualConnections dm80Facade, Context context) {
        LoggedInUser loggedInUser = LoggedInUser.getInstance();
        String user = "N/A";
        if (loggedInUser != null && loggedInUser.user != null)
            user = loggedInUser.user.name;
        String date = CalendarUtil.getTimeString();
        String phoneString = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext()).getString("setting_phone","").trim();
        String phone = phoneString;
        String body = gatherData(dm80Facade, context);
        String log = getEntries("<br/>");
        String fromEmail = ApplicationState.getContext().getString(R.string.username);
        String fromPassword = ApplicationState.getContext().getString(R.string.password);
        final Mail logMail = new Mail(fromEmail, fromPassword);
        logMail.set_subject("STT-logg user: " + user + " telnr: " + phone + " Tid: " + date);
        logMail.set_body("<html><body>" + body + log + "</body></html>");
        logMail.set_from(fromEmail);
        logMail.set_to(new String[]{"recipient.one@company.example", "recipient.two@company.example"});
        try {
        		logMail.send();
        	} catch (Exception e) {}
    }
    
    /**
     * Sends the report as sendLogAsMail does, then mails the caller-supplied file and deletes it.
     */
    public static void sendLogLock(ActivityWithSession activity, String sFileName) {
        LoggedInUser loggedInUser = LoggedInUser.getInstance();
        String user = "N/A";
        if (loggedInUser != null && loggedInUser.user != null)
            user = loggedInUser.user.name;
        String date = CalendarUtil.getTimeString();
        String phoneString = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getContext()).getString("setting_phone","").trim();
        String phone = phoneString;
        String body = gatherLogData(activity);

        String log = getEntries("<br/>");
        String fromEmail = ApplicationState.getContext().getString(R.string.username);
        String fromPassword = ApplicationState.getContext().getString(R.string.password);
        Mail logMailNoPicture = new Mail(fromEmail, fromPassword);
        logMailNoPicture.set_subject("STT-logg user: " + user + " telnr: " + phone + " Tid: " + date);
        logMailNoPicture.set_body("<html><body>" + body + log + "</body></html>");
        logMailNoPicture.set_from(fromEmail);
        logMailNoPicture.set_to(new String[]{"recipient.one@company.example", "recipient.two@company.example"});
        try {
        		// A failure of the log mail doesn't stop the file mail below.
        		logMailNoPicture.send();
        	} catch (Exception e) {}
        // Sending with picture
        try {
            Mail mail = new Mail(fromEmail, fromPassword);
            mail.set_subject("STT-logg user: " + user + " telnr: " + phone + " Tid: " + date);
            mail.set_from(fromEmail);
            mail.set_to(new String[]{"recipient.one@company2.example", "recipient.two@company2.example"});
            // sFileName is used as given. The file is removed only when the attachment send does
            // not throw.
            String filePath = sFileName;
            mail.set_body("N/A");
            mail.sendAttcahment(filePath);
            if (filePath!=null) {
            	File file = new File(filePath);
            	if(file!=null)
            		file.delete();
            }
        }  catch (Exception e) {}
    }
}
