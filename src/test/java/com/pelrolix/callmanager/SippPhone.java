package com.pelrolix.callmanager;

import com.pelrolix.app.TestPhone;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The other phone of a call or SMS test: sipp on loopback running one call (-m 1) of a scenario kept
 * in src/test/resources/sipp, ended by its timeout at the latest. Its exit code tells whether the
 * call went as the scenario expects (0), and its message trace holds what it received and sent.
 */
public final class SippPhone
{
	/** kamailio routes calls to the test number 7000 to this sipp. */
	static final String NUMBER = "7000";

	private final Process m_clsProcess;
	private final File m_clsTrace;

	private SippPhone(String strScenario, String... arrArgs) throws IOException
	{
		m_clsTrace = File.createTempFile("sipp", ".log");
		List<String> listCommand = new ArrayList<String>(Arrays.asList("sipp", "-sf", scenario(strScenario),
				"-i", "127.0.0.1", "-m", "1", "-timeout", "40s", "-timeout_error", "-nostdin",
				"-trace_msg", "-message_file", m_clsTrace.getPath()));
		listCommand.addAll(Arrays.asList(arrArgs));
		m_clsProcess = new ProcessBuilder(listCommand).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	/** sipp with these options (ports, service, server address) added. */
	public static SippPhone start(String strScenario, String... arrArgs) throws IOException
	{
		return new SippPhone(strScenario, arrArgs);
	}

	/** The phone of the test number 7000, on 127.0.0.1:5070; more sipp options may follow. */
	static SippPhone callee(String strScenario, String... arrArgs) throws IOException
	{
		List<String> listArgs = new ArrayList<String>(Arrays.asList("-p", "5070", "-mp", "7140"));
		listArgs.addAll(Arrays.asList(arrArgs));
		SippPhone clsPeer = new SippPhone(strScenario, listArgs.toArray(new String[0]));
		clsPeer.pause(300);
		return clsPeer;
	}

	/** A phone that calls strUser through kamailio, from a free port. */
	static SippPhone caller(String strScenario, String strUser) throws IOException
	{
		return new SippPhone(strScenario, "-mp", "7150", "-s", strUser, "127.0.0.1:5060");
	}

	private static String scenario(String strName)
	{
		try {
			return new File(SippPhone.class.getResource("/sipp/" + strName).toURI()).getPath();
		} catch (URISyntaxException e) {
			throw new AssertionError(e);
		}
	}

	private void pause(long lMs)
	{
		try {
			Thread.sleep(lMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** sipp's exit code once it ended within lMs, the app running meanwhile; -1 while it still runs. 0: as scripted. */
	public int exitCode(long lMs)
	{
		TestPhone.waitFor(() -> !m_clsProcess.isAlive(), lMs);
		return m_clsProcess.isAlive() ? -1 : m_clsProcess.exitValue();
	}

	/** Waits up to lMs for sipp to end its call as the scenario expects; else fails with its trace. */
	void assertCallDone(long lMs) throws IOException
	{
		int iExit = exitCode(lMs);
		if (iExit != 0)
			throw new AssertionError("sipp " + (iExit < 0 ? "still runs" : "ended with " + iExit) + ":\n" + trace());
	}

	/** The messages sipp received and sent so far. */
	public String trace() throws IOException
	{
		return new String(Files.readAllBytes(m_clsTrace.toPath()), StandardCharsets.ISO_8859_1);
	}

	public void stop()
	{
		m_clsProcess.destroy();
		try {
			if (!m_clsProcess.waitFor(2, TimeUnit.SECONDS))
				m_clsProcess.destroyForcibly().waitFor(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		m_clsTrace.delete();
	}
}
