/*
 * Starts the Default activity in two states and checks which dialog opens first. On a fresh device
 * with no reachable server, it is the sync dialog in its registration form. After registering
 * against the stub server, it is the login dialog. The stub keeps its state in a per-test
 * temporary folder and is stopped after each test.
 */
package com.quanolin.psoho;

import static com.quanolin.psoho.Screen.startRegistered;
import static com.quanolin.psoho.Screen.startWithoutServer;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.quanolin.psoho.stub.StartApp;
import com.quanolin.psoho.stub.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: Default created, InitThread, then the first dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public TemporaryFolder stubState = new TemporaryFolder();

	private StubServer server;

	@After
	public void stopServer() {
		// Only the registered-device test starts a server, so the field stays null in the other
		// test.
		if (server != null) {
			server.stop();
		}
	}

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
		server = StartApp.startServer(stubState.getRoot().toPath());
		startRegistered();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoginDialog);
		List<String> texts = texts(dialog);
		assertTrue(texts.toString(), texts.contains("coordinator") && texts.contains("Login"));
	}

	/**
	 * Gathers every text under the decor view, so the checks find labels however deeply the layout
	 * nests them.
	 */
	private static List<String> texts(Dialog dialog) {
		List<String> texts = new ArrayList<>();
		StartApp.collectTexts(dialog.getWindow().getDecorView(), texts);
		return texts;
	}
}
