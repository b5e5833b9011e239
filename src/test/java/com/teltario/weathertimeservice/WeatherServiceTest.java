/*
 * Tests check which broadcasts WeatherService sends when the screen turns on or off or when system
 * settings change. Each test starts services through start(), sends intents or writes settings,
 * then calls relayed(). relayed() runs pending main-looper work and returns the relayed action
 * suffixes. Services still listed in started are destroyed after each test.
 */
package com.teltario.weathertimeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

	private static final String PKG = "com.teltario.weathertimeservice.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers that destroyServices() must destroy; a test that destroys one itself removes it
	 * first.
	 */
	private final List<ServiceController<WeatherService>> started = new ArrayList<>();

	// rcv is static and outlives a test in this JVM, so each service is destroyed as the host would.
	@After
	public void destroyServices() {
		for (ServiceController<WeatherService> service : started) {
			service.destroy();
		}
	}

	private ServiceController<WeatherService> start() {
		ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class).create().startCommand(0, 1);
		started.add(service);
		return service;
	}

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
	}

	private List<String> relayed() {
		// Broadcast and settings-observer callbacks wait on the paused main looper, so without
		// idling the list would come back empty.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent it : shadowOf(app).getBroadcastIntents()) {
			// The test's own system broadcasts are also recorded, so only actions under PKG count,
			// e.g. PKG + "ScreenOn" yields "ScreenOn".
			if (it.getAction().startsWith(PKG)) {
				actions.add(it.getAction().substring(PKG.length()));
			}
		}
		// Clearing makes each call report only what was relayed since the previous one, which the
		// repeated checks in the settings test rely on.
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	@Test
	public void startIsStickyUnboundAndRegistersOneReceiver() {
		WeatherService service = start().get();
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
		assertNull(service.onBind(new Intent()));
		// A second started service must not add a second relay, so one screen-on still yields
		// exactly one "ScreenOn".
		start();
		send(Intent.ACTION_SCREEN_ON);
		assertEquals(Arrays.asList("ScreenOn"), relayed());
	}

	@Test
	public void screenChangesAreRelayedAndOtherActionsAreNot() {
		start();
		send(Intent.ACTION_SCREEN_ON);
		send(Intent.ACTION_SCREEN_OFF);
		send(Intent.ACTION_USER_PRESENT);
		assertEquals(Arrays.asList("ScreenOn", "ScreenOff"), relayed());
	}

	@Test
	public void watchedSettingsAreRelayedAndOthersAreNot() {
		start();
		Settings.System.putString(app.getContentResolver(), "com.teltario.deskclock.nextalarm", "Mon 07:00");
		assertEquals(Arrays.asList("AlarmChange"), relayed());
		Settings.System.putInt(app.getContentResolver(), "color_mask", 1);
		assertEquals(Arrays.asList("AlarmChange"), relayed());
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
		assertEquals(Arrays.asList(), relayed());
	}

	@Test
	public void destroyStopsRelayingUntilCreatedAgain() {
		ServiceController<WeatherService> first = start();
		// Removed so the @After pass does not destroy this controller a second time.
		started.remove(first);
		first.destroy();
		send(Intent.ACTION_SCREEN_OFF);
		Settings.System.putInt(app.getContentResolver(), "color_mask", 2);
		assertEquals(Arrays.asList(), relayed());
		start();
		send(Intent.ACTION_SCREEN_OFF);
		assertEquals(Arrays.asList("ScreenOff"), relayed());
	}
}
