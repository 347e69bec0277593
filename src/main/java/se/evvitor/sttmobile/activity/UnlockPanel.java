/*
 * Dialog styled with R.style.UnlockPanel that consumes the Back key so it cannot be dismissed that
 * way, while every other key takes the default Dialog handling.
 */
package se.evvitor.sttmobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

import se.evvitor.sttmobile.R;

public class UnlockPanel extends Dialog
{
    public UnlockPanel( Context context)
    {
        super( context, R.style.UnlockPanel);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown( keyCode, event);
        }
    }
}
