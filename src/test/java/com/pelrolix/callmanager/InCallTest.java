/*
 * Exercises the call screen in a call from user 1006 to 7000. Each test dials 7000, presses
 * buttons on the PageCallControl screen and checks the result. The checks look at the screen's
 * views, the SIP messages sent and received, the engine's mute state and RTCP statistics, or the
 * recorded file. Every test ends with HangUp, so the peer's scenario must close as expected.
 */
package com.pelrolix.callmanager;

import static com.pelrolix.callmanager.CallJob.click;
import static com.pelrolix.callmanager.CallJob.sentOnce;
import static com.pelrolix.callmanager.CallJob.statistic;
import static com.pelrolix.callmanager.CallJob.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The call screen's buttons in a call to the test number 7000: hold and resume, mute and
 * speaker, the dial pad's DTMF, the QoS icon from the engine's statistics, and recording.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallTest extends CallTestBase
{
	public InCallTest()
	{
		super("1006");
	}

	/** A call to 7000, answered, with media flowing to the peer. */
	private void InCall() throws Exception
	{
		InCall("callee-answers.xml", "-d", "500");
		// Media must reach the peer's socket within 2 s, so later packet counts start from a
		// flowing stream.
		assertTrue(TestPhone.waitFor(() -> m_clsMedia.packets() > 0, 2000));
	}

	@Test
	public void HoldAndResumeSendReInvitesWithTheirDirection() throws Exception
	{
		InCall();

		click(m_clsScreen, R.id.btn_hold1_1);
		assertEquals("Release", text(m_clsScreen, R.id.btn_hold1));
		assertTrue(TestPhone.waitFor(() -> "On hold".equals(text(m_clsScreen, R.id.callStatus1)), 5000));
		// Hold and resume each send exactly one re-INVITE: CSeq 3 with sendonly, then CSeq 4 with
		// sendrecv.
		sentOnce("INVITE sip:7000@", "CSeq: 3 INVITE", "a=sendonly");

		click(m_clsScreen, R.id.btn_hold1_1);
		assertTrue(TestPhone.waitFor(() -> "In call".equals(text(m_clsScreen, R.id.callStatus1)), 5000));
		assertEquals("Hold", text(m_clsScreen, R.id.btn_hold1));
		sentOnce("INVITE sip:7000@", "CSeq: 4 INVITE", "a=sendrecv");
		int iPackets = m_clsMedia.packets();
		// More than 5 new packets within 2 s after resume show that media flows again.
		assertTrue(TestPhone.waitFor(() -> m_clsMedia.packets() > iPackets + 5, 2000));

		HangUp();
	}

	@Test
	public void MuteAndSpeakerButtonsSwitchTheEngine() throws Exception
	{
		InCall();
		AudioManager clsAudio = (AudioManager) m_clsApp.getSystemService(Context.AUDIO_SERVICE);

		click(m_clsScreen, R.id.btnMic);
		assertTrue(Receiver.m_clsGipsFactory.GIPSVE_GetInputMute(0));
		assertEquals("Unmute", text(m_clsScreen, R.id.btnMic));
		assertEquals(View.VISIBLE, m_clsScreen.findViewById(R.id.pic_mute1).getVisibility());
		click(m_clsScreen, R.id.btnMic);
		assertFalse(Receiver.m_clsGipsFactory.GIPSVE_GetInputMute(0));
		assertEquals("Mute", text(m_clsScreen, R.id.btnMic));

		click(m_clsScreen, R.id.btnCallSpeaker);
		assertTrue(m_clsScreen.findViewById(R.id.btnCallSpeaker).isSelected());
		assertTrue(clsAudio.isSpeakerphoneOn());
		// Switching the speaker on must not mute the microphone channel.
		assertFalse(Receiver.m_clsGipsFactory.GIPSVE_GetInputMute(0));
		click(m_clsScreen, R.id.btnCallSpeaker);
		assertFalse(m_clsScreen.findViewById(R.id.btnCallSpeaker).isSelected());

		HangUp();
	}

	@Test
	public void DialPadSendsDtmfAsSipInfo() throws Exception
	{
		InCall();

		click(m_clsScreen, R.id.btnCallDialer);
		click(m_clsScreen, R.id.dial5_button);
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.received(), "SIP/2.0 200", "INFO") == 1, 3000));
		// The pressed digit 5 must appear as Signal=5 in the single dtmf-relay INFO body.
		sentOnce("INFO sip:7000@", "Content-Type: application/dtmf-relay", "Signal=5");

		click(m_clsScreen, R.id.btnCallDialer);
		HangUp();
	}

	@Test
	public void QosIconShowsTheLossTheEngineCounts() throws Exception
	{
		m_clsPeer = SippPhone.callee("callee-answers.xml", "-d", "3000");
		m_clsScreen = CallJob.dial(m_clsApp, SippPhone.NUMBER);
		// The dial is done here rather than through InCall because the test needs the app's media
		// port. That port is read from the m=audio line of the INVITE that carries
		// Proxy-Authorization.
		int iAppPort = CallJob.mediaPort(sentOnce("INVITE sip:7000@", "Proxy-Authorization: "));
		// the answer is in and the screen has not yet seen it: the peer's RTP arrives with a
		// gap of 400 packets while the engine sends
		while (Receiver.getInstance().m_iCallState[0] != 3)
			Thread.sleep(20);
		// Sequence numbers 1, 2, 403 and 404 leave out 3 to 402, a gap of 400 packets.
		for (int iSeq : new int[] { 1, 2, 403, 404 })
			m_clsMedia.send(iAppPort, iSeq);
		// Polls field 9, packets received, until all 4 arrived, and field 7, packets sent, until
		// at least 10 went out.
		while (statistic(0, 9) < 4 || statistic(0, 7) < 10)
			Thread.sleep(20);

		ImageView clsQos = m_clsScreen.findViewById(R.id.packet_lost_Image1);
		assertTrue(TestPhone.waitFor(() -> clsQos.getVisibility() == View.VISIBLE, 3000));
		assertEquals(R.drawable.qos_rain, shadowOf(clsQos.getDrawable()).getCreatedFromResId());

		HangUp();
	}

	@Test
	public void RecordingIsMergedIntoOneWavFile() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the app's folder on the device's storage, which the app reaches as /sdcard
		File clsDir = new File("/sdcard/iPECS_Communicator");
		clsDir.mkdirs();
		long lStart = System.currentTimeMillis();
		InCall();

		click(m_clsScreen, R.id.btnCallRecording);
		assertEquals("Stop recording", text(m_clsScreen, R.id.btnCallRecording));
		assertEquals(View.VISIBLE, m_clsScreen.findViewById(R.id.pic_recording1).getVisibility());
		TestPhone.run(1000);
		click(m_clsScreen, R.id.btnCallRecording);
		assertEquals("Record", text(m_clsScreen, R.id.btnCallRecording));

		File[] arrRecord = new File[1];
		assertTrue(TestPhone.waitFor(() -> {
			for (File clsFile : clsDir.listFiles()) {
				// A file counts when it is named iPECS_, was changed no earlier than a second
				// before the test began and has no matching SPK_ file beside it.
				if (clsFile.getName().startsWith("iPECS_") && clsFile.lastModified() >= lStart - 1000
						&& !new File(clsDir, clsFile.getName().replace("iPECS_", "SPK_")).exists())
					arrRecord[0] = clsFile;
			}
			return arrRecord[0] != null;
		}, 5000));
		try (RandomAccessFile clsWav = new RandomAccessFile(arrRecord[0], "r")) {
			byte[] arrHeader = new byte[44];
			clsWav.readFully(arrHeader);
			assertEquals("RIFF", new String(arrHeader, 0, 4, "US-ASCII"));
			assertEquals("WAVE", new String(arrHeader, 8, 4, "US-ASCII"));
			// Bytes 40 to 43 of the 44-byte header hold the data size little-endian. For example,
			// bytes 80 3E 00 00 give 0x3E80 = 16000, one second of 8000 samples of 2 bytes.
			int iData = (arrHeader[40] & 0xFF) | (arrHeader[41] & 0xFF) << 8 | (arrHeader[42] & 0xFF) << 16 | (arrHeader[43] & 0xFF) << 24;
			// about a second of 8 kHz, 16 bit: both recordings mixed, not one after the other
			assertTrue(iData + " bytes", iData >= 12000 && iData <= 40000);
			// The file length must be exactly the header plus the stated data size.
			assertEquals(44 + iData, clsWav.length());
		} finally {
			arrRecord[0].delete();
		}
		// The MIC_ file of that recording must be gone as well, leaving only the single iPECS_
		// file.
		assertFalse(new File(clsDir, arrRecord[0].getName().replace("iPECS_", "MIC_")).exists());

		HangUp();
	}
}
