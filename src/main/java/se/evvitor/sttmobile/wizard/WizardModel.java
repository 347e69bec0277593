package se.evvitor.sttmobile.wizard;

import android.content.Context;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.wizard.model.AbstractWizardModel;
import se.evvitor.sttmobile.wizard.model.PageList;
import se.evvitor.sttmobile.wizard.model.PhoneSettingsPage;
import se.evvitor.sttmobile.wizard.model.ServerSettingsPage;
import se.evvitor.sttmobile.wizard.model.WelcomePage;

/*
 * Describes the pages and logical branching of a wizard. Also knows how to create Fragment instances
 * corresponding to each page.
 *
 * This model only controls a linear wizard with no branching. To support different wizard flows,
 * subclass could be created from AbstractWizardModel directly, instead
 *
 * The good news is that you never have to change any of the code in these "common" framework classes--
 * you just need to return a different PageList from onNewRootPageList().
 */
public class WizardModel extends AbstractWizardModel {
    public WizardModel(Context context) {
        super(context);
    }

    @Override
    protected PageList onNewRootPageList() {
        // The three pages form a fixed linear sequence, each marked required, in the order
        // welcome, server settings, phone settings. Titles and field labels come from string
        // resources, so mContext must already be set by the super constructor before this is
        // called.
        return new PageList(
                new WelcomePage(this, mContext.getString(R.string.welcome_title)).setRequired(true),
                new ServerSettingsPage(this, mContext.getString(R.string.server_settings), mContext.getString(R.string.server_address_label), mContext.getString(R.string.secondserver_address_label)).setRequired(true),
                new PhoneSettingsPage(this, mContext.getString(R.string.phone_settings), mContext.getString(R.string.label_phone_number), mContext.getString(R.string.phone_name)).setRequired(true)

        );
    }
}
