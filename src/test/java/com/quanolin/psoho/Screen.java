package com.quanolin.psoho;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.quanolin.psoho.stub.StartApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** What the tests read and press on the screen, and the start of a fresh or a registered device. */
final class Screen {

	private Screen() {
	}

	static void clickButton(Dialog dialog, String label) {
		Button button = findButton(dialog.getWindow().getDecorView(), label);
		assertNotNull(label, button);
		assertTrue(label, button.performClick());
		idle();
	}

	static Button findButton(View view, String label) {
		if (view instanceof Button && label(view).equals(label)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view of the type in the tree. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && label(view).length() > 0) {
			texts.add(label(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The text of a view as a reader sees it (the app pads labels with non-breaking spaces). */
	static String label(View view) {
		return ((TextView) view).getText().toString().replace('\u00a0', ' ').trim();
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Points the app's server setting at a closed port on this machine, for a test without the server stand-in. */
	static void noServer() {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit().putString("serverurl", "https://127.0.0.1:9/app/endpoint.aspx").commit();
	}

	/** Starts the app without the server stand-in and runs it until its first dialog shows. */
	static Default startWithoutServer() throws Exception {
		noServer();
		Default activity = Robolectric.buildActivity(Default.class).setup().get();
		StartApp.waitForDialog(20000);
		return activity;
	}

	/** A fresh device registered with the server stand-in through the sync dialog, then started again as the host starts it, until its login dialog shows. */
	static Default startRegistered() throws Exception {
		SyncJourneyTest.register();
		Default activity = Robolectric.buildActivity(Default.class).setup().get();
		SyncJourneyTest.waitForNewDialog(20000);
		return activity;
	}
}
