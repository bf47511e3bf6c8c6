package com.quanolin.psoho;

import static com.quanolin.psoho.Screen.startWithoutServer;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;

import com.quanolin.psoho.stub.StartApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: Default created, InitThread, then the first dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshDeviceOpensRegistration() throws Exception {
		startWithoutServer();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SyncDialog);
		List<String> texts = texts(dialog);
		assertTrue(texts.toString(), texts.contains("Registration code:") && texts.contains("Register"));
	}

	@Test
	public void registeredDeviceOpensLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File script = new File(app.getFilesDir(), "androiddb.xml");
		try (InputStream in = app.getAssets().open("androiddb.xml"); FileOutputStream out = new FileOutputStream(script)) {
			in.transferTo(out);
		}
		assertTrue(AppUtils.executeBatchSql(app, script.getPath()));
		SQLiteDatabase db = new DbHelper(app).getWritableDatabase();
		db.execSQL("insert into tblandroid (id, deviceid) values (?, ?)", new Object[] { "1", "DEV1" });
		db.execSQL("insert into tbluser (userid, username) values (?, ?)", new Object[] { "7", "alice" });
		db.close();

		startWithoutServer();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoginDialog);
		List<String> texts = texts(dialog);
		assertTrue(texts.toString(), texts.contains("alice") && texts.contains("Login"));
	}

	private static List<String> texts(Dialog dialog) {
		List<String> texts = new ArrayList<>();
		StartApp.collectTexts(dialog.getWindow().getDecorView(), texts);
		return texts;
	}
}
