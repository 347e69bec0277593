/*
 * Dialing screen for logged-in users: when the call button is pressed, the number typed into
 * txt_phone_number is called as a tel: URI with ACTION_CALL. NFC foreground dispatch is enabled on
 * resume only while logged in; otherwise LoginActivity is opened and this screen finishes. The
 * soft keyboard is forced open on every start.
 */
package se.evvitor.sttmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;

public class CallActivity extends SttMobileActivity {
    private NfcIntentHandler nfc;

    @Override
    public void onPause() {
        super.onPause();
        nfc.disableForeground();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            nfc.enableForeground();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER);
        // Sets the call layout with the custom title bar; the views looked up below exist only
        // after this call.
        TitleBarHelper.registerContentAndCustomTitle(R.layout.call, this, session());

        final Button callButton = (Button) findViewById(R.id.call_button);

        final EditText phoneNumberEditText = (EditText) findViewById(R.id.txt_phone_number);
        // The phone input type brings up a numeric dialing keypad.
        phoneNumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);

        callButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View viewParam) {
                final EditText phoneNumberEditText = (EditText) findViewById(R.id.txt_phone_number);
                final String phoneNumber = phoneNumberEditText.getText().toString();

                // The number is used exactly as typed, so an empty field still gives a bare tel:
                // URI. Any failure to start the call, such as a missing CALL_PHONE permission or
                // no activity to handle it, is swallowed without feedback.
                try {
                    final Intent intent = new Intent(Intent.ACTION_CALL);

                    intent.setData(Uri.parse("tel:" + phoneNumber));
                    startActivity(intent);
                } catch (final Exception e) {
                    // call failures are ignored
                }

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // SHOW_FORCED keeps the keyboard up without a focused field; toggleSoftInput hides it
        // instead if it is already showing.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
