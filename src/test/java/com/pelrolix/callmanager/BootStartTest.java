/*
 * Checks the boot path both ways. With the account set, a BOOT_COMPLETED broadcast must leave
 * RegisterService running, a REGISTER sent and a 401 challenge received over loopback. With
 * LaunchOnStartup stored as false, nothing runs and nothing is sent.
 */
package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelrolix.app.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start at boot: BOOT_COMPLETED reaches Receiver (the manifest's receiver), which starts
 * RegisterService when the "LaunchOnStartup" setting is on; the service registers.
 */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {
	@After
	public void tearDown() {
		TestPhone.shutdown();
	}

	@Test
	public void bootStartsTheServiceThatRegisters() {
		TestPhone.setAccount("1003");
		TestPhone.setLoopbackNetwork();

		TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED);

		assertTrue(TestPhone.isRunning(RegisterService.class));
		// Both counts must be positive within 10 s: the REGISTER naming 1003 and the server's 401
		// answer.
		assertTrue(TestPhone.waitFor(() -> TestPhone.count(TestPhone.sent(), "REGISTER sip:127.0.0.1 ", "<sip:1003@127.0.0.1>") > 0
				&& TestPhone.count(TestPhone.received(), "SIP/2.0 401") > 0, 10000));
	}

	@Test
	public void bootWithLaunchOnStartupOffStartsNothing() {
		TestPhone.setAccount("1003");
		TestPhone.preferences().edit().putBoolean("LaunchOnStartup", false).commit();
		TestPhone.setLoopbackNetwork();

		TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED);
		// One second of run time gives a wrongly started service the chance to send before the
		// checks.
		TestPhone.run(1000);

		assertFalse(TestPhone.isRunning(RegisterService.class));
		assertEquals(0, TestPhone.sent().size());
	}
}
