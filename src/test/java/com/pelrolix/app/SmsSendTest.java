/*
 * Each test builds its own app and drives PageSMSWrite through SmsDriver.write and send. It then
 * checks the SIP log that TestPhone reads from ShadowLog, together with the spinner labels and
 * lists of PageSMSBox. The first test sends to the user's own number, so one MESSAGE round trip
 * fills both Sent and Inbox. The second launches by hand so that a Hangul display name is in place
 * before the app starts. The third keeps one writer open for several refused sends.
 */
package com.pelrolix.app;

import static com.pelrolix.app.SmsDriver.boxLabels;
import static com.pelrolix.app.SmsDriver.context;
import static com.pelrolix.app.SmsDriver.openBox;
import static com.pelrolix.app.SmsDriver.send;
import static com.pelrolix.app.SmsDriver.showBox;
import static com.pelrolix.app.SmsDriver.text;
import static com.pelrolix.app.SmsDriver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pelrolix.database.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writing and sending a message: the messages tab's "Write message" opens PageSMSWrite, Send goes
 * through SipStack and CSipServiceManager as a MESSAGE to kamailio, and the message is kept in the
 * drafts box until its 200 moves it to the sent box. A message to the user's own number comes back
 * through kamailio to the inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSendTest
{
	@After
	public void tearDown()
	{
		TestPhone.shutdown();
	}

	@Test
	public void writeAndSendGoesOutAndIsKeptInTheSentBox()
	{
		PageSMSBox box = openBox(SmsDriver.loggedIn().get());
		PageSMSWrite writer = write(box);
		assertEquals("1007", text(writer, R.id.smsNumFrom));

		send(writer, "1007", "안녕 1007");
		assertTrue(writer.isFinishing());
		assertTrue(SmsDriver.toasted("Message sent."));
		// count requires every listed part in the same message, so exactly one MESSAGE must carry
		// the sender, the content type, the Base64 body and the target member together.
		assertEquals(1, TestPhone.count(TestPhone.sent(), "MESSAGE sip:1007@127.0.0.1 SIP/2.0", "From: \"1007\" <sip:1007@127.0.0.1>",
				"Content-Type: application/xnpim+xml", "displayname=\"1007\"", "context=\"" + context("안녕 1007") + "\"", "<targetmember phonenum=\"1007\">"));

		// Kamailio routes a message to the user's own number back to the app, so Inbox and Sent
		// both reach 1 while Drafts ends at 0 after the 200.
		assertTrue(TestPhone.waitFor(() -> boxLabels(box).equals(Arrays.asList("Inbox(1/1)", "Sent(1)", "Drafts(0)", "Inbox(1/1) & Sent(1)")), 10000));
		assertEquals(Arrays.asList("1007: 안녕 1007"), showBox(box, 1, 1));
		assertEquals(Arrays.asList("1007: 안녕 1007"), showBox(box, 0, 1));
	}

	@Test
	public void aHangulDisplayNameIsCountedInBytesInTheContentLength()
	{
		TestPhone.setAccount(SmsDriver.USER);
		// This runs after setAccount, which writes the number as DisplayName, and before launch,
		// so the started stack reads the Hangul value.
		TestPhone.preferences().edit().putString("DisplayName", "홍길동").commit();
		TestPhone.setLoopbackNetwork();
		PhoneanApp app = TestPhone.launch().get();
		SmsDriver.login();
		send(write(openBox(app)), "1008", "hi");

		String strMessage = TestPhone.sent().stream().filter(s -> s.startsWith("MESSAGE ")).findFirst().get();
		assertTrue(strMessage, strMessage.contains("displayname=\"홍길동\""));
		String strBody = strMessage.substring(strMessage.indexOf("\r\n\r\n") + 4);
		// A Hangul syllable takes three bytes in UTF-8, so the three-syllable name adds 9 bytes,
		// not 3; the header must equal the body's UTF-8 byte count.
		assertTrue(strMessage, strMessage.contains("\r\nContent-Length: " + strBody.getBytes(StandardCharsets.UTF_8).length + "\r\n"));
	}

	@Test
	public void anEmptyNumberOrTextOrMoreThan10RecipientsAreRefusedAndTheTextIsCappedAt80Bytes()
	{
		PageSMSBox box = openBox(SmsDriver.loggedIn().get());
		PageSMSWrite writer = write(box);
		send(writer, "", "hello");
		send(writer, "1007", "");
		assertTrue(SmsDriver.toasted("Please enter a message."));
		send(writer, "10,11,12,13,14,15,16,17,18,19,20", "hello");
		assertTrue(SmsDriver.toasted("A message can go to at most 10 recipients."));
		((EditText) writer.findViewById(R.id.smsNumFrom)).setText("");
		send(writer, "1007", "hello");
		assertTrue(SmsDriver.toasted("Please enter a phone number."));
		// Running 500 ms lets any late send, save or finish show up before the checks that nothing
		// went out and nothing was stored.
		TestPhone.run(500);
		assertFalse(writer.isFinishing());
		assertEquals(0, TestPhone.count(TestPhone.sent(), "MESSAGE"));
		assertEquals(0, DatabaseManager.engine(null).getCountSMS(0, 0) + DatabaseManager.engine(null).getCountSMS(812, 0));

		EditText message = (EditText) writer.findViewById(R.id.txtMessage);
		message.setText(new String(new char[100]).replace('\0', 'a'));
		assertEquals(80, message.length());
		assertEquals("80\n/80", text(writer, R.id.txtMessageLength));
		// 100 ASCII letters were cut to 80, and 50 Hangul syllables are cut to 40, so the cap
		// counts a syllable as 2; for the same reason "a가" shows 3.
		message.setText(new String(new char[50]).replace('\0', '가'));
		assertEquals(40, message.length());
		message.setText("a가");
		assertEquals("3\n/80", text(writer, R.id.txtMessageLength));
	}
}
