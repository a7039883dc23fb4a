package com.pelrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app's pages as the user does, without the network: PhoneanApp launched with its tab
 * pages run as its children (TestPhone.TabPages), its services left unstarted.
 */
final class PageDriver
{
	private PageDriver() { }

	/** Idles the main looper until cond holds; the pages load their lists on worker threads. */
	static void waitFor(String strWhat, BooleanSupplier cond, long lMs) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + lMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (cond.getAsBoolean()) return;
			assertTrue("timed out waiting for " + strWhat, System.currentTimeMillis() < lEnd);
			Thread.sleep(10);
		}
	}

	/** PhoneanApp from the launcher; a page it creates for a tab gets it as parent, as in LocalActivityManager. */
	static ActivityController<PhoneanApp> launch()
	{
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity activity, Bundle bundle) {
				if (TestPhone.TabPages.m_clsCreatingParent != null && activity != TestPhone.TabPages.m_clsCreatingParent)
					ReflectionHelpers.setField(Activity.class, activity, "mParent", TestPhone.TabPages.m_clsCreatingParent);
			}
			public void onActivityCreated(Activity activity, Bundle bundle) { }
			public void onActivityStarted(Activity activity) { }
			public void onActivityResumed(Activity activity) { }
			public void onActivityPaused(Activity activity) { }
			public void onActivityStopped(Activity activity) { }
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
			public void onActivityDestroyed(Activity activity) { }
		});
		return Robolectric.buildActivity(PhoneanApp.class).setup();
	}

	/** The user taps the tab: its page is shown. */
	static <T extends Activity> T openTab(PhoneanApp app, int iTab, Class<T> cls)
	{
		app.getTabHost().setCurrentTab(iTab);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cls, app.getCurrentActivity().getClass());
		return cls.cast(app.getCurrentActivity());
	}

	/** Starts the activity the app asked for last; it must be of class cls. */
	static <T extends Activity> ActivityController<T> startNext(Class<T> cls)
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Builds the page's options menu and selects the item with that id. */
	static boolean chooseMenuItem(Activity page, int iId)
	{
		RoboMenu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(iId);
		assertNotNull("no menu item " + iId, item);
		return page.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Long-presses the row and picks the context-menu entry with that title. */
	static void chooseContextItem(ListView lv, int iPosition, String strTitle) throws InterruptedException
	{
		waitFor("row " + iPosition, () -> lv.getChildCount() > iPosition - lv.getFirstVisiblePosition(), 2000);
		View row = lv.getChildAt(iPosition - lv.getFirstVisiblePosition());
		assertTrue(row.performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (strTitle.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context item " + strTitle);
	}

	/**
	 * What each row of the list shows in the views with those ids, joined by "|", rows made by the
	 * list's adapter.
	 */
	static List<String> rowTexts(ListView lv, int... arrTextIds)
	{
		List<String> texts = new ArrayList<String>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			StringBuilder text = new StringBuilder();
			for (int j = 0; j < arrTextIds.length; j++) {
				text.append(j > 0 ? "|" : "").append(((TextView) row.findViewById(arrTextIds[j])).getText());
			}
			texts.add(text.toString());
		}
		return texts;
	}

	/** The text of the last toast; Receiver shows its toasts in its own view. */
	static String latestToast()
	{
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : String.valueOf(((TextView) toast.getView().findViewById(R.id.toastText)).getText());
	}

	static void clickDialogButton(int iWhich)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(iWhich).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
