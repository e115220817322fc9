/*
 * Static helpers shared by the Robolectric tests: the application context, a new PreferenceManager
 * over it on each call, typing and clicking on views found by id, and polling the main looper
 * until background results arrive. nextStarted and startedClass read the intents the app passed to
 * startActivity, through Robolectric's shadow of the application.
 */
package com.calnovia.jaguar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import utils.PreferenceManager;

/** Waits for the app's background tasks and reads what the screens started. */
final class TestHelpers {

  private TestHelpers() {}

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  static PreferenceManager prefs() {
    return new PreferenceManager(app());
  }

  /**
   * Runs the main looper, where AsyncTask results land, until the condition holds. The clock moves
   * on too, for work posted with a delay (Picasso delivers its images that way).
   */
  static void waitFor(String what, BooleanSupplier condition) {
    // The deadline is 15 seconds of wall time, not looper time. Because the condition is tested
    // after each idle, even one that already holds costs one 20 ms round.
    long deadline = System.currentTimeMillis() + 15_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        // Real sleep gives the network and AsyncTask threads time to finish between rounds of
        // looper idling.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Waits until every AsyncTask started so far has delivered its result: AsyncTask runs them one
   * at a time, so a task started now delivers last.
   */
  static void waitForStartedTasks() {
    AtomicBoolean done = new AtomicBoolean();
    // onPostExecute runs on the main looper, so it is the idling inside waitFor that delivers it
    // and sets done.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        done.set(true);
      }
    }.execute();
    waitFor("the started tasks", done::get);
  }

  /** The activity most recently started from anywhere in the app, or null. */
  static Intent nextStarted() {
    // Robolectric removes the intent as it returns it, so a second call gives the next started
    // activity, or null.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  static String startedClass(Intent intent) {
    // Reads the explicit component of the intent. An intent without a component would make
    // getComponent return null here.
    return intent == null ? null : intent.getComponent().getClassName();
  }

  /** How many fragment views a screen's container holds. */
  static int formsIn(Activity activity, int container) {
    // Counts direct children only. Each fragment attached to the container adds one view.
    return ((ViewGroup) activity.findViewById(container)).getChildCount();
  }

  /**
   * setText skips key events, although text watchers on the field still fire.
   */
  static void type(View root, int id, String text) {
    ((EditText) root.findViewById(id)).setText(text);
  }

  static void click(View root, int id) {
    root.findViewById(id).performClick();
    // idle runs only the work already due without moving the clock. Click handlers' posted work
    // completes here, but network results still need waitFor.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
