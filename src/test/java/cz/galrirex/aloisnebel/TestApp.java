/*
 * Starts MainActivity as the launcher would and plays the device's part around it: a local data
 * server named in the dataRoot property before the activity is set up, a loop that runs the main
 * looper until a condition holds, a thread drawing comic frames, and touch gestures whose shared
 * clock gives each gesture later event times than the last.
 */
package cz.galrirex.aloisnebel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import dataserver.DataServer;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and drives what the device would (GL frames, the looper). */
final class TestApp {

	static DataServer server;
	static int port;

	/** The data server stand-in on a free port of this machine, named by dataRoot before the app reads it. */
	static void ensureServer() throws Exception {
		// Runs once per JVM: the server and property stay for later tests, and a dataRoot already
		// set from outside, such as with -DdataRoot, starts no server at all.
		if (server == null && System.getProperty("dataRoot") == null) {
			// port is still 0 here, so the system picks a free port, read back by getPort.
			server = new DataServer(port, new File("stubs/dataserver"));
			port = server.getPort();
			System.setProperty("dataRoot", "http://127.0.0.1:" + port + "/files/");
		}
	}

	/** MainActivity as the launcher starts it, still on its splash. */
	static ActivityController<MainActivity> start() throws Exception {
		ensureServer();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cz.galrirex.aloisnebel");
		@SuppressWarnings("unchecked")
		Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/** Started and past the splash, on the main menu. */
	static ActivityController<MainActivity> launch() throws Exception {
		ActivityController<MainActivity> c = start();
		final ViewFlipper root = c.get().findViewById(R.id.root_viewflipper);
		waitFor(() -> root.getDisplayedChild() == 1);
		return c;
	}

	interface Condition {
		boolean met();
	}

	/**
	 * Runs the main-looper tasks that are due, checks, then sleeps 50 ms of real time so other
	 * threads can post work; gives up with an AssertionError after about 10 s.
	 */
	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	/** The device's part of GL: calls that do nothing. */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> null);

	/** The GL thread of the device: draws frames of the comic view until stopped. */
	static Thread render(final ComixView view) {
		Thread t = new Thread(() -> {
			view.glRenderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
			// Stopping is by interrupt: the flag is checked each frame, and an interrupt during
			// the sleep ends the thread at once.
			while (!Thread.currentThread().isInterrupted()) {
				view.glRenderer.onDrawFrame(GL);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// Daemon, so a renderer that is never interrupted doesn't keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Event time of the gestures; each gesture starts well after the one before. */
	static long clock = SystemClock.uptimeMillis();

	static void touch(View v, int action, long down, long time, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, float x, float y) {
		// From clock 5000 a tap goes down at 6000 and up at 6050, leaving clock at 6050.
		long down = clock += 1000;
		touch(v, MotionEvent.ACTION_DOWN, down, down, x, y);
		touch(v, MotionEvent.ACTION_UP, down, clock += 50, x, y);
	}

	/** A stroke of six moves, ms apart, by dx and dy each. */
	static void stroke(View v, float x, float y, float dx, float dy, int ms) {
		long down = clock += 1000;
		touch(v, MotionEvent.ACTION_DOWN, down, down, x, y);
		for (int i = 1; i <= 6; i++)
			touch(v, MotionEvent.ACTION_MOVE, down, clock += ms, x += dx, y += dy);
		touch(v, MotionEvent.ACTION_UP, down, clock += 20, x, y);
	}

	/** A quick horizontal stroke. */
	static void swipe(View v, float x, float y, float dx) {
		stroke(v, x, y, dx, 0, 20);
	}
}
