/*
 * Tests of the schedule chooser. They cover picking a school and then a schedule to make the
 * active user, recovering after the site was unreachable, and narrowing the lists with the search
 * field across a rotation. They also cover a school without departments and activating a recent
 * user with the colour set on its slider. Users inserted before launch take the place of earlier
 * choices.
 */
package com.elrovo.lectio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elrovo.lectio.res.ColorPicker;
import com.elrovo.lectio.res.StaticData;
import com.elrovo.lectio.setskema.SetSkemaActivity;
import com.elrovo.lectio.stubs.LectioSite;

import java.util.List;

import org.junit.Test;

public class SetSkemaActivityTest extends AppTestCase {

	@Test
	public void choosingASchoolAndThenASchedulesSavesItAsTheActiveUser() {
		device.launch();
		device.tap("Byens Gymnasium");
		// The school tap must open that school's schedule list before one of its entries is
		// tapped.
		assertTrue(device.texts().contains("Jens Mikkelsen (JM)"));
		device.tap("Anna Berg Hansen");

		// getUsers puts the active user first, so index 0 is the one just chosen.
		User active = StaticData.getDB(app).getUsers().get(0);
		assertEquals("Anna Berg Hansen", active.navn);
		assertEquals("Byens Gymnasium", active.skole);
		assertEquals("512", active.skoleid);
		assertEquals("type=elev&elevid=1001&lecafdeling=4711", active.skemaid);
		assertTrue(device.current() instanceof LectioActivity);
		// The main screen shows the name with the middle name cut to its initial.
		assertTrue(device.texts().contains("Anna B Hansen"));
	}

	@Test
	public void withoutTheSiteItSaysSoAndATapOnTheSpinnerTriesAgain() throws Exception {
		// With the server stopped, the chooser's first load fails and shows the no-connection
		// message.
		site.stop();
		device.launch();
		View message = device.find("INGEN FORBINDELSE");

		site = LectioSite.start(0);
		((View) message.getParent()).findViewById(R.id.emptyspinner).performClick();
		device.settle();
		assertTrue(device.texts().contains("Byens Gymnasium"));
	}

	@Test
	public void typingInTheSearchFieldNarrowsTheLists() {
		device.launch();
		device.type("hav");
		List<String> shown = device.texts();
		assertTrue(shown.contains("Havnens Handelsskole"));
		assertFalse(shown.contains("Byens Gymnasium"));

		// Turned, the phone keeps the query and it still reaches the lists shown
		device.rotate();
		device.type("n");
		shown = device.texts();
		assertTrue(shown.contains("Havnens Handelsskole"));
		assertFalse(shown.contains("Byens Gymnasium"));
	}

	@Test
	public void aSchoolWithoutDepartmentsListsItsSchedulesToo() {
		device.launch();
		device.tap("Skovbo Gymnasium");
		assertTrue(device.texts().contains("Ida Krogh"));
	}

	@Test
	public void aTapOnARecentUserMakesItActiveWithTheColourSetOnItsSlider() {
		StaticData.getDB(app).insertUser(new User("Byens Gymnasium", "Mads Holm", "type=elev&elevid=1002&lecafdeling=4711", "512"));
		saveAnna(0xFF336699);
		device.launch();
		device.menu("Skift skema");
		// The page before the school list holds the recent users.
		device.swipe(-1);

		View row = device.find("Mads Holm");
		ColorPicker slider = (ColorPicker) ((View) row.getParent()).findViewById(R.id.color_picker);
		long now = SystemClock.uptimeMillis();
		// A drag from x 40 to x 200 at y 20 moves the slider, and the resulting colour is read
		// back from its HSV values.
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 20, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 20, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 20, 0));
		int color = Color.HSVToColor(slider.getHSV());
		// The drag must have moved the colour away from the value compared here.
		assertNotEquals(-7944705, color);
		device.tap("Mads Holm");

		User active = StaticData.getDB(app).getUsers().get(0);
		assertEquals("Mads Holm", active.navn);
		// Both the stored user and the main screen's top bar must carry the dragged colour.
		assertEquals(color, active.color);
		assertEquals(color, ((ColorDrawable) device.current().findViewById(R.id.top_bar).getBackground()).getColor());
	}
}
