/*
 * Robolectric tests for the app's launcher entry, its boot receiver and ZENNotificationService,
 * which shows daily timed notifications, custom ones driven by intent extras, and one-off ones
 * through NotifyOnce. setUp resets the service's static fields and shifts the default time zone so
 * the daily hours fall where each test needs them. tearDown puts the zone back. Timer tests use
 * real Thread.sleep calls, so they check timing in wall-clock milliseconds.
 */
package com.obmelix.guiwuzhiren.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Looper;

import com.obmelix.guiwuzhiren.uc.ZENNotificationService.eNotify;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * JUnit makes a new instance for each test, so this captures the default zone before that
	 * test's setUp changes it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;
	private ShadowNotificationManager notes;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The static fields outlive a single test, so each test resets them; the tests then expect
		// their first notification under id 1.
		ZENNotificationService.number_ = 0;
		ZENNotificationService.fixed_time_notification_ = false;
		ZENNotificationService.get_vip_salary_ = false;
		localTimeIn(6 * 3600000L, 12); // the daily times stay hours away
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Sets a time zone in which local hour:00:00 comes ms after now. */
	private static void localTimeIn(long ms, int hour) {
		long day = 86400000L;
		// The offset makes now + ms land on hour:00:00 local. For example, at 10:00:00 UTC with
		// hour 12 and ms 2000, the offset is 43,200,000 − 36,000,000 − 2000 = 7,198,000. At
		// 10:00:02 UTC the local time is then 12:00:00.
		long offset = Math.floorMod(hour * 3600000L - System.currentTimeMillis() - ms, day);
		// An offset over half a day is moved down by one day, which keeps it within ±12 hours.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "T"));
	}

	private String title(int id) {
		return notes.getNotification(id).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void launcherIsUnityPlayerActivityAndStarts() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		assertEquals(UnityPlayerActivity.class.getName(), info.activityInfo.name);
		// setup() runs the activity through create, start and resume; a false isFinishing shows it
		// did not close itself on launch.
		assertFalse(Robolectric.buildActivity(UnityPlayerActivity.class, main).setup().get().isFinishing());
	}

	@Test
	public void bootStartsServiceWithoutExtras() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper lets the boot receiver run before the started services are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ZENNotificationService.class.getName(), started.getComponent().getClassName());
		assertNull(started.getExtras());
	}

	@Test
	public void dailyTimersAreSetOncePerServiceLife() throws Exception {
		localTimeIn(2000, 12);
		ServiceController<ZENNotificationService> service = Robolectric.buildService(ZENNotificationService.class).create();
		// The second start command must not add a second timer, so only one notification may
		// appear.
		service.startCommand(0, 1).startCommand(0, 2);
		Thread.sleep(1000);
		assertEquals(0, notes.size());
		// Noon was 2 s ahead, so after 3.5 s in all exactly one notification has fired.
		Thread.sleep(2500);
		assertEquals(1, notes.size());
		assertEquals("粮草护送", title(1));
		service.destroy();
		// A fresh service after destroy sets its timers again, here for the 20:00 hour.
		localTimeIn(1500, 20);
		Robolectric.buildService(ZENNotificationService.class).create().startCommand(0, 3);
		Thread.sleep(3000);
		// The static counter was not reset, so this notification takes id 2.
		assertEquals(2, notes.size());
		assertEquals("世界BOSS", title(2));
	}

	@Test
	public void customNotificationComesAfterItsDelay() throws Exception {
		// Delay must be a long extra; the check at 500 ms finds nothing, and the one at 1.5 s
		// finds the notification.
		Intent intent = new Intent().putExtra("Delay", 1000L).putExtra("Title", "T").putExtra("Content", "C");
		Robolectric.buildService(ZENNotificationService.class, intent).create().startCommand(0, 1);
		Thread.sleep(500);
		assertEquals(0, notes.size());
		Thread.sleep(1000);
		assertEquals("T", title(1));
		assertEquals("C", notes.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void customWithoutDelayComesAtOnceAndNoneWithoutExtras() throws Exception {
		ZENNotificationService service = Robolectric.buildService(ZENNotificationService.class,
				new Intent().putExtra("Title", "T")).create().startCommand(0, 1).get();
		service.onStartCommand(new Intent(), 0, 2);
		// An intent with no extras and a null intent both add nothing, so only the Title-only
		// start shows a notification.
		service.onStartCommand(null, 0, 3);
		Thread.sleep(300);
		assertEquals(1, notes.size());
		assertEquals("T", title(1));
	}

	@Test
	public void notifyOnceRules() {
		ZENNotificationService service = Robolectric.setupService(ZENNotificationService.class);
		// While the VIP salary flag is set, a VIP salary notice is dropped.
		ZENNotificationService.get_vip_salary_ = true;
		service.NotifyOnce("V", "v", eNotify.eNotify_VIPSalary);
		assertEquals(0, notes.size());
		ZENNotificationService.get_vip_salary_ = false;
		service.NotifyOnce("V", "v", eNotify.eNotify_VIPSalary);
		service.NotifyOnce("B", "b", eNotify.eNotify_Boss);
		assertEquals("V", title(1));
		Notification n = notes.getNotification(2);
		assertEquals("B", n.tickerText);
		// The flags must equal auto-cancel exactly, so no other flag may be set.
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
		assertEquals(R.drawable.app_icon, n.icon);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, tap.getFlags());
	}

	@Test
	public void nothingShownBelowApi17() {
		ZENNotificationService service = Robolectric.setupService(ZENNotificationService.class);
		int sdk = Build.VERSION.SDK_INT;
		// The field is restored in finally, so later tests see the real SDK level even if
		// NotifyOnce throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try {
			service.NotifyOnce("B", "b", eNotify.eNotify_Boss);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals(0, notes.size());
	}
}
