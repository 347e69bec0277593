/*
 * Shows TES messages in a list whose adapter is built over the session's visit handler, and opens
 * TesMessageActivity for the tapped message after storing it as the session's active message. When
 * the starting intent carries "reload" set to true, a fresh list is requested behind a progress
 * dialog; on success the session's new-message flag is cleared and the adapter is refreshed. The
 * adapter is also refreshed on every resume, and the visit handler saves its required data on
 * every pause.
 */
package se.evvitor.sttmobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.data.TesMessage;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.ui.adapter.TesMessageAdapter;

public class TesMessageListActivity
	extends SttMobileActivity
	implements AdapterView.OnItemClickListener
{
	private ListView	messageList;
	private TesMessageAdapter messageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TitleBarHelper.registerContentAndCustomTitle(R.layout.message_list, this, session());
        messageList = (ListView) findViewById(R.id.messagelist);
		messageList.setEmptyView( findViewById(R.id.empty_list_item));
        messageAdapter = new TesMessageAdapter( this, session().getVisitHandler());
		messageList.setAdapter( messageAdapter);
		messageList.setOnItemClickListener( this);
        Intent intent = getIntent();
        // A missing "reload" extra reads as false, so a fetch happens only when a caller asks for
        // it; otherwise the list shows what the adapter already holds.
        if ((intent != null) && intent.getBooleanExtra( "reload", false))
        {
            getTesMessages();
        }
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id)
    {
		// The active message must be set before startActivity, because the opened screen gets its
		// message from the session rather than from the intent.
		session().setActiveMessage( (TesMessage) parent.getItemAtPosition( position));
        startActivity( new Intent( this, TesMessageActivity.class));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
		messageAdapter.update();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Persist the current message list when leaving the screen
        session().getVisitHandler().saveRequiredData();
    }


    private void getTesMessages()
    {
        // Show ProgressDialog
        final ProgressDialog dialog = ProgressDialog.show( this, "", getString( R.string.get_messages), true);
        session().getVisitHandler().requestTesMessage( new Session.FetchTesMessageListCallback()
        {
            @Override
			public void onSuccess( Vector<TesMessage> newMessages)
            {
                // runOnUiThread is needed because the dialog and the adapter are touched here; if
                // the callback is already on the UI thread the runnable runs at once.
                runOnUiThread( new Runnable()
                {
                    @Override
					public void run()
                    {
                        session().setNewMessage( false);
						// Hide ProgressDialog, also while the screen is paused, so it does not
						// block the screen when it comes back; not on a closing screen.
						if (!isFinishing())
                        {
                            dialog.dismiss();
                        }
						messageAdapter.update();
                    }
                });
            }

            @Override
			public void onFailure( int cause, String response)
            {
                // On failure only the dialog is closed; the list and the session's new-message
                // flag stay as they were.
                runOnUiThread( new Runnable()
                {
                    @Override
					public void run()
                    {
                        dialog.dismiss();
                    }
                });
            }
        });
    }
}
