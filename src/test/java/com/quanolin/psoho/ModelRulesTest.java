package com.quanolin.psoho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// A logged exception starts an error report to the server unless 10 were sent already
		// (AppUtils.sendErrorAlert): no test may reach for the server.
		AppUtils.saveLiveErrorCount(context, 10L);
	}

	/** Loads the .xab key and IV the way Default.onCreate does, from a stored device id. */
	static void loadDeviceKeys(Context context, String androidId2019) {
		context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("androidid2019", androidId2019).commit();
		String deviceId = AppUtils.generateRandomId(context);
		String androidId = AppUtils.getAndroidId(context);
		String deviceKey = androidId.substring(androidId.length() - 4) + deviceId.substring(0, 12);
		KeyMaterial km = new KeyMaterial(context);
		km.loadDeviceKey(deviceKey.getBytes());
		km.loadDeviceId(deviceId.getBytes());
	}

	/** tbluser.password and the chkpw/updatepw requests hold this hash: 1347 salted SHA-256 rounds. */
	@Test
	public void passwordHashIsSaltedSha256Rounds() {
		assertEquals("B0qBNgSIbtJ0BFOjBbkEwjoaVuWMoeNhd6lVe+OrDTA=",
				AppUtils.applyTransformRounds(context, "Demo2026a", "UTF-16LE", 1));
	}

	/** A .xab file is written encrypted with the device key and reads back as the same XML; another device's key cannot read it. */
	@Test
	public void xabFileRoundTripWithDeviceKey() throws Exception {
		loadDeviceKeys(context, "R52N80QX7");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<deviceinfo><tbldevice deviceid=\"7\" registration=\"pla1234\"/></deviceinfo>";
		String path = AppUtils.getStoragePath(context) + "/deviceinfo.xab";
		assertTrue(AppUtils.writeTextFile(context, xml, path, true, false));
		assertFalse(new String(Files.readAllBytes(new File(path).toPath())).contains("deviceinfo"));
		assertEquals(xml, AppUtils.readTextFile(context, path, true));
		loadDeviceKeys(context, "R52N80QX8");
		assertEquals("-1", AppUtils.readTextFile(context, path, true));
	}

	/** Visit dates come from the server in UTC and go back in UTC (SyncDialog); the device shows local time. */
	@Test
	public void utcAndLocalDateConversion() {
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			assertEquals("2026-07-01 08:00:00.000", AppUtils.utcToLocal(context, "2026-07-01 12:00:00.000"));
			assertEquals("2026-01-01 19:30:00.000", AppUtils.utcToLocal(context, "2026-01-02T00:30:00"));
			assertEquals("2026-07-01 12:00:00.000", AppUtils.localToUtc(context, "2026-07-01 08:00:00.000"));
			assertEquals("2026-01-02 00:30:00.000", AppUtils.localToUtc(context, "2026-01-01 19:30:00"));
			// what is no date and time stays as it is
			assertEquals("2026-07-01", AppUtils.utcToLocal(context, "2026-07-01"));
			assertEquals("", AppUtils.localToUtc(context, ""));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	/** Visit and form status codes (tblsubjectvisit.status) shown as labels; an unknown code reads as New. */
	@Test
	public void statusCodesToLabels() {
		String[] labels = { "Complete", "New", "Marked N/A", "Missed", "In progress", "Lock and show", "Lock and hide", "Unscheduled" };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], AppUtils.statusCodeToLabel(String.valueOf(i + 1)));
		}
		assertEquals("New", AppUtils.statusCodeToLabel("9"));
	}
}
