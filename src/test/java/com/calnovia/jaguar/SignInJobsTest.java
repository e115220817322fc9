/*
 * Drives HandleSignupLoginActivity through its sign-up, login and code-verification forms against
 * the server from BackendTestBase. The tests check toasts, which fragment fills frame_layout, what
 * PreferenceManager ends up holding, and which codes the server recorded. Each test opens the
 * activity with a showScreen extra (0 gives the sign-up form and 1 the login form, as these tests
 * use them), types into fields, clicks, and then polls the main looper until the network result
 * has arrived. Some tests hold the server's lock so that a request waits while the screen is
 * destroyed.
 */
package com.calnovia.jaguar;

import static com.calnovia.jaguar.TestHelpers.click;
import static com.calnovia.jaguar.TestHelpers.formsIn;
import static com.calnovia.jaguar.TestHelpers.nextStarted;
import static com.calnovia.jaguar.TestHelpers.prefs;
import static com.calnovia.jaguar.TestHelpers.startedClass;
import static com.calnovia.jaguar.TestHelpers.type;
import static com.calnovia.jaguar.TestHelpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import fragments.LoginFragment;
import fragments.VerificationFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import utils.PreferenceManager;

/** Sign up, log in and verification, against the backend stand-in. */
public class SignInJobsTest extends BackendTestBase {

  /**
   * Kept so that tests can drive the lifecycle themselves with pause, stop and destroy.
   */
  private ActivityController<HandleSignupLoginActivity> controller;
  private HandleSignupLoginActivity activity;

  /**
   * Each call replaces controller and activity. The decor view it returns reaches the views of
   * whichever fragment is shown.
   */
  private View open(int showScreen) {
    Intent intent = new Intent(TestHelpers.app(), HandleSignupLoginActivity.class).putExtra("showScreen", showScreen);
    controller = Robolectric.buildActivity(HandleSignupLoginActivity.class, intent).setup();
    activity = controller.get();
    return activity.getWindow().getDecorView();
  }

  /**
   * The fragment currently attached to frame_layout, which after a replace transaction is the new
   * one.
   */
  private Fragment shown() {
    return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
  }

  private void fillSignup(View root, String phone, String email) {
    type(root, R.id.person_fn_edit_text, "Lena");
    type(root, R.id.person_ln_edit_text, "Okafor");
    type(root, R.id.mobile_number_edit_text, phone);
    type(root, R.id.email_id_edit_text, email);
  }

  /**
   * The code needs at least four characters, one per box, or substring throws. shown() is read at
   * call time, so this targets the verification form's view.
   */
  private void enterCode(String code) {
    View root = shown().getView();
    int[] boxes = {R.id.verification_edit_text_1, R.id.verification_edit_text_2,
        R.id.verification_edit_text_3, R.id.verification_edit_text_4};
    for (int i = 0; i < 4; i++) {
      type(root, boxes[i], code.substring(i, i + 1));
    }
    click(root, R.id.confirm_account_btn);
  }

  @Test
  public void signUpSendsACodeAndOpensVerification() {
    View root = open(0);
    fillSignup(root, "5557654321", "lena@example.com");
    click(root, R.id.sign_up_btn);
    waitFor("verification form", () -> shown() instanceof VerificationFragment);
    // A recorded code shows the sign-up request reached the server. The preference checks show the
    // form's values are stored before any verification.
    assertNotNull(backend.codeSentTo("5557654321"));
    assertEquals("Lena", prefs().getFirstName());
    assertEquals("5557654321", prefs().getMobileNumber());
  }

  @Test
  public void signUpChecksTheFormOnTheDeviceAndSendsExistingCustomersToLogin() {
    View root = open(0);
    // A nine-digit number fails the length check. The toast is asserted straight after the click
    // without waiting, so this check runs on the device.
    fillSignup(root, "555765432", "lena@example.com");
    click(root, R.id.sign_up_btn);
    assertEquals("Mobile Number must be 10 digits long", ShadowToast.getTextOfLatestToast());
    // An address with no dot after the @ fails the email check.
    fillSignup(root, "5557654321", "lena@example");
    click(root, R.id.sign_up_btn);
    assertEquals("Please Enter valid Email Id", ShadowToast.getTextOfLatestToast());
    // No code recorded means neither invalid form sent a request.
    assertNull(backend.codeSentTo("5557654321"));

    // The server refuses a phone it already knows, and the app answers that by switching to the
    // login form with a toast.
    fillSignup(root, DANA, "dana@example.com");
    click(root, R.id.sign_up_btn);
    waitFor("login form", () -> shown() instanceof LoginFragment);
    assertEquals("Customer already has an account. Please login", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void logInKnownPhoneOpensVerificationAndUnknownIsRefused() {
    View root = open(1);
    // A phone with no seeded customer makes the server refuse the login.
    type(root, R.id.mobile_number_edit_text, "5550000000");
    click(root, R.id.get_otp_btn);
    waitFor("refusal", () -> "Login failed. Please try again".equals(ShadowToast.getTextOfLatestToast()));
    // The form container is visible after the refusal, so the user can try again.
    assertEquals(View.VISIBLE, root.findViewById(R.id.linear_form_container).getVisibility());

    type(root, R.id.mobile_number_edit_text, DANA);
    click(root, R.id.get_otp_btn);
    waitFor("verification form", () -> shown() instanceof VerificationFragment);
    assertNotNull(backend.codeSentTo(DANA));
  }

  @Test
  public void offlineLoginSendsNothing() {
    ConnectivityManager cm =
        (ConnectivityManager) TestHelpers.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network makes the app treat the device as offline. The toast is checked with
    // no waiting, and the missing code proves nothing was sent.
    shadowOf(cm).setActiveNetworkInfo(null);
    View root = open(1);
    type(root, R.id.mobile_number_edit_text, DANA);
    click(root, R.id.get_otp_btn);
    assertEquals("Please check your internet settings", ShadowToast.getTextOfLatestToast());
    assertNull(backend.codeSentTo(DANA));
  }

  @Test
  public void rightCodeStoresTheCustomerAndOpensHome() {
    View root = open(1);
    type(root, R.id.mobile_number_edit_text, DANA);
    click(root, R.id.get_otp_btn);
    waitFor("verification form", () -> shown() instanceof VerificationFragment);
    enterCode(backend.codeSentTo(DANA));
    // The activity finishes itself once verification succeeds, so finishing marks the moment the
    // next screen was started.
    waitFor("home", () -> activity.isFinishing());
    // nextStarted consumes the intent that the app passed to startActivity.
    assertEquals(MapsActivity.class.getName(), startedClass(nextStarted()));

    PreferenceManager prefs = prefs();
    assertNotNull(prefs.getToken());
    // The id comes back as the string "1", the seeded record's id. The name, email, address and
    // card values below match that seeded record, and the login form only asked for a phone, so
    // they come from the server's answers.
    assertEquals("1", prefs.getCustomerId());
    assertTrue(prefs.getIsRegistered());
    assertEquals("Dana", prefs.getFirstName());
    assertEquals("Reyes", prefs.getLastName());
    assertEquals("dana@example.com", prefs.getEmailAddress());
    assertEquals("12 Elm Street Springfield IL 62704", prefs.getAddress());
    assertTrue(prefs.getIsCardAdded());
    assertEquals("4242", prefs.getCardLast4());
    assertEquals("Visa", prefs.getCardType());
  }

  @Test
  public void goingToLoginFromVerificationLeavesLoginAloneAndBackAsksToExit() {
    View root = open(0);
    click(root, R.id.signin_text_view);
    // The sign-up and login forms share field ids, so the login fragment's own view is searched
    // rather than the decor view.
    View login = shown().getView();
    type(login, R.id.mobile_number_edit_text, DANA);
    click(login, R.id.get_otp_btn);
    waitFor("verification form", () -> shown() instanceof VerificationFragment);

    // Called directly, as the verification form's callback would. Idling runs the fragment
    // transaction it posts.
    activity.onGoToLogin();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shown() instanceof LoginFragment);
    // Back on the login form asks before leaving instead of popping to an earlier form.
    activity.onBackPressed();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    // One child view in the container shows that going back to login did not stack a second form.
    assertEquals(1, formsIn(activity, R.id.frame_layout));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void leavingAFormWhileItsCallRunsIsSafe() {
    View root = open(0);
    fillSignup(root, "5557654321", "lena@example.com");
    // handle is synchronized on the server object. Holding that monitor keeps the request the
    // click sent waiting inside the server until the activity has been destroyed, and the answer
    // arrives afterwards.
    synchronized (backend) {
      click(root, R.id.sign_up_btn);
      controller.pause().stop().destroy();
    }
    // The sign-up result is still stored although its screen is gone.
    waitFor("signed up", () -> "Lena".equals(prefs().getFirstName()));

    root = open(1);
    type(root, R.id.mobile_number_edit_text, DANA);
    synchronized (backend) {
      click(root, R.id.get_otp_btn);
      controller.pause().stop().destroy();
    }
    // The phone is still saved after a login answer that arrives for a destroyed screen.
    waitFor("code sent", () -> DANA.equals(prefs().getMobileNumber()));

    root = open(1);
    type(root, R.id.mobile_number_edit_text, DANA);
    click(root, R.id.get_otp_btn);
    waitFor("verification form", () -> shown() instanceof VerificationFragment);
    synchronized (backend) {
      // codeSentTo also takes the monitor. Java monitors are reentrant, so calling it while
      // holding the lock does not block.
      enterCode(backend.codeSentTo(DANA));
      controller.pause().stop().destroy();
    }
    waitFor("customer stored", () -> "Dana".equals(prefs().getFirstName()));
    // No activity was started from the destroyed screen, even though the customer was stored.
    assertNull(nextStarted());
  }

  @Test
  public void wrongCodeShowsTheServersErrorAndTapRetries() throws Exception {
    View root = open(1);
    type(root, R.id.mobile_number_edit_text, DANA);
    click(root, R.id.get_otp_btn);
    waitFor("verification form", () -> shown() instanceof VerificationFragment);
    String code = backend.codeSentTo(DANA);
    // Adding one modulo 10000 and padding to four digits always gives a different code. For
    // example, 9999 becomes 0000 and 0420 becomes 0421.
    enterCode(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
    TextView error = shown().getView().findViewById(R.id.errorMessageTextView);
    waitFor("error text", () -> error.getVisibility() == View.VISIBLE);
    // The first line is the details entry of the server's 400 answer, and the second is the app's
    // own retry prompt.
    assertEquals("The code you entered is not correct.\nPlease tap here to try again", error.getText().toString());
    assertNull(prefs().getToken());

    // The tap hides the error and shows the form again without waiting for anything.
    error.performClick();
    assertEquals(View.GONE, error.getVisibility());
    assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.linear_form_container).getVisibility());

    // This body has a meta message but no details. The expected text below shows that the app then
    // uses meta.message.
    failEveryCallWith("{\"meta\":{\"code\":500,\"message\":\"Server error\"}}");
    click(shown().getView(), R.id.confirm_account_btn);
    // The same TextView is reused because the verification fragment stays in place across the
    // retry.
    waitFor("error text", () -> error.getVisibility() == View.VISIBLE);
    assertEquals("Server error\nPlease tap here to try again", error.getText().toString());
  }
}
