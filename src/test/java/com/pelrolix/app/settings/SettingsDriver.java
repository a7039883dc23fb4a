package com.pelrolix.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.app.PageDialer;
import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;
import com.pelrolix.database.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The ways into the settings screens as a user takes them: the dialer tab's menu (Settings,
 * About) and the admin code dialled on it, then a click on one entry of the screen.
 */
public final class SettingsDriver {
	private SettingsDriver() { }

	/** The dialer tab of the launched app, the page its menu and dial pad belong to. */
	public static PageDialer dialer(ActivityController<PhoneanApp> app) {
		app.get().getTabHost().setCurrentTab(PhoneanApp.TAB_DIALER);
		shadowOf(Looper.getMainLooper()).idle();
		return (PageDialer) app.get().getCurrentActivity();
	}

	/**
	 * Selects a menu item of the page as the menu does: the page (and its parent) first, else
	 * the item's own intent is started.
	 */
	public static void chooseMenuItem(Activity page, int iId) {
		RoboMenu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(iId);
		assertNotNull("no menu item " + iId, item);
		if (!page.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item) && item.getIntent() != null)
			page.startActivity(item.getIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Dialer menu → Settings. */
	public static ActivityController<PageAdvancedSettings> openSettings(ActivityController<PhoneanApp> app) {
		chooseMenuItem(dialer(app), PhoneanApp.MENU_SETTING_ID);
		return startOver(app, PageAdvancedSettings.class);
	}

	/** The admin code dialled on the dialer, then the call button. */
	public static ActivityController<PageAdminSettings> openAdminSettings(ActivityController<PhoneanApp> app) {
		PageDialer dialer = dialer(app);
		((EditText) dialer.findViewById(R.id.dial_edittext)).setText("*#747");
		dialer.findViewById(R.id.dialsipcall_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return startOver(app, PageAdminSettings.class);
	}

	/** Clicks the screen's entry of class prefClass, which opens a screen of class cls. */
	public static <T extends Activity> ActivityController<T> open(ActivityController<? extends PreferenceActivity> screen,
			Class<? extends Preference> prefClass, Class<T> cls) {
		click(screen.get(), find(screen.get().getPreferenceScreen(), prefClass));
		return startOver(screen, cls);
	}

	/**
	 * The activity the app asked for last, which must be of class cls, started over the one
	 * that asked for it (paused, as Android does).
	 */
	public static <T extends Activity> ActivityController<T> startOver(ActivityController<? extends Activity> below, Class<T> cls) {
		below.pause();
		return startNext(cls);
	}

	/** The first entry of that class anywhere in the screen's tree. */
	public static Preference find(PreferenceGroup group, Class<?> cls) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			if (cls.isInstance(pref))
				return pref;
			if (pref instanceof PreferenceGroup) {
				Preference found = find((PreferenceGroup) pref, cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Clicks the entry as its screen's list would. */
	public static void click(PreferenceActivity screen, Preference pref) {
		assertNotNull("no such entry", pref);
		pref.performClick(screen.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity the app asked for last; it must be of class cls. */
	public static <T extends Activity> ActivityController<T> startNext(Class<T> cls) {
		Intent intent = shadowOf(TestPhone.app()).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " not started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The rows of a table of the app's database. */
	public static int rows(String strTable) {
		Cursor c = DatabaseManager.engine(null).GetDatabase().rawQuery("select * from " + strTable, null);
		int iRows = c.getCount();
		c.close();
		return iRows;
	}

	/** The text of the last toast; the app shows its toasts in its own layout (Receiver.displayToast). */
	public static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null || toast.getView() == null)
			return null;
		return ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
	}
}
