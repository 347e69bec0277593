/*
 * Lets the logged-in user stamp the start and stop of work. It keeps the user name, a status of
 * "start" or "stop", and the start and stop times as epoch millis in the default
 * SharedPreferences, and each stamp also sends a WORK_START or WORK_STOP RegistrationMessage
 * through the session's registration handler. On create, saved state is restored only when the
 * stored user is the current one: a running shift shows its start and the time elapsed so far, a
 * stop within 12 hours of the start shows end and duration, and otherwise user and status are
 * cleared. Durations come from formatting times as "dd MMM HH:mm" and parsing them back, so
 * seconds are dropped.
 */
package se.evvitor.sttmobile.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.RegistrationMessage;
import se.evvitor.sttmobile.util.CalendarUtil;

public class TimeStampActivity extends SttMobileLockActivity{

	private Vibrator mVibrator;
	private TextView mWorkStatus, mDiffText;
	private SharedPreferences mPrefs;
	private Button mCancelButton;
	private ImageView mStartButton, mStopButton;
	private static final String WORK_TIME_START = "time_start";
	private static final String WORK_TIME_STOP = "time_stop";	
	private static final String USER = "user";
	/**
	 * The value stored under WORK_STATUS while a shift runs; STOP is stored after it ends, and an
	 * empty string means no saved state.
	 */
	public static final String START = "start";
	private static final String STOP = "stop";
	public static final String WORK_STATUS = "work_status";
	
	@Override
	protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState);
		setContentView( R.layout.timestamp);

		mVibrator = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		

		// Initialize GUI
		mWorkStatus = (TextView) findViewById( R.id.working_status);
		mDiffText = (TextView) findViewById( R.id.diff);
		mStartButton = (ImageView) findViewById( R.id.start_time);
		mStopButton = (ImageView) findViewById( R.id.stop_time);
		mCancelButton = (Button) findViewById( R.id.back);
		
		// The empty default means no saved user, which never equals a real name, so saved times
		// are shown only to the user who stamped them.
		String user = mPrefs.getString(USER,"");
		if(user.equals(session().getUser().name))
		{
		// Display start time stamp if enabled
		String work_status = mPrefs.getString(WORK_STATUS,"");
		if(work_status.equals(START))
		{
			// getLong returns 0 when no start was ever stored, which formats as the epoch.
			long work_time_Not_Format = mPrefs.getLong(WORK_TIME_START, 0);
			String work_time = getFormattedTime(new Date(work_time_Not_Format));
			StringBuilder sb = new StringBuilder();
			// Takes the trailing "HH:mm" of the "dd MMM HH:mm" layout, whatever the month length:
			// "05 Mar 14:30" gives "14" and "30", so sb becomes "14:30".
			sb.append(work_time.substring(work_time.length() - 5, work_time.length() - 3));
			sb.append(":");
			sb.append(work_time.substring(work_time.length() - 2));
			SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM HH:mm");
					try
					{
						// Start and now both pass through the same year-less pattern, so their
						// difference depends only on day of month, hour and minute.
						Date date = sdf1.parse(work_time);
					 
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(date.getTime());
					 			 
				        // This string must match "dd MMM HH:mm"; if it does not, the
				        // ParseException is caught below and no duration is shown.
				        String time = CalendarUtil.getDateAndTimeString().trim();
					 
				        Calendar calendarNew = Calendar.getInstance();
					    calendarNew.setTimeInMillis(sdf1.parse(time).getTime());
				        long endTime = calendarNew.getTimeInMillis();
					    long startTime = calendar.getTimeInMillis();
					 
					    long timeDiff = endTime - startTime;
					 
					    // Example: timeDiff 93,900,000 ms gives min = 1565 % 60 = 5, hour = 26 %
					    // 24 = 2, day = 1, shown as "(1 d 2 h 5 m)".
					    long min = (timeDiff / (60 * 1000)) % 60;
					    long hour = (timeDiff / (60 * 60 * 1000)) % 24;
					    long day = (timeDiff / (24 * 60 * 60 * 1000));
					    
					    mWorkStatus.setText(getString(R.string.started)+ ": " + sb.toString());
					    
					    // The widest nonzero unit decides the layout: days show d h m, hours show
					    // h m, and anything shorter shows minutes only.
					    if(day>0)
				        	mDiffText.setText(getText(R.string.duration)+": "+"(" + day+" d "+hour+" h "+min+" m"+")");
				        else if(hour>0)
				        	mDiffText.setText(getText(R.string.duration)+": "+"(" + hour+" h "+min+" m"+")");
				        else
				        	mDiffText.setText(getText(R.string.duration)+": "+"("+min+" m"+")");
					    // Grey marks a shift that is still running; updateEndWorkTimeStatus uses
					    // black for a finished one.
					    mDiffText.setTextColor(getResources().getColor(R.color.grey3));
					    mDiffText.setVisibility(View.VISIBLE);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}

			mWorkStatus.setVisibility( View.VISIBLE);

			mStartButton.setEnabled(false);
			mStopButton.setEnabled(true);
		}
		else if(work_status.equals(STOP))
		{
			long work_time_Not_Format = mPrefs.getLong(WORK_TIME_START, 0);
			// get the current system calendar
		    Calendar cal = Calendar.getInstance();
		    // set the initial time
		    cal.setTimeInMillis(work_time_Not_Format);
		    // The long division runs before the value becomes a double, so whole hours are
		    // truncated: 11 h 59 m gives 11 and still passes the 12-hour check, which is measured
		    // from the start, not the stop.
		    double time_diff = (Calendar.getInstance().getTimeInMillis()-cal.getTimeInMillis())/(1000*60*60);
		    if(time_diff<12)
		    {
		    String work_time_start = getFormattedTime(new Date(work_time_Not_Format));
			
			long work_time_Not_Format_Stop = mPrefs.getLong(WORK_TIME_STOP, 0);
			String work_time_stop = getFormattedTime(new Date(work_time_Not_Format_Stop));
			StringBuilder sb = new StringBuilder();
			// Fixed offsets read hour and minute from the formatted stop time: "05 Mar 14:30"
			// gives "14" and "30".
			sb.append(work_time_stop.substring(7, 9));
			sb.append(":");
			sb.append(work_time_stop.substring(10, 12));
			//Update End Time and Duration
			updateEndWorkTimeStatus(work_time_stop, work_time_start, sb.toString());
			mWorkStatus.setVisibility( View.VISIBLE);

			mStopButton.setEnabled(false);
			mStartButton.setEnabled(true);
		    }	
		    else
		    {
		    // A stop more than 12 hours after its start is dropped: user and status are cleared,
		    // the stored times are left, and only Stop is disabled.
		    updatePreference(USER, "", mPrefs);
		    updatePreference(WORK_STATUS, "", mPrefs);
		    mStopButton.setEnabled(false);
		    }
		}
		}
		else
		{
			// Saved state belongs to another user or to none, so it is cleared the same way.
			updatePreference(USER, "", mPrefs);
		    updatePreference(WORK_STATUS, "", mPrefs);
		    mStopButton.setEnabled(false);
		}

		mStartButton.setOnClickListener( new View.OnClickListener()
		{			
			public void onClick(View v) 
			{
				// The label shows the current hour and minute, while the stored start comes from
				// getDateWithoutSeconds.
				String time = CalendarUtil.getHourMinutes();
				mWorkStatus.setText(getString(R.string.started)+ ": " + time);
				mVibrator.vibrate( 600);
				// Preferences are committed before the message is built, so the local state is
				// kept even when sending throws.
				updatePreference(USER,session().getUser().name, mPrefs);
				updatePreference(WORK_STATUS,START, mPrefs);
				Date timeDate = CalendarUtil.getDateWithoutSeconds();
				updatePreference(WORK_TIME_START, timeDate, mPrefs);
				mWorkStatus.setVisibility( View.VISIBLE);
				mStartButton.setEnabled(false);
				mStopButton.setEnabled(true);
				mDiffText.setVisibility(View.INVISIBLE);

				// Any exception from building or sending is printed and swallowed; the screen
				// already shows the shift as started.
				try
				{
					RegistrationMessage message = new RegistrationMessage();
					message.eventType = "WORK_START";
					message.visitStartTime = timeDate;
					message.teamID = session().getUser().teamId;
					message.personellID = session().getPersonnelId();
					session().getRegMsgHandler().sendRegistrationMessage(message);
				} 
				catch (Exception e) 
				{ 
					e.printStackTrace(); 
				} 				
			}
		});
		
		mStopButton.setOnClickListener( new View.OnClickListener()
		{			
			public void onClick(View v) 
			{
				String time = CalendarUtil.getHourMinutes();
				// A repeat index of -1 plays the vibration pattern once.
				mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
				updatePreference(USER,session().getUser().name, mPrefs);
				updatePreference(WORK_STATUS,STOP, mPrefs);
				//Get Time
				Date enddate = CalendarUtil.getDateWithoutSeconds();
				updatePreference(WORK_TIME_STOP, enddate, mPrefs);
				mWorkStatus.setVisibility( View.VISIBLE);
				mStopButton.setEnabled(false);
				mStartButton.setEnabled(true);
				
				// This reads the start saved by the Start button, possibly in an earlier run, or 0
				// when none was saved.
				long work_time_start = mPrefs.getLong(WORK_TIME_START, 0);
				//Update End Time and Duration
				updateEndWorkTimeStatus(getFormattedTime(enddate),getFormattedTime(new Date(work_time_start)), time);
				
				try
				{
					SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM HH:mm");
					Date startDate = new Date(work_time_start);
					
					RegistrationMessage message = new RegistrationMessage();
					message.eventType = "WORK_STOP";
					// The stop message carries both the start and the stop time, unlike the start
					// message.
					message.visitStartTime = startDate;
					message.visitStopTime = enddate;
					message.teamID = session().getUser().teamId;
					message.personellID = session().getPersonnelId();
					session().getRegMsgHandler().sendRegistrationMessage(message);
				} 
				catch (Exception e) 
				{ 
					e.printStackTrace(); 
				} 	
				
			}
		});		
		

		mCancelButton.setOnClickListener( new View.OnClickListener()
		{			
			public void onClick(View v) 
			{
				finish();
			}
		});
	}
	
	// Update status using sharedpreference string
	private void updatePreference( String key, String value, SharedPreferences sharedPreferences)
	{
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putString( key, value);
	    // commit writes synchronously, so the value is already stored when onCreate or a click
	    // handler reads it back.
	    editor.commit();
	}

	// Update status using sharedpreference date value
	private void updatePreference( String key, Date value, SharedPreferences sharedPreferences)
	{
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    // Dates are kept as epoch millis so that getLong can read them back into a Date.
	    editor.putLong( key, value.getTime());
	    editor.commit();
	}
	
	//Update End time and Duration
	private void updateEndWorkTimeStatus( String end_time, String start_time, String time)
	{
		// Parses the end and start strings, splits their difference into days, hours and minutes
		// as onCreate does, and shows "ended" with the given time; on a ParseException neither
		// text view changes.
		try
		{
			SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM HH:mm");
			Date date = sdf1.parse(end_time);
		 
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date.getTime());
				    
		    Calendar calendarstart = Calendar.getInstance();
			Date dateNew = sdf1.parse(start_time);
			calendarstart.setTimeInMillis(dateNew.getTime());
					    
	        long endTime = calendar.getTimeInMillis();
		    long startTime = calendarstart.getTimeInMillis();
		 
		    long timeDiff = endTime - startTime;
		 
		    long min = (timeDiff / (60 * 1000)) % 60;
		    long hour = (timeDiff / (60 * 60 * 1000)) % 24;
		    long day = (timeDiff / (24 * 60 * 60 * 1000));
		    
		    mWorkStatus.setText(getString(R.string.ended)+ ": " + time);        
		    
		    if(day>0)
		    	mDiffText.setText(getText(R.string.duration)+": "+"(" + day+" d "+hour+" h "+min+" m"+")");
		    else if(hour>0)
		    	mDiffText.setText(getText(R.string.duration)+": "+"(" + hour+" h "+min+" m"+")");
		    else
		    	mDiffText.setText(getText(R.string.duration)+": "+"("+min+" m"+")");		    
		    mDiffText.setTextColor(getResources().getColor(R.color.black));
		    mDiffText.setVisibility(View.VISIBLE);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The default locale names the month, and a new formatter is made on each call, so the output
	 * parses back with the same pattern in the same locale.
	 */
	public static String getFormattedTime (Date dt) 
	{
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM HH:mm");
		return sdf1.format(dt);
	}	

}
