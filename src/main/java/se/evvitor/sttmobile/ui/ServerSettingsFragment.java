/*
 * Lets the user enter a primary and an optional secondary server address as host:port and checks
 * whether each one accepts a TCP connection. The addresses are kept in two fields, and their
 * values are mirrored into the wizard page's data bundle. onAttach stores the activity callbacks,
 * which onCreate needs to look up the page. onCreate takes the addresses from saved state or,
 * failing that, from default preferences. onViewCreated wires the listeners, and onResume pushes
 * the addresses into the views. The verify button starts SocketServerTest, whose result markers
 * set the validity icons on the UI thread.
 */
package se.evvitor.sttmobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.util.StringUtil;
import se.evvitor.sttmobile.wizard.model.ServerSettingsPage;

public class ServerSettingsFragment extends Fragment {
    /**
     * Argument bundle key holding the wizard page key; create stores it and onCreate reads it to
     * fetch the page.
     */
    private static final String ARG_KEY = "key";
    /**
     * Default shared preferences, read only in onCreate as the fallback source for both addresses.
     */
    SharedPreferences mPrefs;
    /**
     * Current primary address: set in onCreate, updated by the primary text watcher, saved in
     * onSaveInstanceState and pushed to the view in onResume.
     */
    String dm801adress;
    /**
     * Current secondary address, handled like the primary one; an empty value means no second
     * server is configured, which onResume turns into the "add" toggle state.
     */
    String dm802adress;
    /**
     * Tags stored on mAddNewServer so its click handler knows whether the next click shows or
     * hides the second server field.
     */
    private static final String TAG_REMOVE="remove";
    private static final String TAG_ADD="add";
    /**
     * Saved-instance-state keys; onCreate prefers these over preferences when they are non-empty.
     */
    private static final String SERVER_TWO="servertwo";
    private static final String SERVER_ONE="serverone";

    /**
     * Set in onAttach and cleared in onDetach; the text watchers check it for null before
     * forwarding changes.
     */
    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private ServerSettingsPage mPage;
	private TextView mAddNewServer;	
	private TextView mSecondaryAddress;	
	private TextView mServerAddress;
	private TextView mServerlabel;
	private Button mVerifyConnection;
	private ImageView mValidIcon;
	private ImageView mSecondValidIcon;
    private Session mSession;
    /**
     * Latest connection test, kept so onDestroyView can cancel it and dismiss its progress dialog.
     */
    private SocketServerTest mSocketTest;
    /**
     * onCreate reads the arguments without a null check, so the fragment needs the bundle set here
     * rather than only the empty constructor.
     */
    public static ServerSettingsFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        ServerSettingsFragment fragment = new ServerSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor the framework uses when it re-creates the fragment; the arguments
     * bundle is restored separately.
     */
    public ServerSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // Relies on onAttach having already set mCallbacks; the page returned for this key must be
        // a ServerSettingsPage, or the cast throws.
        mPage = (ServerSettingsPage)mCallbacks.onGetPage(mKey);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mSession=((ApplicationState) getActivity().getApplication()).session();
        // Each address takes its saved-state value if non-empty, else the trimmed preference, else
        // "". Example: no saved state and preference " host:5000 " gives "host:5000".
        String tempServerTwo=null,tempServerOne=null;
        if(savedInstanceState!=null)
        {
        	tempServerTwo=savedInstanceState.getString(SERVER_TWO);
        	tempServerOne=savedInstanceState.getString(SERVER_ONE);
        }
        if(TextUtils.isEmpty(tempServerTwo))
        {
        	dm802adress = mPrefs.getString("setting_dm80_2", "").trim();
        }
        else dm802adress=tempServerTwo;
        
        if(TextUtils.isEmpty(tempServerOne))
        {
        	dm801adress = mPrefs.getString("setting_dm80_1", "").trim();
        }
        else dm801adress=tempServerOne;      
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        SystemClock.uptimeMillis();
        View rootView = inflater.inflate(R.layout.server_settings_page, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());
        mServerlabel=(TextView)rootView.findViewById(R.id.serverlabel);
        mAddNewServer=(TextView)rootView.findViewById(R.id.add_new_server);
        mServerAddress=(TextView)rootView.findViewById(R.id.server_address);
        mSecondaryAddress=(TextView)rootView.findViewById(R.id.second_server);                            
        mVerifyConnection=(Button)rootView.findViewById(R.id.verifyConnection);
        mValidIcon=(ImageView)rootView.findViewById(R.id.validok);
        mSecondValidIcon=(ImageView)rootView.findViewById(R.id.validoksec);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time rather than later when onCreate dereferences mCallbacks.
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
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) makes AsyncTask skip onPostExecute, which would otherwise dismiss the
        // dialog, so the dialog is dismissed here to avoid leaving it over a destroyed view.
        if (mSocketTest != null) {
            mSocketTest.cancel(true);
            if (mSocketTest.mDialog != null && mSocketTest.mDialog.isShowing()) {
                mSocketTest.mDialog.dismiss();
            }
            mSocketTest = null;
        }
    }

	@Override
    public void onResume() {
        super.onResume();
        SystemClock.uptimeMillis();
        // With no held secondary address, the page's stored "secserver" value is used instead.
        if(TextUtils.isEmpty(dm802adress))
        {
        	String value=mPage.getData().getString("secserver");
        	if(value!=null){
        		mSecondaryAddress.setText(value);
        		dm802adress=value;
        	}
        }
        // A held primary address wins over page data and is written back into it; setText also
        // fires the primary watcher registered in onViewCreated, which writes the same value
        // again.
        if(TextUtils.isEmpty(dm801adress))
        {
            mServerAddress.setText(mPage.getData().getString("server"));            
        }
        else {
            mServerAddress.setText(dm801adress);
            mPage.getData().putString("server", dm801adress);            
            mPage.notifyDataChanged();        	
        }

        // Sets the toggle's label and tag to match whether a second server exists; only the
        // non-empty case reveals the secondary label and field.
        if(TextUtils.isEmpty(dm802adress))
        {
        	if(mAddNewServer!=null && getActivity()!=null)
        	{
        	mAddNewServer.setText(getActivity().getString(R.string.add_second_server));
        	mAddNewServer.setTag(TAG_ADD);
            }
            mSecondaryAddress.setText(mPage.getData().getString("secserver"));                        
        }
        else {
        	if(mAddNewServer!=null && getActivity()!=null)
        	{
        		mAddNewServer.setText(getActivity().getString(R.string.remove_second_server));
        		mAddNewServer.setTag(TAG_REMOVE);
        	}
        	mSecondaryAddress.setText(dm802adress);
        	mServerlabel.setVisibility(View.VISIBLE);
        	mSecondaryAddress.setVisibility(View.VISIBLE);
            mPage.getData().putString("secserver", dm802adress);                    
            mPage.notifyDataChanged();        	
        }
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These values take priority over preferences in the next onCreate, so unsaved edits
		// survive re-creation.
		outState.putString(SERVER_ONE, dm801adress);
		outState.putString(SERVER_TWO, dm802adress);
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAddNewServer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				// Toggles between showing and hiding the second field. Removing clears its text,
				// and that clear runs the secondary watcher, which empties "secserver" and
				// dm802adress.
				if(v.getTag().equals(TAG_ADD))
				{
					mAddNewServer.setText(getActivity().getString(R.string.remove_second_server));
					mServerlabel.setVisibility(View.VISIBLE);
					mSecondaryAddress.setVisibility(View.VISIBLE);
					mAddNewServer.setTag(TAG_REMOVE);
				}
				else 	if(v.getTag().equals(TAG_REMOVE))
				{
					mServerlabel.setVisibility(View.GONE);
					mSecondaryAddress.setText("");
					mSecondaryAddress.setVisibility(View.GONE);
					mAddNewServer.setText(getActivity().getString(R.string.add_second_server));
					mAddNewServer.setTag(TAG_ADD);
				}
			}
		});
        
        mVerifyConnection.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Without connectivity, no test is started and a non-cancelable alert with a
				// single OK button is shown instead.
				if(mSession.checkInternetConnection())
				{
					SocketServerTest socketTest=new SocketServerTest();
					socketTest.execute((Void) null);
					// Stored only after execute, so onDestroyView can cancel this task and close
					// its dialog.
					mSocketTest=socketTest;
				}
				else 
				{
					AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
		            ad.setCancelable(false);
		            ad.setMessage(getActivity().getText(R.string.ALERT_MISSING_DATA_CONNECTION));
		            ad.setButton(DialogInterface.BUTTON_POSITIVE,getActivity().getString(R.string.button_ok),new android.content.DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	dialog.dismiss();
		                }
		            });
		            ad.show();		            
		            return;
				}
			}
        });
       
        mServerAddress.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit copies the text into the page's "server" entry and hides the validity
				// icon, since a past result no longer applies to the edited address. The field is
				// updated only while callbacks are attached.
				mPage.getData().putString("server", (s != null) ? s.toString() : null);
                mPage.notifyDataChanged();
                mValidIcon.setVisibility(View.GONE);
				if (mCallbacks != null) {
					mCallbacks.onServerAddressChanged((s != null) ? s.toString() : null);
					dm801adress=(s != null) ? s.toString() : null;
				}				
			}
        	
        });
     
        mSecondaryAddress.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Secondary counterpart of the primary watcher, keyed "secserver" and using the
				// second icon.
				mPage.getData().putString("secserver", (s != null) ? s.toString() : null);
                mPage.notifyDataChanged();
                mSecondValidIcon.setVisibility(View.GONE);
				if (mCallbacks != null) {
					mCallbacks.onSecondServerAddressChanged((s != null) ? s.toString() : null);
					dm802adress=(s != null) ? s.toString() : null;
				}				
			}
        	
        });       
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // A non-null view field means the view exists; when this page stops being the visible one,
        // the soft keyboard is hidden from its window.
        if (mServerAddress != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!menuVisible) {            
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }
    
   	/**
   	 * Runs the connection checks off the UI thread and records the outcomes as marker strings in
   	 * mList. onPostExecute then applies them to the icons on the UI thread.
   	 */
   	class SocketServerTest  extends AsyncTask<Void, Void, Void > {
		ArrayList<String> mList=new ArrayList<String>();
	
		ProgressDialog mDialog;
        @Override
        protected void onPreExecute() {            
        		// Shows a progress dialog that stays up until onPostExecute or onDestroyView
        		// dismisses it.
        		mDialog=ProgressDialog.show(getActivity(),getString(R.string.connecting_server), getString(R.string.please_wait));
        }
        
        /**
         * Splits the address at ':' with element 0 as host and element 1 as port. For example
         * "example.org:8080" connects to port 8080 with a 10-second timeout. A non-numeric port
         * makes parseInt throw, which the callers' catch (Exception) also handles.
         */
        private void checkIPValid(String ip) throws IOException
        {
        	  Socket sock = new Socket();
        	     String[] host=StringUtil.split(ip, ':');
        	        String hostname = host[0];
        	        int port = Integer.parseInt(host[1]);
        	        sock.connect(new InetSocketAddress(hostname, port), 10000);        	
        	        sock.close();         	
        }
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Waits two seconds before the first check; an interrupt is swallowed, so the
				// checks still run.
				Thread.sleep(2000);
			}
			catch(Exception e)
			{}
			// Both branches check a non-empty secondary address. The list therefore gets exactly
			// one primary marker and at most one secondary marker; for example, a failed primary
			// and a working secondary give [server1failed, server2valid].
			try{
				checkIPValid(mServerAddress.getText().toString());
				mList.add("server1valid");
				if(mSecondaryAddress.getText()!=null && !TextUtils.isEmpty(mSecondaryAddress.getText().toString())){
					try{
						checkIPValid(mSecondaryAddress.getText().toString());
						mList.add("server2valid");					
					}
					catch(Exception e){
						mList.add("server2failed");						
					}
				}
			}
			catch(Exception e)
			{
				mList.add("server1failed");	
				if(mSecondaryAddress.getText()!=null && !TextUtils.isEmpty(mSecondaryAddress.getText().toString())){
					try{
						checkIPValid(mSecondaryAddress.getText().toString());
						mList.add("server2valid");					
					}
					catch(Exception e1){
						mList.add("server2failed");						
					}
				}
			}	
			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The list holds at least the primary marker, so the icons are updated and the dialog
            // is dismissed after every completed run.
            if(mList.size()>0)
            {
            	for(String str:mList)
            	{
            		if(str.equals("server1valid")){
            			mValidIcon.setBackgroundResource(R.drawable.ok_icon_48);
            			mValidIcon.setVisibility(View.VISIBLE);
            		}
            		else if(str.equals("server2valid")){
            			mSecondValidIcon.setBackgroundResource(R.drawable.ok_icon_48);
            			mSecondValidIcon.setVisibility(View.VISIBLE);
            		}
            		else if(str.equals("server1failed")){
            			mValidIcon.setBackgroundResource(R.drawable.not_valid_48);
            			mValidIcon.setVisibility(View.VISIBLE);
            		}
            		else if(str.equals("server2failed")){
            			mSecondValidIcon.setBackgroundResource(R.drawable.not_valid_48);
            			mSecondValidIcon.setVisibility(View.VISIBLE);
            		}                		
            	}
				if(mDialog!=null && mDialog.isShowing())
				{
					mDialog.dismiss();	
					mDialog=null;
				}
            }
        }	
    }
}
