/*
 * Stand-in for the host device (not part of the app): starts the server stand-in on this machine,
 * points the app's server setting at it, starts the app's Activity `Default` under Robolectric,
 * takes it through its lifecycle, waits for its first dialog, then saves a PNG of the screen under
 * target/ and prints the texts on screen. Run: see README.md, "Start".
 */
package com.quanolin.psoho.stub;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanolin.psoho.Default;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = startServer();
		Activity activity = Robolectric.buildActivity(Default.class).setup().get();
		Dialog dialog = waitForDialog(20000);
		String png = System.getProperty("user.dir") + "/target/start.png";
		saveScreen(activity, dialog, png);
		System.out.println("Screen saved: " + png);
		List<String> texts = new ArrayList<>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		if (dialog != null) {
			collectTexts(dialog.getWindow().getDecorView(), texts);
		}
		System.out.println("Texts on screen:");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		server.stop();
	}

	/** Starts the server stand-in (state under target/) and sets the app's server setting to it. */
	public static StubServer startServer() throws Exception {
		return startServer(Paths.get(System.getProperty("user.dir"), "target", "stub-state"));
	}

	/** The same with the stand-in's state in stateDir (a test gives each run its own). */
	public static StubServer startServer(Path stateDir) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String dir = System.getProperty("user.dir");
		StubServer server = StubServer.start(Paths.get(dir, "stubs", "data"), stateDir, app);
		server.installAsDefault();
		app.getSharedPreferences("MyPrefs", 0).edit().putString("serverurl", server.baseUrl()).commit();
		return server;
	}

	/** Runs the main looper, as the device would, until a dialog shows or the time is up. */
	public static Dialog waitForDialog(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				return dialog;
			}
			Thread.sleep(100);
		}
		return null;
	}

	static void saveScreen(Activity activity, Dialog dialog, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null) {
			View top = dialog.getWindow().getDecorView();
			canvas.drawColor(Color.argb(128, 0, 0, 0));
			canvas.save();
			canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
