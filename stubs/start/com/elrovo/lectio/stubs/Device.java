// The start (stubs/, see README): a stand-in for the phone that hosts the app. It starts the site
// stand-in, launches the manifest's launcher activity in Robolectric, brings up the activities and
// runs the services that the app starts, takes a person's taps, then prints the screen's texts and
// writes target/screen.png. Run it with stubs/start.sh.
package com.elrovo.lectio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.elrovo.lectio.LectioActivity;
import com.elrovo.lectio.res.Colors;
import com.elrovo.lectio.res.StaticData;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

	/** The intents the app started that no activity of its own takes, such as the store page. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final Map<String, Integer> lastStart = new HashMap<String, Integer>();
	private int startId;
	private Bitmap frame;

	public static void main(String[] args) {
		System.setProperty("lectio.taps", String.join("\u001f", args));
		Result result = JUnitCore.runClasses(Device.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		LectioSite site = LectioSite.start(0);
		launch();
		for (String tap : System.getProperty("lectio.taps", "").split("\u001f")) {
			if (tap.isEmpty())
				continue;
			System.out.println("> " + tap);
			if (tap.startsWith("menu:"))
				menu(tap.substring(5));
			else if (tap.startsWith("type:"))
				type(tap.substring(5));
			else if (tap.equals("swipe:left") || tap.equals("swipe:right"))
				swipe(tap.equals("swipe:left") ? 1 : -1);
			else if (tap.equals("back"))
				back();
			else if (tap.equals("rotate"))
				rotate();
			else if (tap.equals("leave"))
				leaveAndReturn();
			else
				tap(tap);
		}
		System.out.println(String.join("\n", texts()));
		draw(current().getWindow().getDecorView());
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
		site.stop();
	}

	/** A fresh install: the app's process-wide state is dropped, as a new process starts without it. */
	public Device() throws ReflectiveOperationException {
		StaticData.closeDB();
		drop(StaticData.class, "users");
		drop(LocalBroadcastManager.class, "mInstance");
		LectioActivity.fragments.clear();
		Colors.setThemeColor(-1);
	}

	private static void drop(Class<?> c, String field) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Opens the manifest's launcher activity, as the home screen does. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public Activity current() {
		return activities.get(activities.size() - 1).get();
	}

	private Activity start(Intent intent) {
		if (!activities.isEmpty())
			activities.get(activities.size() - 1).pause().stop();
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activities.add(Robolectric.buildActivity(c, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		settle();
		return current();
	}

	/**
	 * Runs what the device runs until nothing is left: the main looper, the app's background
	 * tasks, the activities and services it starts, and the closing of finished activities.
	 */
	public void settle() {
		Application app = RuntimeEnvironment.getApplication();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 6 && System.currentTimeMillis() < end) {
			// Time runs on and frames are drawn, so that animations such as a pager's scroll end
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (!activities.isEmpty())
				draw(current().getWindow().getDecorView());
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				ComponentName c = intent.getComponent();
				if (c != null && c.getPackageName().equals(app.getPackageName()))
					start(intent);
				else
					outside.add(intent);
				busy = true;
			}
			// Each start of a service is handed on at once, as the device does; a running service
			// gets the new start, else it is created first
			for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
				String name = service.getComponent().getClassName();
				if (!services.containsKey(name))
					try {
						services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				lastStart.put(name, ++startId);
				services.get(name).withIntent(service).startCommand(0, startId);
			}
			for (String name : new ArrayList<String>(services.keySet())) {
				ShadowService s = shadowOf(services.get(name).get());
				if (s.isStoppedBySelf() && s.getStopSelfId() == lastStart.get(name))
					services.remove(name).destroy();
				else
					busy = true;
			}
			if (activities.size() > 1 && current().isFinishing()) {
				activities.remove(activities.size() - 1).pause().stop().destroy();
				activities.get(activities.size() - 1).restart().resume().visible();
				busy = true;
			}
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The view on the screen that shows this text. */
	public View find(String text) {
		for (View v : views())
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
				return v;
		throw new IllegalArgumentException("Nothing shows " + text + " on " + texts());
	}

	/** Draws a frame of the screen, as a device does after each change. */
	private void draw(View root) {
		if (root.getWidth() == 0 || root.getHeight() == 0)
			return;
		if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
			frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
	}

	/** Taps the shown view with this text: its clickable parent, or its row in a list. */
	public void tap(String text) {
		View v = find(text);
		while (!v.isClickable() && !(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		if (v.isClickable()) {
			v.performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
		settle();
	}

	public void menu(String title) {
		RoboMenu menu = new RoboMenu(current());
		current().onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				shadowOf(current()).clickMenuItem(item.getItemId());
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("No menu item " + title);
	}

	/** Types into the focused field, or else the first field shown. */
	public void type(String text) {
		View focus = current().getCurrentFocus();
		EditText field = focus instanceof EditText ? (EditText) focus : first(EditText.class);
		field.append(text);
		settle();
	}

	public void swipe(int pages) {
		ViewPager pager = first(ViewPager.class);
		pager.setCurrentItem(pager.getCurrentItem() + pages);
		settle();
	}

	public void back() {
		current().onBackPressed();
		settle();
	}

	/** Turns the phone: the shown activity is rebuilt from its saved state. */
	public void rotate() {
		activities.get(activities.size() - 1).recreate();
		settle();
	}

	/** Leaves the app with the home button and opens it again. */
	public void leaveAndReturn() {
		activities.get(activities.size() - 1).pause().stop();
		settle();
		activities.get(activities.size() - 1).restart().resume().visible();
		settle();
	}

	/** The views on the screen, not on a pager's page beside it; parents before their children. */
	private List<View> views() {
		List<View> views = new ArrayList<View>();
		collect(current().getWindow().getDecorView(), views);
		return views;
	}

	private static void collect(View v, List<View> views) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return;
		views.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), views);
	}

	/** The texts shown on the screen, top to bottom as the views are laid out. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (View v : views())
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				texts.add(((TextView) v).getText().toString());
		return texts;
	}

	private <T extends View> T first(Class<T> type) {
		for (View v : views())
			if (type.isInstance(v))
				return type.cast(v);
		return null;
	}
}
