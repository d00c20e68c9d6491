package com.elrovo.lectio;

import android.app.Application;

import com.elrovo.lectio.res.StaticData;
import com.elrovo.lectio.stubs.Device;
import com.elrovo.lectio.stubs.LectioSite;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test is a fresh install on a device, with the site stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	static final String ANNA = "type=elev&elevid=1001&lecafdeling=4711";

	Application app;
	Device device;
	LectioSite site;

	@Before
	public void install() throws Exception {
		app = RuntimeEnvironment.getApplication();
		device = new Device();
		site = LectioSite.start(0);
	}

	@After
	public void uninstall() {
		site.stop();
		StaticData.closeDB();
	}

	/** Saves Anna of Byens Gymnasium as the active user, as the chooser does. */
	User saveAnna(int color) {
		User anna = new User("Byens Gymnasium", "Anna Berg Hansen", ANNA, "512", color);
		StaticData.getDB(app).insertUser(anna);
		return anna;
	}
}
