/*
 * Two runs on the messages tab, each logged in through SmsDriver with the box page open. The first
 * sends "one" to the app's own number and "two" undelivered, checks the four spinner labels and
 * the rows under each entry, then checks the writer that Write message, Reply and Forward each
 * open with its recipient and text. The second deletes one inbox message through the row's menu,
 * then deletes all of the inbox through the menu, and checks that the sent box keeps both
 * messages.
 */
package com.pelrolix.app;

import static com.pelrolix.app.SmsDriver.USER;
import static com.pelrolix.app.SmsDriver.boxLabels;
import static com.pelrolix.app.SmsDriver.nextWriter;
import static com.pelrolix.app.SmsDriver.openBox;
import static com.pelrolix.app.SmsDriver.sendToSelf;
import static com.pelrolix.app.SmsDriver.showBox;
import static com.pelrolix.app.SmsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.pelrolix.database.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The messages tab (PageSMSBox): its spinner's boxes, a message's page (PageSMSView) with Reply
 * and Forward, the row's Write and Delete items, and PhoneanApp's "Delete all" of the box shown.
 * The messages are sent by the app to its own number (sent box and inbox) and to 1008 while no
 * phone of 1008 is registered (drafts box).
 */
@RunWith(RobolectricTestRunner.class)
public class SmsBoxTest
{
	@After
	public void tearDown()
	{
		// Runs after each test, a failing one included, so the logged-in app does not carry into
		// the next test.
		TestPhone.shutdown();
	}

	@Test
	public void eachBoxListsItsMessagesAndAMessageIsViewedRepliedAndForwarded() throws Exception
	{
		PageSMSBox box = openBox(SmsDriver.loggedIn().get());
		sendToSelf(box, "one");
		SmsDriver.sendUndelivered(box, "two");
		// The label order is also the spinner index that showBox takes below: 0 inbox, 1 sent, 2
		// drafts, 3 inbox and sent together.
		assertTrue(TestPhone.waitFor(() -> boxLabels(box).equals(Arrays.asList("Inbox(1/1)", "Sent(1)", "Drafts(1)", "Inbox(1/1) & Sent(1)")), 5000));
		assertEquals(Arrays.asList("1007: one"), showBox(box, 1, 1));
		assertEquals(Arrays.asList("1008: two"), showBox(box, 2, 1));
		// The combined entry lists the same message twice, once from the inbox and once from the
		// sent box.
		assertEquals(Arrays.asList("1007: one", "1007: one"), showBox(box, 3, 2));
		// Switching back to the inbox last leaves the list on its row 0 for the context menu that
		// follows.
		assertEquals(Arrays.asList("1007: one"), showBox(box, 0, 1));

		PageDriver.chooseContextItem((ListView) box.findViewById(R.id.smslist), 0, "Write message");
		nextWriter(USER, "");

		PageSMSView view = SmsDriver.view(box, 0);
		assertEquals("1007", text(view, R.id.number));
		assertEquals("one", text(view, R.id.smsMessage));
		assertEquals(0, DatabaseManager.engine(null).getCountSMS(814, 1));
		assertTrue(view.findViewById(R.id.btnReply).performClick());
		nextWriter(USER, "");
		PageDriver.chooseMenuItem(view, PageSMSView.MENU_FORWARD_ID);
		// Unlike Reply, which fills in USER as recipient with no text, Forward carries the text
		// "one" and leaves the recipient empty.
		nextWriter("", "one");
	}

	@Test
	public void oneMessageOrAllOfTheBoxShownAreDeleted() throws Exception
	{
		PageSMSBox box = openBox(SmsDriver.loggedIn().get());
		sendToSelf(box, "first");
		sendToSelf(box, "second");
		// Only the inbox and sent labels are checked, since nothing here was left undelivered.
		assertTrue(TestPhone.waitFor(() -> boxLabels(box).subList(0, 2).equals(Arrays.asList("Inbox(2/2)", "Sent(2)")), 5000));
		// Rows list the newest message first, so "second" is above "first".
		assertEquals(Arrays.asList("1007: second", "1007: first"), showBox(box, 0, 2));

		PageDriver.chooseContextItem((ListView) box.findViewById(R.id.smslist), 0, "Delete");
		// The row's Delete asks for confirmation, and only the positive button removes the
		// message.
		PageDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("1007: first"), showBox(box, 0, 1));
		assertEquals("Inbox(1/1)", boxLabels(box).get(0));

		PageDriver.chooseMenuItem(box, PhoneanApp.MENU_DELETEALLSMS_ID);
		PageDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(), showBox(box, 0, 0));
		// Delete all empties only the box on show, the inbox: the sent label still counts 2.
		assertEquals(Arrays.asList("Inbox(0/0)", "Sent(2)"), boxLabels(box).subList(0, 2));
		assertEquals(2, showBox(box, 1, 2).size());
	}
}
