package com.quanolin.psoho;

import com.google.gson.reflect.TypeToken;

/**
 * The Gson type of main/test.json.txt for Default.runTest.
 */
public class TestJsonTypeToken extends TypeToken<StudyJson> {
	public TestJsonTypeToken(Default activity) {
	}
}
