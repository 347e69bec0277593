/*
 * A wizard step where the user enters the phone number and phone name. onCreate gets its page
 * through the host activity's callbacks and picks starting values, taking saved instance state
 * first and shared preferences second. onResume copies those values into the views and the page
 * data, falling back to the SIM line number or to values already on the page. The text watchers
 * added in onViewCreated then keep the page data, the callbacks and the fields in step with every
 * edit. onAttach must run before onCreate, because onCreate uses mCallbacks.
 */
package se.evvitor.sttmobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.wizard.model.PhoneSettingsPage;

/**
 * A wizard step fragment that lets the user enter the phone number and the phone name
 * of the {@link PhoneSettingsPage} instance whose key is passed into {@link #create(String)}.
 */
public class PhoneSettingsPageFragment extends Fragment {
    private static final String ARG_KEY = "key";
    /**
     * Bundle keys used only for saved instance state. Page data uses its own keys, "phonenumber"
     * and "phoneName".
     */
    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String PHONE_NAME = "phoneName";

    private PhoneSettingsPage mPage;
    private String mKey;
    private PageFragmentCallbacks mCallbacks;

    private TextView mPhoneNumber;
    private TextView mPhoneName;
    SharedPreferences mPrefs;
    /**
     * The current values. They are what onSaveInstanceState writes and what onResume shows, and
     * the watchers update them.
     */
    String phoneName,phoneNr;
    /**
     * Factory method for PhoneSettingsPageFragment
     */
    public static PhoneSettingsPageFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        PhoneSettingsPageFragment fragment = new PhoneSettingsPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saves the fields rather than the view text, so after a restore onCreate prefers these values
     * over preferences.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putString(PHONE_NUMBER, phoneNr);
        outState.putString(PHONE_NAME, phoneName);
    }
    public PhoneSettingsPageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        long time = SystemClock.uptimeMillis();

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // The cast assumes the page stored under this key is a PhoneSettingsPage. Any other page
        // type throws ClassCastException.
        mPage = (PhoneSettingsPage) mCallbacks.onGetPage(mKey);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        EventLog.add("PhoneSettingsPageFragment time in onCreate = "+ (SystemClock.uptimeMillis() - time));
        String phoneumber = null, phoneNameTemp =null;
        if (savedInstanceState != null)  {
            // Restore value from saved state
            phoneumber = savedInstanceState.getString(PHONE_NUMBER);
            phoneNameTemp = savedInstanceState.getString(PHONE_NAME);
        }  
        // Saved state wins only when it is non-empty. For example, a saved "0701" is used as is,
        // while a missing or empty value reads "setting_phone" from preferences, trimmed.
        if(TextUtils.isEmpty(phoneumber))
        	phoneNr = mPrefs.getString("setting_phone", "").trim();
        
        else
        	phoneNr = phoneumber;
        
        // Unlike the number, the phone name read from preferences is not trimmed.
        if(TextUtils.isEmpty(phoneNameTemp))
           phoneName  = mPrefs.getString("phone_name", "");
        else 
            phoneName  = phoneNameTemp;
        
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	View rootView = inflater.inflate(R.layout.phone_settings_page, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());
        mPhoneNumber = (TextView) rootView.findViewById(R.id.phone_number);
        mPhoneName = (TextView) rootView.findViewById(R.id.phone_name);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        mCallbacks = null;
    }
 

	@Override
    public void onResume() {

        super.onResume();
        long time = SystemClock.uptimeMillis();
        // The views are null until onCreateView has run.
        if(mPhoneNumber !=null)
        {    
        	if(TextUtils.isEmpty(phoneNr))
        	{
        		// When the number is empty, the SIM's line number is tried next. If that is empty
        		// too, the value already on the page is shown instead.
        		TelephonyManager telemamanger = (TelephonyManager) this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        		String getSimNumber = telemamanger.getLine1Number();
        		if(TextUtils.isEmpty(getSimNumber))
        		{	
		            mPhoneNumber.setText(mPage.getData().getString("phonenumber"));
		            
		        }
		        else 
		        {	
		            // The watchers are already attached by now, because onViewCreated runs before
		            // onResume. This setText therefore also fires afterTextChanged.
		            mPhoneNumber.setText(getSimNumber);
		            mPage.getData().putString("phonenumber", getSimNumber);
		            mPage.notifyDataChanged();
		        }        	
        	}
        	else 
        	{	
	            mPhoneNumber.setText(phoneNr);
	            mPage.getData().putString("phonenumber", phoneNr);
	            mPage.notifyDataChanged();
	        }	
        }
        if(mPhoneName !=null)
        {    
        	// The name has no SIM fallback. An empty name shows whatever is stored under
        	// "phoneName" on the page.
        	if(TextUtils.isEmpty(phoneName))
        	{
        		  mPhoneName.setText(mPage.getData().getString("phoneName"));
        	}
        	else
        	{			  
	              mPhoneName.setText(phoneName);
	              mPage.getData().putString("phoneName", phoneName);
	              mPage.notifyDataChanged();        		
        	}
        }  
        EventLog.add("PhoneSettingsPageFragment time in onResume = "+ (SystemClock.uptimeMillis() - time));

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // On every edit, the text goes to the page data and the page is notified.
        mPhoneNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
    
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    
            }

            @Override
            public void afterTextChanged(Editable editable) {
               
            	mPage.getData().putString("phonenumber",
                        (editable != null) ? editable.toString() : null);
                mPage.notifyDataChanged();
                // The callback and the phoneNr field are updated only while attached. Edits made
                // after onDetach reach the page but leave phoneNr unchanged.
                if(mCallbacks !=null)
                {
                	mCallbacks.onPhoneNumberChanged((editable != null) ? editable.toString() : null);
                	phoneNr = (editable != null) ? editable.toString() : null;
                }
            }
        });
     
        // Mirrors the number watcher for the name field: page data and notification always,
        // callback and phoneName only while attached.
        mPhoneName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
    
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    
            }

            @Override
            public void afterTextChanged(Editable editable) {
               
            	mPage.getData().putString("phoneName",
                        (editable != null) ? editable.toString() : null);
                mPage.notifyDataChanged();
                if(mCallbacks !=null)
                {	
	                mCallbacks.onPhoneNameChanged((editable != null) ? editable.toString() : null);
	                phoneName = (editable != null) ? editable.toString() : null;
                }
            }
        });
    }
    


    /**
     * A hosting pager calls this with false when the page leaves view, and the soft keyboard is
     * then closed. The mPhoneNumber check skips this until the view exists.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {

        super.setMenuVisibility(menuVisible);

        if ((mPhoneNumber != null)) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (!menuVisible) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }   
    }

}
