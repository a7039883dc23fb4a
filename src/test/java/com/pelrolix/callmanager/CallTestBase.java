package com.pelrolix.callmanager;

import static com.pelrolix.callmanager.CallJob.click;
import static com.pelrolix.callmanager.CallJob.text;
import static org.junit.Assert.assertTrue;

import com.pelrolix.app.PhoneanApp;
import com.pelrolix.app.R;
import com.pelrolix.app.TestPhone;

import org.junit.After;
import org.junit.Before;

/**
 * The call tests' phone: the app logged in as a test user, the other phone (a sipp) and its media
 * socket, and the call screen of the call under test; all ended after each test.
 */
abstract class CallTestBase
{
	private final String m_strUser;

	protected PhoneanApp m_clsApp;
	protected SippPhone m_clsPeer;
	protected RtpSocket m_clsMedia;
	protected PageCallControl m_clsScreen;

	protected CallTestBase(String strUser)
	{
		m_strUser = strUser;
	}

	protected String User()
	{
		return m_strUser;
	}

	@Before
	public void LogIn() throws Exception
	{
		m_clsMedia = new RtpSocket();
		m_clsApp = CallJob.login(m_strUser).get();
	}

	@After
	public void End()
	{
		if (m_clsPeer != null)
			m_clsPeer.stop();
		m_clsMedia.close();
		CallJob.close();
		TestPhone.shutdown();
	}

	/** Calls 7000, whose sipp runs the scenario with those options; returns once answered. */
	protected void InCall(String strScenario, String... arrSippArgs) throws Exception
	{
		m_clsPeer = SippPhone.callee(strScenario, arrSippArgs);
		m_clsScreen = CallJob.dial(m_clsApp, SippPhone.NUMBER);
		assertTrue(TestPhone.waitFor(() -> "In call".equals(text(m_clsScreen, R.id.callStatus1)), 5000));
	}

	/** The hang-up button; the peer's call must then be over as its scenario expects. */
	protected void HangUp() throws Exception
	{
		click(m_clsScreen, R.id.btnCancelHangup);
		m_clsPeer.assertCallDone(5000);
	}
}
