/*
 * Routes scanned NFC tags to a chosen activity while the current activity is in the foreground.
 * Each constructor marks the handler compatible only when the API level is above 9 and a default
 * adapter exists, and caches that adapter. enableForeground builds the target intent from
 * openClass, wraps it in a PendingIntent and registers foreground dispatch with four tag
 * technologies. disableForeground unregisters it. Any exception while enabling clears
 * nfcCompatible, so later enable and disable calls do nothing.
 */
package se.evvitor.sttmobile.tag;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;

import se.evvitor.sttmobile.activity.AlarmActivity;
import se.evvitor.sttmobile.activity.NfcTagViewer;
import se.evvitor.sttmobile.activity.TagRegistrationActivity;
import se.evvitor.sttmobile.activity.VisitActivity;
import se.evvitor.sttmobile.log.EventLog;

public class NfcIntentHandler {
    /**
     * Values for openClass. Any value other than 1, 2 or 3, including 0, falls through to
     * NfcTagViewer.
     */
    public static int INTENT_NFC_TAG_VIEWER = 0;
    public static int INTENT_VISIT_ACTIVITY = 1;
    public static int INTENT_ALARM_ACTIVITY = 2;
    public static int INTENT_REGISTER_NFC_TAG = 3;
    
    Activity activity;
    NfcAdapter nfcAdapter;
    boolean nfcCompatible = false;
    IntentFilter[] intentFiltersArray;
    PendingIntent pendingIntent;
    String[][] techListsArray;
    int openClass;
    /**
     * Sent as both an extra and a data URI, but only to the visit and tag-viewer targets.
     */
    boolean ignoreTag;
    public NfcIntentHandler(Activity activity,int openClass) {
        this.openClass = openClass;
        this.activity = activity;
        ignoreTag = false;
        nfcCompatible = false;
        int sdkversion = Integer.parseInt(Build.VERSION.SDK);
        if((sdkversion>9)&&(NfcAdapter.getDefaultAdapter(activity.getApplicationContext()) != null))
        {
            nfcCompatible = true;
        }
        if(nfcCompatible)
        {
            nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        }

    }
    /**
     * Same as the two-argument constructor, except that it stores the caller's ignoreTag instead
     * of false.
     */
    public NfcIntentHandler(Activity activity,int openClass,boolean ignoreTag) {
        this.ignoreTag = ignoreTag;
        this.openClass = openClass;
        this.activity = activity;
        nfcCompatible = false;
        int sdkversion = Integer.parseInt(Build.VERSION.SDK);
        if((sdkversion>9)&&(NfcAdapter.getDefaultAdapter(activity.getApplicationContext()) != null))
        {
            nfcCompatible = true;
        }
        if(nfcCompatible)
        {
            nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        }

    }
    /**
     * Each inner array is its own tech list, so a tag that supports any one of NfcF, NfcA, NfcB or
     * NfcV is matched.
     */
    public static String[][] getTechListArray(){
        return new String[][] {new String[] {NfcF.class.getName()}
        ,new String[] {NfcA.class.getName()}
        ,new String[] {NfcB.class.getName()}
        ,new String[] {NfcV.class.getName()}
        };
    }
    public void enableForeground()
    {
        Intent intent;

        if(!nfcCompatible) return;
        try{
            if(openClass==INTENT_VISIT_ACTIVITY)
            {
                intent = new Intent(this.activity,VisitActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance at the top and hands it
                // the tag through onNewIntent instead of starting a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("ignoreTag",ignoreTag);
                // Extras are ignored when intents are compared, but data is not, so this URI keeps
                // the true and false variants as separate PendingIntents under request code 0.
                intent.setData(Uri.fromParts("ignoreTag", "" + ignoreTag, null));
            }
            else if(openClass==INTENT_ALARM_ACTIVITY)
            {
                intent = new Intent(this.activity,AlarmActivity.class);
                intent.putExtra("LoadAvikkelse",true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

            }
            else if(openClass==INTENT_REGISTER_NFC_TAG)
            {
                intent = new Intent(this.activity,TagRegistrationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            else
            {
                intent = new Intent(this.activity,NfcTagViewer.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("ignoreTag",ignoreTag);
                intent.setData(Uri.fromParts("ignoreTag", "" + ignoreTag, null));
            }

            // FLAG_UPDATE_CURRENT overwrites the extras of a matching PendingIntent that already
            // exists.
            pendingIntent = PendingIntent.getActivity(activity, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Foreground dispatch has to be enabled while the activity is in the foreground. Any
            // exception it throws is caught below.
            this.nfcAdapter.enableForegroundDispatch(this.activity,  pendingIntent, null,

                    getTechListArray());
        }
        catch (Exception e) {
            // After a failure the handler behaves as incompatible, so disableForeground will not
            // call the adapter.
            nfcCompatible = false;
            EventLog.addError("Not NFC compatible or other error:", e);
        }

    }
    /**
     * Callers pair this with enableForeground. It only reaches the adapter while nfcCompatible is
     * still true.
     */
    public void disableForeground()
    {
        if(nfcCompatible)
        { 
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }
}
