/*
 * Test Application that clears ACRA's static mApplication field by reflection before the normal
 * onCreate, so ACRA's init can run again in each fresh Application within one process.
 */
package se.evvitor.sttmobile;

import java.lang.reflect.Field;

import org.acra.ACRA;

/**
 * Robolectric creates the Application anew for each test in one process, and ACRA refuses a second
 * init: this test Application (found by Robolectric by its name) forgets the earlier one first.
 */
public class TestApplicationState extends ApplicationState {

	@Override
	public void onCreate() {
		try {
			Field application = ACRA.class.getDeclaredField("mApplication");
			application.setAccessible(true);
			application.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
