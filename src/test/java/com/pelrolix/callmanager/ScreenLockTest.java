package com.pelrolix.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.pelrolix.app.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The screen lock during a call: with the call up, the phone's proximity sensor covered brings the
 * black lock screen up, and uncovered takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
	@After
	public void tearDown() throws Exception {
		PeerCall.stopSipp();
		TestPhone.shutdown();
	}

	@Test
	public void proximityLocksTheScreenDuringACall() throws Exception {
		SensorManager sensors = (SensorManager) TestPhone.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		PeerCall.login("1014");
		SippPhone caller = PeerCall.sipp("caller-1015.xml", "1014", 5080, "1015");
		PageCallControl screen = PeerCall.answer(10000).get();
		// the phone goes to the ear once the call screen has shown the call (its refresh of the
		// idle second line clears the lock state)
		TestPhone.run(2000);

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		ActivityController<PageScreenLock> lock = PeerCall.open(PageScreenLock.class, 3000);
		assertEquals(1, lock.get().getIntent().getIntExtra("iLock", -1));
		assertFalse(lock.get().isFinishing());

		Thread.sleep(150);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
		assertTrue("lock screen stays", TestPhone.waitFor(() -> lock.get().isFinishing(), 3000));

		PeerCall.hangUp(screen);
		PeerCall.assertSippEnded(caller, 10000);
	}
}
