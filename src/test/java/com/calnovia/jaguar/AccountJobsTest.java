/*
 * Drives each signed-in customer screen through Robolectric against the running backend. Each test
 * first signs in with signIn(DANA), then reads results three ways: from views through text,
 * imageOf and shown, from stored preferences through prefs(), and from the server itself through
 * call or a direct OkHttp request using the returned token. Network answers arrive off the main
 * thread, so every check that depends on one polls with waitFor rather than asserting at once.
 * Several tests hold the lock on backend around lifecycle steps, so a screen can be paused,
 * stopped or destroyed before any request handling that needs that lock can go on.
 */
package com.calnovia.jaguar;

import static com.calnovia.jaguar.TestHelpers.app;
import static com.calnovia.jaguar.TestHelpers.click;
import static com.calnovia.jaguar.TestHelpers.nextStarted;
import static com.calnovia.jaguar.TestHelpers.prefs;
import static com.calnovia.jaguar.TestHelpers.startedClass;
import static com.calnovia.jaguar.TestHelpers.type;
import static com.calnovia.jaguar.TestHelpers.waitFor;
import static com.calnovia.jaguar.TestHelpers.waitForStartedTasks;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.nio.file.Files;
import java.util.Calendar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a signed-in customer (home, profile, history and receipts, cancel, no technician
 * free, feedback, expired token), against the backend stand-in.
 */
public class AccountJobsTest extends BackendTestBase {

  /**
   * Casts without checking, so the id must name a TextView (EditText included) under root; an id
   * not found there makes findViewById return null and the call throws NullPointerException.
   */
  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** The resource an image view's drawable came from; -1 for one decoded from the network. */
  private static int imageOf(View root, int id) {
    android.graphics.drawable.Drawable drawable = ((ImageView) root.findViewById(id)).getDrawable();
    // Yields 0 when the view has no drawable at all, so 0, -1 and a real resource id are three
    // distinct outcomes for the waits below.
    return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
  }

  @Test
  public void homeStoresTheFetchedConfig() throws Exception {
    signIn(DANA);
    Robolectric.buildActivity(MapsActivity.class).setup();
    // The config answer is written to preferences asynchronously; a max customer timeout of 5 is
    // the sign that it arrived, after which the share text from the same answer can be read
    // directly.
    waitFor("config", () -> prefs().getMaxCustomerTimeOut() == 5);
    assertEquals("I book my technicians with Jaguar. Get it and try it!", prefs().getShareText());
  }

  @Test
  public void profileShowsEditsAndUploadsAPhoto() throws Exception {
    // The returned token is kept to query the server directly later, apart from the app's own
    // requests.
    String token = signIn(DANA);
    // A stale cached name is seeded so the form has to be filled from the server: the check below
    // expects Dana, not Cached.
    prefs().setFirstName("Cached");
    ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    View root = activity.getWindow().getDecorView();
    // Only the card number is waited on; the name, email and expiry are then asserted at once, so
    // they must already be filled by the time the card shows.
    waitFor("card on file", () -> text(root, R.id.card_number_text_view).equals("4242"));
    assertEquals("Dana", text(root, R.id.fn_edit_text));
    assertEquals("dana@example.com", text(root, R.id.email_edit_text));
    assertEquals("08/2029", text(root, R.id.expiration_date_text_view));

    click(root, R.id.editProfileBtn);
    type(root, R.id.fn_edit_text, "Danielle");
    click(root, R.id.saveProfileBtn);
    // Both stores are checked: the local first name changes only after the save answer, and the
    // server's record for customer 1 carries the new name.
    waitFor("saved", () -> "Danielle".equals(prefs().getFirstName()));
    assertEquals("Danielle", call("GET", app().getString(R.string.customers_url) + "1", token, null)
        .getJSONObject("result").getString("name"));

    // Camera and storage permissions are granted before the tap so that the runtime permission
    // request does not stop the capture flow.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    click(root, R.id.camera_image_button);
    // The camera button opens a chooser dialog, and tapping its camera entry must start an
    // image-capture intent for a result.
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.findViewById(R.id.cameraTV).performClick();
    Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    photo.eraseColor(0xFF3366CC);
    // A 64 by 48 bitmap is returned as the data extra of the capture result, and the upload is
    // then known to be done from its toast.
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    waitFor("upload", () -> "Successfully posted image".equals(ShadowToast.getTextOfLatestToast()));

    // The bytes saved to Jaguar/profile.jpg on external storage must match byte for byte what the
    // server serves as avatar.png, which shows the file written locally is the one uploaded.
    byte[] saved = Files.readAllBytes(
        Environment.getExternalStorageDirectory().toPath().resolve("Jaguar/profile.jpg"));
    Request avatar = new Request.Builder().url(app().getString(R.string.customers_url) + "1/avatar.png")
        .header("Authorization", "Bearer " + token).build();
    try (Response response = new OkHttpClient().newCall(avatar).execute()) {
      assertEquals(200, response.code());
      assertArrayEquals(saved, response.body().bytes());
    }

    // A fresh profile screen must show the avatar decoded from the network, which imageOf reports
    // as -1, rather than a bundled resource.
    View reopened = Robolectric.buildActivity(ProfileActivity.class).setup().get().getWindow().getDecorView();
    waitFor("served avatar", () -> imageOf(reopened, R.id.profileImageView) == -1);

    // root still belongs to the first profile screen, so the tap reaches that activity; the next
    // started activity must be the payment screen.
    click(root, R.id.add_new_card_text_view);
    assertEquals(PaymentActivity.class.getName(), startedClass(nextStarted()));
  }

  @Test
  public void profileSaveShowsTheServersRefusal() throws Exception {
    signIn(DANA);
    View root = Robolectric.buildActivity(ProfileActivity.class).setup().get().getWindow().getDecorView();
    // The loaded record is waited for before editing so that the save sends it with only the email
    // changed.
    waitFor("customer", () -> text(root, R.id.fn_edit_text).equals("Dana"));
    click(root, R.id.editProfileBtn);
    type(root, R.id.email_edit_text, "dana-at-example");
    click(root, R.id.saveProfileBtn);
    // The server refuses the malformed email, and its message appears in the error view. The
    // stored email stays the old one, so preferences change only on a successful save.
    waitFor("refusal", () -> shown(root, R.id.errorMessageTextView));
    assertEquals("The email address is not valid.", text(root, R.id.errorMessageTextView));
    assertEquals("dana@example.com", prefs().getEmailAddress());
  }

  /**
   * Counts live threads named Picasso-Dispatcher; comparing the count before and after the list
   * loads checks that the rows share one image loader instead of each building its own.
   */
  private static long imageLoaderThreads() {
    return Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().equals("Picasso-Dispatcher")).count();
  }

  @Test
  public void historyListsRequestsSearchNarrowsAndReceiptsShowTheFee() throws Exception {
    signIn(DANA);
    long loaders = imageLoaderThreads();
    HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
    RecyclerView list = activity.findViewById(R.id.historyListView);
    waitFor("history", () -> list.getAdapter() != null && list.getChildCount() == 2);
    // At most one new dispatcher: none if one already existed in the process, one if this screen
    // created it.
    assertTrue("one image loader serves every row", imageLoaderThreads() - loaders <= 1);
    View first = list.getChildAt(0);
    assertEquals("Marco Diaz", text(first, R.id.nameTextView));
    assertEquals("Visa 4242", text(first, R.id.cardTextView));
    assertEquals("November 2, 2026", text(first, R.id.dateTextView));
    // Amounts show as the plain double text, 49.5 for the charged request and 0.0 for the other.
    assertEquals("49.5", text(first, R.id.amountTextView));
    assertEquals("0.0", text(list.getChildAt(1), R.id.amountTextView));
    // Stars up to the rating are drawn filled and the rest empty, so star4 filled with star5 empty
    // marks a rating of 4 on the first row.
    assertEquals(R.drawable.gold_star_filled_red, imageOf(first, R.id.star4));
    assertEquals(R.drawable.star_empty_gray_bg, imageOf(first, R.id.star5));
    // The avatar ends as the big_person resource but is set asynchronously by the image loader,
    // hence the wait.
    waitFor("avatar", () -> imageOf(first, R.id.personImageView) == R.drawable.big_person);

    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
    search.expandActionView();
    ((SearchView) search.getActionView()).setQuery("PRIYA", false);
    waitFor("filtered", () -> list.getChildCount() == 1);
    assertEquals("Priya Nair", text(list.getChildAt(0), R.id.nameTextView));
    // Even star1 is empty on this row, so an unrated request draws no filled star after the list
    // is rebound.
    assertEquals(R.drawable.star_empty_gray_bg, imageOf(list.getChildAt(0), R.id.star1));
    ((SearchView) search.getActionView()).setQuery("", false);
    waitFor("unfiltered", () -> list.getChildCount() == 2);
    search.collapseActionView();

    list.getChildAt(0).performClick();
    View receipt = receiptOf(activity);
    waitFor("charged receipt", () -> text(receipt, R.id.amountTextView).equals("49.5"));
    assertEquals("November 2, 2026", text(receipt, R.id.dateTextView));
    assertEquals("12 Elm Street Springfield IL 62704", text(receipt, R.id.addressTextView));
    assertEquals("Promo : WELCOME10", text(receipt, R.id.promoTextView));
    assertEquals(View.GONE, receipt.findViewById(R.id.receiptMessageTextView).getVisibility());
    // The share text is changed just before the tap, so the receipt must read preferences when
    // share is tapped, not when it was built.
    prefs().setShareText("Try Jaguar");
    click(receipt, R.id.shareTextView);
    assertEquals("Try Jaguar", nextStarted().getStringExtra(Intent.EXTRA_TEXT));
    // Done must leave the receipt and bring back the History title in the toolbar.
    click(receipt, R.id.done_btn);
    assertEquals("History", text(toolbar, R.id.toolbar_title));

    // The second request was not charged: its receipt swaps the amount and the promo row for a
    // message.
    list.getChildAt(1).performClick();
    View notCharged = receiptOf(activity);
    waitFor("receipt", () -> text(notCharged, R.id.addressTextView).startsWith("40 Oak Avenue"));
    assertEquals(View.VISIBLE, notCharged.findViewById(R.id.receiptMessageTextView).getVisibility());
    assertEquals(View.GONE, notCharged.findViewById(R.id.amountTextView).getVisibility());
    assertEquals(View.GONE, notCharged.findViewById(R.id.linear_promo_container).getVisibility());
  }

  @Test
  public void historyCutShortByLeavingLoadsOnReturn() throws Exception {
    signIn(DANA);
    ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class);
    // While this thread holds the lock on backend, the screen is set up, paused and stopped, so
    // request handling that needs the lock cannot finish before the screen is stopped. After start
    // and resume the history must still load in full.
    synchronized (backend) {
      controller.setup().pause().stop();
    }
    controller.start().resume();
    RecyclerView list = controller.get().findViewById(R.id.historyListView);
    waitFor("history", () -> list.getAdapter() != null && list.getChildCount() == 2);
  }

  private static View receiptOf(HistoryActivity activity) {
    // Fragment transactions are committed on the main looper; idling it first makes sure the
    // receipt fragment is attached before it is looked up by its tag.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    return activity.getSupportFragmentManager().findFragmentByTag("Receipt Fragment").getView();
  }

  @Test
  public void cancelOpenRequestClearsItAndAFinishedOneIsRefused() throws Exception {
    signIn(DANA);
    // The request started 10 minutes ago against a 5 minute allowance, so the free cancel window
    // has passed and the timer shows the penalty warning instead of a countdown.
    prefs().setMaxCustomerTimeOut(5);
    prefs().setRequestId("101");
    prefs().setRequestStartTime(Calendar.getInstance().getTimeInMillis() - 10 * 60 * 1000);
    CancelActivity refused = Robolectric.buildActivity(CancelActivity.class).setup().get();
    View root = refused.getWindow().getDecorView();
    assertEquals("You will have to pay penalty if you cancel now", text(root, R.id.timer_text_view));
    click(root, R.id.yes_btn);
    // The server refuses request 101 as finished; the yes and no buttons come back and the stored
    // request id is kept.
    waitFor("refusal", () -> "Request 101 is already finished.".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(View.VISIBLE, root.findViewById(R.id.linear_button_container).getVisibility());
    assertEquals("101", prefs().getRequestId());

    prefs().setRequestId("103");
    // Started one minute ago with 5 allowed, so some free time remains; only the text up to its
    // leading 0 is checked.
    prefs().setRequestStartTime(Calendar.getInstance().getTimeInMillis() - 60 * 1000);
    CancelActivity activity = Robolectric.buildActivity(CancelActivity.class).setup().get();
    View screen = activity.getWindow().getDecorView();
    assertTrue(text(screen, R.id.timer_text_view).startsWith("Time remaining to cancel without penalty : 0"));
    click(screen, R.id.yes_btn);
    // A successful cancel clears the request id and resets its start time to 0.
    waitFor("cancelled", () -> shown(screen, R.id.req_cancelled_text_view));
    assertNull(prefs().getRequestId());
    assertEquals(0, prefs().getRequestStartTime());
    click(screen, R.id.done_btn);
    assertEquals(MapsActivity.class.getName(), startedClass(nextStarted()));
  }

  private static boolean shown(View root, int id) {
    // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
    return root.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void aServerErrorWithoutDetailsLeavesEachScreenUsable() throws Exception {
    signIn(DANA);
    prefs().setTechnicianId("2");
    // The body carries only a code and a message, and each screen below must show that message and
    // hide its progress view.
    failEveryCallWith("{\"meta\":{\"code\":500,\"message\":\"Server error\"}}");

    HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
    View list = history.getWindow().getDecorView();
    waitFor("history error", () -> shown(list, R.id.errorMessageTextView));
    assertEquals("Server error", text(list, R.id.errorMessageTextView));
    assertEquals(View.GONE, list.findViewById(R.id.progress).getVisibility());
    // The receipt is opened by request id directly, because the failed list has no rows to tap.
    history.onHistoryItemClicked(101);
    View receipt = receiptOf(history);
    waitFor("receipt error", () -> shown(receipt, R.id.errorMessageTextView));
    assertEquals("Server error", text(receipt, R.id.errorMessageTextView));
    assertEquals(View.GONE, receipt.findViewById(R.id.progress).getVisibility());

    Intent intent = new Intent(app(), FeedbackActivity.class).putExtra(FeedbackActivity.EXTRA_REQUEST_ID, 102);
    View feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get().getWindow().getDecorView();
    // The rating form shows, then hides while the send is in flight, and must come back after the
    // failure so the rating can be sent again.
    waitFor("rating form", () -> shown(feedback, R.id.linear_rating_container));
    click(feedback, R.id.star4);
    click(feedback, R.id.feedback_btn);
    waitFor("rating form again", () -> shown(feedback, R.id.linear_rating_container));
    assertEquals(View.GONE, feedback.findViewById(R.id.progress).getVisibility());

    View message = Robolectric.buildActivity(MessageActivity.class).setup().get().getWindow().getDecorView();
    waitFor("message", () -> shown(message, R.id.info_heading_text_view));
    assertEquals(View.GONE, message.findViewById(R.id.progress).getVisibility());
  }

  @Test
  public void withTheServerDownCancelComesBackAndCallDialsNothing() throws Exception {
    signIn(DANA);
    prefs().setRequestId("103");
    // With the backend stopped, requests fail at the connection. The cancel prompt must come back,
    // progress must hide, and the request id stays 103.
    backend.stop();
    View cancel = Robolectric.buildActivity(CancelActivity.class).setup().get().getWindow().getDecorView();
    click(cancel, R.id.yes_btn);
    waitFor("cancel prompt", () -> shown(cancel, R.id.linear_button_container));
    assertEquals(View.GONE, cancel.findViewById(R.id.progress).getVisibility());
    assertEquals("103", prefs().getRequestId());

    MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
    View message = activity.getWindow().getDecorView();
    waitFor("message", () -> shown(message, R.id.info_heading_text_view));
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    click(message, R.id.call_jaguar_btn);
    // Without a loaded config there is no number to dial, so the tap starts nothing and asks for
    // the config again; progress is visible right after the tap.
    assertNull(nextStarted());
    assertTrue("the config is asked for again", shown(message, R.id.progress));
    waitFor("message again", () -> shown(message, R.id.info_heading_text_view));
  }

  @Test
  public void answersArrivingAfterTheScreenIsGoneOpenNothing() throws Exception {
    signIn(DANA);
    prefs().setTechnicianId("2");
    Intent intent = new Intent(app(), FeedbackActivity.class).putExtra(FeedbackActivity.EXTRA_REQUEST_ID, 102);
    ActivityController<FeedbackActivity> feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup();
    View root = feedback.get().getWindow().getDecorView();
    waitFor("technician", () -> text(root, R.id.technicianNameTextView).equals("Priya Nair"));
    click(root, R.id.star3);
    // The send is tapped and the screen destroyed while the lock is held, so the answer can come
    // only after destruction; the success toast still appears.
    synchronized (backend) {
      click(root, R.id.feedback_btn);
      feedback.pause().stop().destroy();
    }
    waitFor("sent", () -> "Feedback Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));

    HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
    RecyclerView list = history.findViewById(R.id.historyListView);
    waitFor("history", () -> list.getAdapter() != null && list.getChildCount() == 2);
    // With an expired token, the receipt's request fails only after back has already been pressed,
    // inside the lock, and waitForStartedTasks lets that late answer land.
    prefs().setToken("expired-token");
    synchronized (backend) {
      list.getChildAt(0).performClick();
      shadowOf(android.os.Looper.getMainLooper()).idle();
      history.onBackPressed();
      shadowOf(android.os.Looper.getMainLooper()).idle();
    }
    waitForStartedTasks();

    // Each screen is set up and destroyed wholly under the lock, so its first requests answer
    // after it is gone. The last assertNull shows that none of these late answers opens anything,
    // not even the login form for the expired token.
    for (ActivityController<?> screen : new ActivityController<?>[] {
        Robolectric.buildActivity(FeedbackActivity.class, intent), Robolectric.buildActivity(MessageActivity.class),
        Robolectric.buildActivity(ProfileActivity.class)}) {
      synchronized (backend) {
        screen.setup().pause().stop().destroy();
      }
      waitForStartedTasks();
    }
    assertNull(nextStarted());
  }

  @Test
  public void technicianUnavailableCallsTheContactPhoneAndBackClearsTheRequest() throws Exception {
    signIn(DANA);
    prefs().setRequestId("103");
    MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
    View root = activity.getWindow().getDecorView();
    // The config carries the contact phone; progress going GONE marks its arrival.
    waitFor("config", () -> root.findViewById(R.id.progress).getVisibility() == View.GONE);

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    click(root, R.id.call_jaguar_btn);
    Intent call = nextStarted();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    // Dialing uses ACTION_CALL with the number from the config, which is why CALL_PHONE is granted
    // before the tap.
    assertEquals("tel:5550100100", call.getDataString());

    // Back clears the stored request id and returns home.
    activity.onBackPressed();
    assertNull(prefs().getRequestId());
    assertEquals(MapsActivity.class.getName(), startedClass(nextStarted()));
  }

  @Test
  public void feedbackNeedsAStarThenPostsTheRating() throws Exception {
    String token = signIn(DANA);
    prefs().setTechnicianId("2");
    Intent intent = new Intent(app(), FeedbackActivity.class).putExtra(FeedbackActivity.EXTRA_REQUEST_ID, 102);
    FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    View root = activity.getWindow().getDecorView();
    waitFor("technician", () -> text(root, R.id.technicianNameTextView).equals("Priya Nair"));

    // Sending without a star only shows a prompt toast; nothing is posted.
    click(root, R.id.feedback_btn);
    assertEquals(activity.getString(R.string.provide_feedback_prompt_toast_message),
        ShadowToast.getTextOfLatestToast());

    click(root, R.id.star4);
    type(root, R.id.commentEditText, "Quick and tidy");
    click(root, R.id.feedback_btn);
    // The screen finishes once the rating is posted, and home is started.
    waitFor("sent", activity::isFinishing);
    assertEquals(MapsActivity.class.getName(), startedClass(nextStarted()));
    JSONArray history = call("GET", app().getString(R.string.customers_url) + "1?history=true", token, null)
        .getJSONObject("result").getJSONArray("history");
    // The posted rating 4 must show up as the technician review of the second history entry on the
    // server.
    assertEquals(4, history.getJSONObject(1).getJSONObject("technician_review").getInt("rating"));
  }

  @Test
  public void feedbackForAnotherCustomersRequestShowsTheRefusal() throws Exception {
    signIn(DANA);
    prefs().setTechnicianId("1");
    // Request 999 is not one of this customer's, so the server's refusal text fills the error
    // view.
    Intent intent = new Intent(app(), FeedbackActivity.class).putExtra(FeedbackActivity.EXTRA_REQUEST_ID, 999);
    View root = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get().getWindow().getDecorView();
    waitFor("technician", () -> text(root, R.id.technicianNameTextView).equals("Marco Diaz"));
    click(root, R.id.star5);
    click(root, R.id.feedback_btn);
    waitFor("refusal", () -> shown(root, R.id.errorMessageTextView));
    assertEquals("No request 999 for this customer.", text(root, R.id.errorMessageTextView));
  }

  @Test
  public void anExpiredTokenSendsEachScreenToTheLoginForm() {
    // Every id a screen might need is seeded so each reaches its first server call, which the
    // expired token makes fail.
    prefs().setToken("expired-token");
    prefs().setCustomerId("1");
    prefs().setRequestId("103");
    prefs().setTechnicianId("1");
    Class<?>[] screens = {MapsActivity.class, ProfileActivity.class, HistoryActivity.class,
        MessageActivity.class, FeedbackActivity.class, CancelActivity.class};
    for (Class<?> screen : screens) {
      @SuppressWarnings("unchecked")
      Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
      // The cancel screen makes no call until yes is tapped.
      if (activity instanceof CancelActivity) {
        click(activity.getWindow().getDecorView(), R.id.yes_btn);
      }
      waitFor(screen.getSimpleName() + " to leave", activity::isFinishing);
      Intent login = nextStarted();
      // Skips other activities a screen starts before the login form; if none is the login form,
      // login ends null and the next line throws.
      while (login != null && !HandleSignupLoginActivity.class.getName().equals(startedClass(login))) {
        login = nextStarted();
      }
      // Each screen must open the login form with showScreen set to 1.
      assertEquals(screen.getSimpleName(), 1, login.getIntExtra("showScreen", -1));
      // Drains the remaining started intents so the next screen's search begins empty.
      while (nextStarted() != null) { }
    }
  }
}
