/*
 * Shows the session's active visit in two tabs: consumer and planned-visit details, and what was
 * performed, including missed services and the chosen exception text. onCreate fills every view
 * once from the visit. onResume re-reads the visit, returns to login when logged out, and switches
 * NFC foreground dispatch on, while onPause switches it off. The single menu item masks the
 * personal fields, captures the window to a JPEG, puts the real values back and then opens the
 * mail screen.
 */
package se.evvitor.sttmobile.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.RelativeInfo;
import se.evvitor.sttmobile.data.Service;
import se.evvitor.sttmobile.data.TesListItem;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.CommonVisit;
import se.evvitor.sttmobile.visit.Visit;

/**
 * visitInfo is read again from the session on each resume, so it can differ from the visit that
 * filled the views in onCreate.
 */
public class FinishedVisitActivity  extends SttMobileTabActivity {

	public static final int SELECT_EXCEPTION = 1;
	public static final String EXTRA_START_VISIT = "StartVisit";
	public static final String EXTRA_END_VISIT = "EndVisit";
	public static final String EXTRA_VISIT_EXCEPTION_GUID = "VisitExceptionGuid";

	/**
	 * Created in onCreate and used in onPause and onResume, so those callbacks rely on onCreate
	 * having run first.
	 */
	NfcIntentHandler nfc;
	private CommonVisit commonVisit = null;
	private Visit visitInfo;
	
	/**
	 * Shows the value_not_available text when the value is null or empty.
	 */
	private void setTextView(int id, CharSequence text)
	{
		setTextView(id, text, R.string.value_not_available);
	}

	private void setTextView(int id, CharSequence text, int defaultText)
	{
		// The id must exist in the current layout; otherwise the cast view is null and setText
		// throws.
		TextView t = (TextView)findViewById(id);
		if (text != null && text.length() > 0)
			t.setText(text);
		else
			t.setText(defaultText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Register the body content and a custom title
		TitleBarHelper.registerContentAndCustomTitle(R.layout.finsithedvisit, this, session());
		nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER, true);

		// Get active visit from session.
		this.visitInfo = session().getActiveVisit();

		// If no visit is active we have to exit..
		if (this.visitInfo == null) {
			// In lock admin mode the activity stays open with no visit, and no tabs or fields are
			// filled.
			if (!session().getSettings().isLockAdminMode())
				finish();
		} else {
			
			// Display title with consumer name and planned visit information.
			if (this.visitInfo != null && this.visitInfo.consumer != null  && this.visitInfo.consumer.getName() != null) {
				TitleBarHelper.setTitle(this, this.visitInfo.consumer.getName());
			} else {
				TitleBarHelper.setTitle(this, "");
			}

			StringBuilder sb = new StringBuilder();
			if (this.visitInfo.isPlanned()) {
				// olddate is filled from startTime only while it is still null, and the shared
				// visit object is changed, so calculateTime keeps using the first start time seen.
				if(this.visitInfo.olddate == null && this.visitInfo.startTime != null){
					this.visitInfo.olddate = this.visitInfo.startTime;
				}
				// Status 3 shows the time span only when start is strictly before end; any other
				// status uses calculateTime on olddate. Status 1 with a start of 08:15 gives
				// "<calculateTime> <name>", then a new line with "Started: 08:15".
				if(this.visitInfo.status == 3){
					if(this.visitInfo.startTime != null && this.visitInfo.endTime != null && this.visitInfo.startTime.before(this.visitInfo.endTime)){
						sb.append(this.visitInfo.getTimeSpan());
						sb.append(' ');
					}
				}else if(this.visitInfo.olddate != null){
					sb.append(this.visitInfo.calculateTime(this.visitInfo.olddate));
					sb.append(' ');
				}
				sb.append(this.visitInfo.name);
				if(this.visitInfo.status == 1){
					if(this.visitInfo.startTime != null){
						sb.append("\n");
						sb.append(getString(R.string.started));
						sb.append(": ");
						sb.append(CalendarUtil.getFormattedTime(this.visitInfo.startTime));
					}
				}
			} else {
				// An unplanned visit shows the span only when both times exist, followed by the
				// unplanned-visit title.
				if(this.visitInfo.startTime != null && this.visitInfo.endTime != null) { 
					sb.append(this.visitInfo.getTimeSpan());
					sb.append(' ');
				}
				sb.append(getText(R.string.title_unplanned_visit));
			}
			setTextView(R.id.top_text, sb.toString());

			//Add tab: visit info
			TabHost mTabHost = getTabHost();

			mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.tab_info).toString())
					.setIndicator(getText(R.string.tab_info))
					.setContent(R.id.infoview));


			// Because of the fixed ", " separator this text is never empty, so the map icon
			// depends only on the showAddressInMap setting.
			String text =this.visitInfo.consumer.address + ", "
					+ this.visitInfo.consumer.city;



			ImageView globeView = (ImageView)findViewById(R.id.globeimage);


			setTextView(R.id.address_text, text);

			if (session().getSettings().showAddressInMap) {
				if (text != null && text.length() > 0) {
					globeView.setVisibility(View.VISIBLE);
					globeView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The map query also adds the zip code, which the displayed address
							// leaves out. In a geo URI, z=17 asks the map for zoom level 17.
							String strAddress = String.format("%s, %s %s",
									FinishedVisitActivity.this.visitInfo.consumer.address,
									FinishedVisitActivity.this.visitInfo.consumer.zipCode,
									FinishedVisitActivity.this.visitInfo.consumer.city);

							Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
									Uri.parse("geo:0,0?q=" +strAddress+"&z=17"));
							
							FinishedVisitActivity.this.startActivity(intent);

						}
					});
				}
			}else {
				// INVISIBLE hides the icon but keeps its layout space.
				globeView.setVisibility(View.INVISIBLE);
			}
			
			// An empty SSN leaves whatever text the layout gives this view.
			if (!TextUtils.isEmpty(FinishedVisitActivity.this.visitInfo.consumer.ssn)) {
				setTextView(R.id.ssn, FinishedVisitActivity.this.visitInfo.consumer.ssn);
			}

			setTextView(R.id.phones_text, this.visitInfo.consumer.phoneNo);
			setTextView(R.id.doorcode_text, this.visitInfo.consumer.doorCode);
			setTextView(R.id.keycode_text, this.visitInfo.consumer.keyInfo);
			setTextView(R.id.waydesc_text, this.visitInfo.consumer.routeDescription);
			setTextView(R.id.importantnotes_text, this.visitInfo.consumer.importantNotes);


			setTextView(R.id.next_visit_description_text, this.visitInfo.nextPlannedVisitDescription);


			setTextView(R.id.double_visit_name, this.visitInfo.CoWorkerVisitDescription);
			setTextView(R.id.double_visit_phone, this.visitInfo.CoWorkerVisitPhone);
			
			//tab med info om utförd besök.
			mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.tab_performed_visit).toString())
					.setIndicator(getText(R.string.tab_performed_visit))
					.setContent(R.id.performedview));
			
			
			setTextView(R.id.performed_visit_desc_text, this.visitInfo.description,  R.string.value_not_available);


			// Each relative takes two lines, name then phone, and the text ends with a newline.
			String famili = null;
			Vector<RelativeInfo> relatives = this.visitInfo.consumer.relatives;
			
			
			if(relatives != null && relatives.size() > 0){
				StringBuilder sbs = new StringBuilder();
				for(RelativeInfo info : relatives){
					sbs.append(info.mName).append("\n")
					.append(info.mPhoneNumber).append("\n");
				}
				famili = sbs.toString();
			}
			
			if(famili != null && !TextUtils.isEmpty(famili) ){
				setTextView(R.id.relatives_info, famili);
			}else{
				setTextView(R.id.relatives_info, getText(R.string.value_not_available));
			}
			
			
			// A planned service counts as missed when indexOf, and so equals, finds no match among
			// the performed services. Planned A, B, C with B performed gives "A\nC". A null
			// planned list hides the view.
			TextView missedServicesView = (TextView)findViewById(R.id.missed_services_text);
			if (this.visitInfo.plannedServices != null) {
				StringBuilder s = new StringBuilder();
				for (int i=0; i<this.visitInfo.plannedServices.size(); i++) {
					Service plannedService = this.visitInfo.plannedServices.get(i);
					if (this.visitInfo.performedServices.indexOf(plannedService) == -1) {
						if (s.length() > 0)
							s.append('\n');
						s.append(plannedService.name);
					}
				}
				missedServicesView.setText(s.toString());
			} else {
				missedServicesView.setVisibility(View.INVISIBLE);
			}

			// Walks the cancel exceptions. When the last one fails to match, the enumeration is
			// swapped once for the missed exceptions, so the GUID is checked against both lists.
			// The first match sets the text; with no match the view keeps its layout text.
			if (this.visitInfo.hasException()) {
				boolean missedExceptions = false;
				Enumeration<TesListItem> e = session().getVisitHandler().getVisitExceptionCancel().elements();
				while (e.hasMoreElements()) {
					TesListItem item = e.nextElement();
					if (this.visitInfo.exceptionGuid.equals(item.itemId)) {
						setTextView(R.id.exception_text, item.itemText);
						break;
					} else if (!e.hasMoreElements() && !missedExceptions){
						e = session().getVisitHandler().getVisitExceptionMissed().elements();
						missedExceptions = true;
					}
				}
			}
			
			// Lists the performed services one per line. With none, the view keeps its layout
			// content.
			if (this.visitInfo.performedServices.size() > 0) {

				TextView performedServicesView = (TextView)findViewById(R.id.performed_services_text);			
				StringBuilder s = new StringBuilder();
				for (int i=0; i<this.visitInfo.performedServices.size(); i++) {
					if (s.length() > 0)
						s.append('\n');
					s.append(this.visitInfo.performedServices.get(i).name);
				}
				performedServicesView.setText(s.toString());
			}
			
			

			

			// Opens on the info tab, which was added first.
			mTabHost.setCurrentTab(0);


			// Tab styling is applied after all tabs have been added.
			ActivityUtil.changeTabWidgetStyle(getTabWidget());

		}
	}



	@Override
	public void onPause() {
		super.onPause();
		// The NFC foreground dispatch enabled in onResume is switched off here.
		EventLog.add("VisitActivity Notvisible");

		// Disable NFC forward dispatch
		nfc.disableForeground();
	}


	@Override
	public void onResume() {
		super.onResume();
		EventLog.add("VisitActivity visible");

		// Enable NFC forward dispatch
		nfc.enableForeground();

		// A logged-out session starts LoginActivity and closes this screen.
		if (!this.session().isLoggedIn()) {
			// The user has logged out: display login activity and then exit
			this.startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			// Get active visit from session.
			this.visitInfo = this.session().getActiveVisit();

			// If no visit is active we have to exit..
			if (this.visitInfo == null)
				finish();
			// User is returning from view NFC activity
			this.session().setTagViewActive(false);
		}
	}

	// Menu handling
	static final int MENU_SEND_LOG =5;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SEND_LOG, 0, getText(R.string.menu_send_log)).setIcon(android.R.drawable.ic_menu_send);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_SEND_LOG:
			// The screenshot is written to disk here, before MailActivity starts.
			takePict();
			Intent mailIntent = new Intent(this, MailActivity.class);
			startActivity(mailIntent);
			handled = true;
			break;
		}

		return handled;
	}

	// Saves a screenshot to the app's own files with the sensitive consumer fields masked.
	private void takePict() {
		// A fixed file in the app's internal files directory, overwritten on each capture.
		String mPath = getFilesDir().toString() + "/picture.jpg";

		View v1 = getWindow().getDecorView();

		// Any exception, such as a null consumer, stops the remaining masking steps without
		// notice, and the capture still goes ahead.
		try {
			if (visitInfo != null && visitInfo.consumer != null
					&& visitInfo.consumer.getName() != null) {
				// During the capture the title shows the first name only; the full name is
				// restored after the capture.
				TitleBarHelper.setTitle(this, visitInfo.consumer.firstName);
			} else {
				TitleBarHelper.setTitle(this, "");
			}

			setTextView(R.id.phones_text, "********");
			setTextView(R.id.doorcode_text, "********");
			setTextView(R.id.keycode_text, "********");
			setTextView(R.id.waydesc_text, "********");
			setTextView(R.id.importantnotes_text, "********");

			setTextView(R.id.next_visit_description_text, "********");

			if (!TextUtils.isEmpty(visitInfo.consumer.ssn)) {
				setTextView(R.id.ssn, "********");
			}

			setTextView(R.id.address_text, "********");
			setTextView(R.id.relatives_info, "********");
			setTextView(R.id.performed_visit_desc_text, "********");
		} catch (Exception e) {
		}

		// createBitmap copies the drawing cache, so the bitmap stays valid after the cache is
		// disabled.
		v1.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
		v1.setDrawingCacheEnabled(false);

		try {

			// Restores the same values onCreate set, undoing the masking.
			setTextView(R.id.phones_text, visitInfo.consumer.phoneNo);
			setTextView(R.id.doorcode_text, visitInfo.consumer.doorCode);
			setTextView(R.id.keycode_text, visitInfo.consumer.keyInfo);
			setTextView(R.id.waydesc_text,
					visitInfo.consumer.routeDescription);
			setTextView(R.id.importantnotes_text,
					visitInfo.consumer.importantNotes);

			setTextView(R.id.next_visit_description_text,
					visitInfo.nextPlannedVisitDescription);

			if (!TextUtils.isEmpty(visitInfo.consumer.ssn)) {
				setTextView(R.id.ssn, visitInfo.consumer.ssn);
			}

			String add = visitInfo.consumer.address + ", "
					+ visitInfo.consumer.city;

			setTextView(R.id.address_text, add);

			setTextView(R.id.performed_visit_desc_text, visitInfo.description, R.string.value_not_available);

			StringBuilder sbs = new StringBuilder();
			if (visitInfo.consumer.relatives != null) {
				for (RelativeInfo info : visitInfo.consumer.relatives) {
					sbs.append(info.mName).append("\n")
					.append(info.mPhoneNumber).append("\n");
				}
			}
			// With no relatives the builder is empty, so the value_not_available text is shown, as
			// in onCreate.
			setTextView(R.id.relatives_info, sbs.toString());

			if (visitInfo != null && visitInfo.consumer != null
					&& visitInfo.consumer.getName() != null) {
				TitleBarHelper.setTitle(this, visitInfo.consumer.getName());
			} else {
				TitleBarHelper.setTitle(this, "");
			}
		} catch (Exception e) {
		}

		File imageFile = new File(mPath);

		OutputStream fout = null;

		try {
			fout = new FileOutputStream(imageFile);
			// JPEG at quality 90. If writing fails, the error is only printed, and the stream is
			// not closed on that path.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
			fout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// finish is called after the default back handling.
		super.onBackPressed();
		finish();
	}

}
