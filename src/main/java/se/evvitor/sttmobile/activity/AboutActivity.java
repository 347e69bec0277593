/*
 * Shows an about screen whose content depends on the launching intent. With the boolean extra
 * LockApp set, the version text view gets a multi-line summary of version, revision, the two dm80
 * settings and the phone number read from default shared preferences. Otherwise it shows the
 * version name, with the revision in a separate view. The VersionLoader is created in onCreate and
 * supplies version name and revision to both paths, so it must exist before getinfo runs; the OK
 * button closes the screen.
 */
package se.evvitor.sttmobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.ui.TitleBarHelper;

public class AboutActivity extends Activity implements OnClickListener {

	/**
	 * Created in onCreate before any text is set; getinfo relies on it being non-null.
	 */
	private VersionLoader mVersionLoader;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) { 	 
		super.onCreate(savedInstanceState);
		
		super.onCreate(savedInstanceState);
		mVersionLoader = new VersionLoader(this);
		setContentView(R.layout.about_dialog);
		TitleBarHelper.updateTitle(this);
		Button ok = (Button) findViewById(R.id.about_ok);
		ok.setOnClickListener(this);
		TextView tvVersion = (TextView) findViewById(R.id.version_text);
		Intent intent   	= getIntent();
		// A missing intent or an absent LockApp extra counts as false, which selects the short
		// version-plus-revision display.
		if(intent!= null && intent.getBooleanExtra("LockApp", false)){
			// Left gravity and a smaller text size fit the multi-line summary built by getinfo.
			tvVersion.setText(getinfo()); 
			tvVersion.setTextSize(16);
			tvVersion.setGravity(Gravity.LEFT);
		} else {
			tvVersion.setText(mVersionLoader.getVersionName()); 
			// The revision view is only filled on this path; in LockApp mode the revision goes
			// into the version text instead.
			final TextView tvRev = (TextView) findViewById(R.id.revision_text);
			tvRev.setText("Rev " + mVersionLoader.getRevision());
		}

	}
	
	/**
	 * Builds the version and revision line, then each non-empty dm80 setting, then the phone
	 * number. Every line but the phone line ends in a newline. For example, with only
	 * setting_dm80_2 filled, the result is the version line followed by the DM802 line, each
	 * ending in a newline.
	 */
	public String getinfo(){
		StringBuilder s         	= new StringBuilder();
		String versionName     	= mVersionLoader.getVersionName().toString();
		
		
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ApplicationState.getContext());
		// Only the phone number is trimmed, so a value of just spaces counts as empty here; the
		// dm80 values are tested untrimmed.
		final String phoneNumber = settings.getString("setting_phone", "").trim();
		final String dm801       = settings.getString("setting_dm80_1", "");
		final String dm802       = settings.getString("setting_dm80_2", "");
		
		s.append(getString(R.string.version) + ": " + versionName);
		s.append(" rev " + mVersionLoader.getRevision() );
		s.append("\n");
		if(!TextUtils.isEmpty(dm801)){
			s.append(getString(R.string.DM801) + " " + dm801);
			s.append("\n");
		}	
		if(!TextUtils.isEmpty(dm802)){
			s.append(getString(R.string.DM802)+ " " +dm802);
			s.append("\n");
		}
	
		if(!TextUtils.isEmpty(phoneNumber)){
			s.append(getString(R.string.phn)+ " " +phoneNumber);
		} 
		
		return s.toString();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.about_ok) {
			finish();
		}
	}

}
