package com.quanolin.psoho;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionInfoTest {

	/** The form pages draw their text with the font that SessionInfo loads from the assets. */
	@Test
	public void loadsFormFontFromAssets() {
		SessionInfo paints = new SessionInfo(RuntimeEnvironment.getApplication());
		assertNotNull(paints.typeface);
		assertNotNull(paints.blackText);
	}
}
