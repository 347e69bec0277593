/*
 * Runs the steps by hiding and showing fragments that are tagged by page key, with the fixed tag
 * "review" for the last step. Page fragments report their typed values through callbacks into four
 * fields. These fields, the model and the step index go into the instance state, so a recreated
 * activity continues where it stopped. updateBottomBar runs after every step change and every
 * model callback, so Next and Done follow each page's state.
 */
package se.evvitor.sttmobile.wizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import java.util.List;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.activity.SttMobileActivity;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.SettingsStorage;
import se.evvitor.sttmobile.ui.PageFragmentCallbacks;
import se.evvitor.sttmobile.wizard.model.AbstractWizardModel;
import se.evvitor.sttmobile.wizard.model.ModelCallbacks;
import se.evvitor.sttmobile.wizard.model.Page;

/**
 * The settings wizard: welcome, server addresses, phone number and name, then a review step. All
 * steps are added at once and only the current one is shown, so each keeps what was typed in it.
 * Done stores the values in the default preferences and hands the addresses to the session.
 */
public class MainActivity extends SttMobileActivity implements PageFragmentCallbacks, ModelCallbacks {

	/**
	 * Preference keys, also used as the keys for these values in the saved instance state.
	 */
	public static final String KEY_DM80_1 = "setting_dm80_1", KEY_DM80_2 = "setting_dm80_2";
	public static final String KEY_PHONE = "setting_phone", KEY_PHONE_NAME = "phone_name";
	private static final String STATE_MODEL = "model", STATE_CURRENT = "current";
	private static final String TAG_REVIEW = "review";

	private AbstractWizardModel mWizardModel;
	/**
	 * The flattened pages; its size is also the index of the review step.
	 */
	private List<Page> mCurrentPageSequence;
	/**
	 * Index of the shown step; the review step comes after the last page.
	 */
	private int mCurrent = 0;
	private Button mNextButton;
	private Button mPrevButton;

	// Values as the page fragments report them.
	private String mServerAddress = "", mSecondServerAddress = "", mPhoneNumber = "", mPhoneName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The model must exist before super.onCreate: restored page fragments look their page up
		// in it from their own onCreate.
		mWizardModel = new WizardModel(this);
		if (savedInstanceState != null) {
			mWizardModel.load(savedInstanceState.getBundle(STATE_MODEL));
			mCurrent = savedInstanceState.getInt(STATE_CURRENT);
			// getString gives null when a key is absent; saveSettings maps null to "" through
			// trimmed.
			mServerAddress = savedInstanceState.getString(KEY_DM80_1);
			mSecondServerAddress = savedInstanceState.getString(KEY_DM80_2);
			mPhoneNumber = savedInstanceState.getString(KEY_PHONE);
			mPhoneName = savedInstanceState.getString(KEY_PHONE_NAME);
		}
		super.onCreate(savedInstanceState);
		// Registered after super.onCreate and removed again in onDestroy.
		mWizardModel.registerListener(this);
		setContentView(R.layout.activity_main);
		mCurrentPageSequence = mWizardModel.getCurrentPageSequence();

		mNextButton = (Button) findViewById(R.id.next_button);
		mPrevButton = (Button) findViewById(R.id.prev_button);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On the review step the button is Done: save, then close the activity.
				if (mCurrent == mCurrentPageSequence.size()) {
					saveSettings();
					finish();
				} else {
					showStep(mCurrent + 1);
				}
			}
		});
		mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showStep(mCurrent - 1);
			}
		});

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The bound includes index size, which is the review step. Fragments the FragmentManager
		// has already restored are found by tag and reused, so only missing steps are created. For
		// example, with three pages and mCurrent 3 the review is shown and pages 0 to 2 are
		// hidden.
		for (int i = 0; i <= mCurrentPageSequence.size(); i++) {
			String tag = stepTag(i);
			Fragment f = fm.findFragmentByTag(tag);
			if (f == null) {
				f = (i < mCurrentPageSequence.size()) ? mCurrentPageSequence.get(i).createFragment() : new ReviewFragment();
				ft.add(R.id.pager, f, tag);
			}
			if (i == mCurrent) {
				ft.show(f);
			} else {
				ft.hide(f);
			}
		}
		ft.commit();
		updateBottomBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWizardModel.unregisterListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(STATE_MODEL, mWizardModel.save());
		outState.putInt(STATE_CURRENT, mCurrent);
		outState.putString(KEY_DM80_1, mServerAddress);
		outState.putString(KEY_DM80_2, mSecondServerAddress);
		outState.putString(KEY_PHONE, mPhoneNumber);
		outState.putString(KEY_PHONE_NAME, mPhoneName);
	}

	@Override
	public void onBackPressed() {
		// Back goes one step back; on the first step it leaves the activity without saving.
		if (mCurrent > 0) {
			showStep(mCurrent - 1);
		} else {
			super.onBackPressed();
		}
	}

	public AbstractWizardModel getWizardModel() {
		return mWizardModel;
	}

	private String stepTag(int position) {
		// Tags are page keys, which are the page titles, so two pages with the same title would
		// share one tag.
		return (position < mCurrentPageSequence.size()) ? mCurrentPageSequence.get(position).getKey() : TAG_REVIEW;
	}

	private void showStep(int position) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// position must lie between 0 and size: Prev is hidden on step 0, and Next on the review
		// step saves instead of moving.
		ft.hide(fm.findFragmentByTag(stepTag(mCurrent)));
		ft.show(fm.findFragmentByTag(stepTag(position)));
		ft.commit();
		mCurrent = position;
		updateBottomBar();
	}

	/**
	 * Next turns into Done on the review step, which needs every required page complete; on a
	 * page, Next needs that page complete if it is required.
	 */
	private void updateBottomBar() {
		if (mCurrent == mCurrentPageSequence.size()) {
			mNextButton.setText(R.string.done);
			boolean completed = true;
			for (Page page : mCurrentPageSequence) {
				// A single required page that is not complete keeps Done disabled, even when every
				// other page is complete.
				if (page.isRequired() && !page.isCompleted()) {
					completed = false;
				}
			}
			mNextButton.setEnabled(completed);
		} else {
			Page page = mCurrentPageSequence.get(mCurrent);
			mNextButton.setText(R.string.next);
			mNextButton.setEnabled(!page.isRequired() || page.isCompleted());
		}
		// INVISIBLE keeps the button's space in the layout, so Next does not move.
		mPrevButton.setVisibility(mCurrent <= 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Stores the four settings and, as SmPreferences does on a change, gives the addresses to the
	 * DM80 facade and reloads the settings.
	 */
	private void saveSettings() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(KEY_DM80_1, trimmed(mServerAddress));
		editor.putString(KEY_DM80_2, trimmed(mSecondServerAddress));
		editor.putString(KEY_PHONE, trimmed(mPhoneNumber));
		editor.putString(KEY_PHONE_NAME, trimmed(mPhoneName));
		// commit writes synchronously, so the values are stored before loadSettings runs below.
		editor.commit();
		EventLog.add("Wizard saved settings");

		session().getDm80Facade().setPrimaryAddress(trimmed(mServerAddress));
		session().getDm80Facade().setSecondaryAddress(trimmed(mSecondServerAddress));
		SettingsStorage.get().loadSettings(this);
	}

	private static String trimmed(String value) {
		// Maps null to "" and strips spaces at both ends of any other value.
		return (value == null) ? "" : value.trim();
	}

	@Override
	public void onPageDataChanged(Page page) {
		updateBottomBar();
	}

	@Override
	public void onPageTreeChanged() {
		// Rebuilds the flattened list so the step indexes and the review index follow the model.
		mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
		updateBottomBar();
	}

	@Override
	public Page onGetPage(String key) {
		return mWizardModel.findByKey(key);
	}

	@Override
	public void onServerAddressChanged(String serverAddress) {
		// These fields hold the values only in memory until Done; onSaveInstanceState keeps them
		// across recreation.
		mServerAddress = serverAddress;
	}

	@Override
	public void onSecondServerAddressChanged(String newServerAddress) {
		mSecondServerAddress = newServerAddress;
	}

	@Override
	public void onPhoneNumberChanged(String newPhoneNumber) {
		mPhoneNumber = newPhoneNumber;
	}

	@Override
	public void onPhoneNameChanged(String newPhoneName) {
		mPhoneName = newPhoneName;
	}
}
