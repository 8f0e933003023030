package com.welvirex.governorphilipkingps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app in Robolectric as Android's activity manager would: the launcher starts MainLoadscreen,
 * each activity of the app that is started is created on top of the one that started it, and each
 * one that finishes goes, handing its result to the one beneath, which resumes. Intents for other
 * apps are kept in {@link #outside}.
 */
public class Host {

	/**
	 * stack and requestCodes are parallel: the same index holds one activity and the code it was
	 * started with.
	 */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	public final List<Intent> outside = new ArrayList<>();

	public static Host launch() {
		Host host = new Host();
		host.push(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainLoadscreen.class), -1);
		return host;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the app until the condition holds; fails after 10 seconds. */
	public void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screens: " + stack.size() + ", top: " + top());
			}
			step();
		}
	}

	/** Runs the app until no background task is running and nothing is left to do; fails after 10 seconds. */
	public void settle() {
		// AsyncTask work runs on real threads, so idle means three rounds in a row with no change
		// and an empty, inactive pool, since a task may post to the main thread just as it
		// finishes.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quiet = {0};
		until(() -> {
			quiet[0] = step() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet[0] + 1;
			return quiet[0] >= 3;
		});
	}

	/** One round: what is due on the main thread runs, then activities start and finish. */
	private boolean step() {
		ShadowLooper.idleMainLooper();
		boolean changed = false;
		IntentForResult started;
		// Drains every started intent: this package's activities are pushed, and all others,
		// including those without a component, go to outside.
		while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			ComponentName component = started.intent.getComponent();
			if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				push(started.intent, started.requestCode);
			} else {
				outside.add(started.intent);
			}
			changed = true;
		}
		// Walks from the top down so removing index i never shifts an index still to be visited.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				pop(i);
				changed = true;
			}
		}
		if (!changed) {
			try {
				// Sleeping 5 ms on a round with no change gives background threads time instead of
				// spinning.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return changed;
	}

	private void push(Intent intent, int requestCode) {
		// As on Android: the screen beneath pauses before the new one is set up and stops only
		// after it.
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			below.pause();
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			stack.add(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		requestCodes.add(requestCode);
		if (below != null) {
			below.stop();
		}
	}

	private void pop(int index) {
		ActivityController<? extends Activity> finished = stack.remove(index);
		int requestCode = requestCodes.remove(index);
		// A finished screen that is not on top is destroyed without resuming anything or handing
		// back a result.
		if (index < stack.size()) {
			finished.destroy();
			return;
		}
		finished.pause();
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			below.restart();
			// Only starts for a result (code 0 or more) get onActivityResult, delivered before the
			// screen beneath resumes.
			if (requestCode >= 0) {
				shadowOf(below.get()).callOnActivityResult(requestCode,
						shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
			}
			below.resume();
		}
		// The finished screen stops and is destroyed only after the one beneath has resumed.
		finished.stop().destroy();
	}
}
