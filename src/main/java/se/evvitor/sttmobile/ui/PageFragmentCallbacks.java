package se.evvitor.sttmobile.ui;

import se.evvitor.sttmobile.wizard.model.Page;

/**
 * A callback interface that allows communication from a fragment.
 */
public interface PageFragmentCallbacks {
    /**
     * Returns the wizard page registered under the key; callers here cast it to the expected page
     * type.
     */
    Page onGetPage(String key);
    void onServerAddressChanged(String serverAddress);
    /**
     * Notifies the host that the second server address was edited.
     */
    void onSecondServerAddressChanged(String newServerAddress);
    
    /**
     * Called on every edit, so the host receives each partial value.
     */
    void onPhoneNumberChanged(String newPhoneNumber);
    void onPhoneNameChanged(String newPhoneName);    
}
