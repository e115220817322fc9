/*
 * Exercises the screens that need no server: first-launch routing, the signup and login forms,
 * back-press exit prompts, recreation that keeps fragment stacks, the home drawer and map markers,
 * the card form and saved-card list, promotions, and a check that each declared screen opens.
 * Results are read from started intents through nextStarted and startedClass, from preferences
 * through prefs(), from the local card database through DatabaseHelper, and from the fragments in
 * each activity's container. Fragment transactions, dialog clicks and map callbacks run on the
 * main looper, so tests idle it before reading their effect.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import fragments.LoginFragment;
import fragments.SignupFragment;
import objects.CustomDrawerAdapter;
import objects.DrawerItem;
import objects.PaymentObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import utils.DatabaseHelper;
import utils.PreferenceManager;

/** The jobs that run on the device alone, each from the screen that starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

  /**
   * Opens the signup and login host with the given intent and returns the fragment in
   * frame_layout, so the intent's extras decide which form is checked.
   */
  private static Fragment formOf(Intent intent) {
    HandleSignupLoginActivity activity =
        Robolectric.buildActivity(HandleSignupLoginActivity.class, intent).setup().get();
    return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
  }

  @Test
  public void firstLaunchShowsIntroAndEachButtonOpensItsForm() {
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    TextView heading = welcome.findViewById(R.id.info_heading_text_view);
    assertEquals(welcome.getString(R.string.welcome_heading), heading.getText().toString());

    // Signing up finishes the welcome screen and clears the first-launch flag, so the intro shows
    // only once.
    click(welcome.getWindow().getDecorView(), R.id.sign_up_btn);
    Intent signup = nextStarted();
    assertTrue(welcome.isFinishing());
    assertFalse(prefs().isFirstTimeLaunch());
    assertTrue(formOf(signup) instanceof SignupFragment);

    // The flag is restored so a second welcome screen shows the intro again and the log-in button
    // can be checked.
    prefs().setFirstTimeLaunch(true);
    welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    click(welcome.getWindow().getDecorView(), R.id.log_in_btn);
    assertTrue(formOf(nextStarted()) instanceof LoginFragment);
  }

  @Test
  public void laterLaunchesRouteByStoredState() {
    // Not first launch and not registered routes straight to the signup form; once registered, the
    // route is home.
    prefs().setFirstTimeLaunch(false);
    Robolectric.buildActivity(WelcomeActivity.class).setup();
    assertTrue(formOf(nextStarted()) instanceof SignupFragment);

    prefs().setIsRegistered(true);
    Robolectric.buildActivity(WelcomeActivity.class).setup();
    assertEquals(MapsActivity.class.getName(), startedClass(nextStarted()));
  }

  /**
   * Back must only show a dialog. The negative button keeps the screen and the positive one
   * finishes it, and the looper is idled after each so the click handling runs before isFinishing
   * is read.
   */
  private static void assertBackAsksToExit(Activity activity) {
    activity.onBackPressed();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertFalse(activity.isFinishing());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backFromTheFirstFormAsksToExit() {
    assertBackAsksToExit(Robolectric.buildActivity(HandleSignupLoginActivity.class).setup().get());
    assertBackAsksToExit(Robolectric.buildActivity(PaymentActivity.class).setup().get());
  }

  @Test
  public void backFromLoginReachedBySignupLinkReturnsToSignup() {
    HandleSignupLoginActivity activity =
        Robolectric.buildActivity(HandleSignupLoginActivity.class).setup().get();
    // Reaching login from the signup link puts signup on the back stack, so back returns to it
    // with no exit dialog.
    click(activity.getWindow().getDecorView(), R.id.signin_text_view);
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof LoginFragment);
    activity.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof SignupFragment);
    assertNull(ShadowDialog.getLatestDialog());
  }

  private static String titleOf(Activity activity) {
    return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
  }

  @Test
  public void recreatedScreensKeepTheirFormsAndBackSteps() {
    ActivityController<HandleSignupLoginActivity> signIn =
        Robolectric.buildActivity(HandleSignupLoginActivity.class).setup();
    click(signIn.get().getWindow().getDecorView(), R.id.signin_text_view);
    HandleSignupLoginActivity form = signIn.recreate().get();
    // After recreation the container must hold exactly one form, not the restored one plus a
    // second one added again.
    assertEquals(1, formsIn(form, R.id.frame_layout));
    form.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof SignupFragment);
    assertNull(ShadowDialog.getLatestDialog());

    ActivityController<HistoryActivity> historyController = Robolectric.buildActivity(HistoryActivity.class).setup();
    // Opening a receipt adds a second fragment over the list. After recreation both must come back
    // with the Receipt title, and back pops to one fragment with the History title.
    historyController.get().onHistoryItemClicked(101);
    shadowOf(Looper.getMainLooper()).idle();
    HistoryActivity history = historyController.recreate().get();
    assertEquals(2, formsIn(history, R.id.frameLayout));
    assertEquals("Receipt", titleOf(history));
    history.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, formsIn(history, R.id.frameLayout));
    assertEquals("History", titleOf(history));

    ActivityController<PaymentActivity> paymentController = Robolectric.buildActivity(PaymentActivity.class).setup();
    // The add-card form must survive recreation with its title; back then shows the
    // ADD_CARD_PROMPT fragment again without an exit dialog.
    click(paymentController.get().getWindow().getDecorView(), R.id.add_card_btn);
    PaymentActivity payment = paymentController.recreate().get();
    assertEquals(1, formsIn(payment, R.id.frame_layout));
    assertEquals(payment.getString(R.string.add_card), titleOf(payment));
    payment.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(payment.getSupportFragmentManager().findFragmentByTag("ADD_CARD_PROMPT"));
    assertEquals(payment.getString(R.string.payment_activity_info), titleOf(payment));
    assertNull(ShadowDialog.getLatestDialog());

    // Recreating the message screen must leave a single fragment in frameLayout.
    MessageActivity message = Robolectric.buildActivity(MessageActivity.class).setup().recreate().get();
    assertEquals(1, formsIn(message, R.id.frameLayout));
  }

  private static GoogleMap mapOf(MapsActivity activity) {
    SupportMapFragment fragment =
        (SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag("Map");
    AtomicReference<GoogleMap> map = new AtomicReference<>();
    // getMapAsync delivers the map through a callback on the main looper; idling first ensures it
    // has run, since otherwise the reference would still be null.
    fragment.getMapAsync(map::set);
    shadowOf(Looper.getMainLooper()).idle();
    return map.get();
  }

  @Test
  public void homeDrawerLeadsToEachScreenAndStoredRequestIsOnTheMap() {
    PreferenceManager prefs = prefs();
    prefs.setFirstName("Asha");
    prefs.setRequestId("7");
    LatLng technician = new LatLng(40.70, -74.02);
    LatLng service = new LatLng(40.75, -73.98);
    prefs.setTechnicianLatlng(technician);
    prefs.setServingLatlng(service);

    MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
    Robolectric.buildActivity(MapsActivity.class).setup(); // a second home, as the cards screen opens
    DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
    // The drawer is opened without animation, then a listener records state changes, so a later
    // tap is shown to close it through STATE_SETTLING.
    layout.openDrawer(GravityCompat.START, false);
    List<Integer> drawerStates = new ArrayList<>();
    layout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
      @Override
      public void onDrawerStateChanged(int state) {
        drawerStates.add(state);
      }
    });
    RecyclerView drawer = activity.findViewById(R.id.drawer_list);
    // Adapter position 0 is the header, showing the stored first name.
    RecyclerView.ViewHolder header = drawer.findViewHolderForAdapterPosition(0);
    assertEquals("Asha", ((TextView) header.itemView.findViewById(R.id.name)).getText().toString());

    // Rows 1 to 5 map to these entries in order; the null for row 3 expects that row to start
    // nothing.
    Class<?>[] screens = {ProfileActivity.class, PaymentActivity.class, null, HistoryActivity.class,
        PromotionsActivity.class};
    for (int position = 1; position <= screens.length; position++) {
      // Scrolling and idling first makes the row bound, since findViewHolderForAdapterPosition
      // returns null for rows not laid out.
      drawer.scrollToPosition(position);
      shadowOf(Looper.getMainLooper()).idle();
      drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
      Class<?> expected = screens[position - 1];
      assertEquals(expected == null ? null : expected.getName(), startedClass(nextStarted()));
    }
    assertTrue("a tap closes this screen's own drawer", drawerStates.contains(DrawerLayout.STATE_SETTLING));

    ArrayList<DrawerItem> rows = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      rows.add(new DrawerItem(1, "Row " + i, R.drawable.ic_card));
    }
    // A four-row list with no divider item must give rows 1 and 3 the same view type.
    CustomDrawerAdapter plain = new CustomDrawerAdapter(activity, rows);
    assertEquals("a list without a divider draws every row", plain.getItemViewType(1), plain.getItemViewType(3));

    GoogleMap map = mapOf(activity);
    // The camera is fitted to the markers asynchronously, so bounds appearing marks the route
    // framed.
    waitFor("route framed", () -> map.getCameraBounds() != null);
    assertEquals(2, map.getMarkers().size());
    // Technician marker first, service marker second; the technician lies south and west of the
    // service point, so the bounds run from it (southwest) to the service point (northeast).
    assertEquals(technician, map.getMarkers().get(0).getPosition());
    assertEquals(service, map.getMarkers().get(1).getPosition());
    assertEquals(new LatLng(40.70, -74.02), map.getCameraBounds().southwest);
    assertEquals(new LatLng(40.75, -73.98), map.getCameraBounds().northeast);
    assertNotNull(map.getMarkers().get(0).getIcon());

    View cancel = activity.findViewById(R.id.cancel_request_btn);
    // A stored request id makes the cancel button visible, and tapping it opens the cancel screen.
    assertEquals(View.VISIBLE, cancel.getVisibility());
    cancel.performClick();
    assertEquals(CancelActivity.class.getName(), startedClass(nextStarted()));
  }

  @Test
  public void homeWithoutStoredRequestHasNoMarkersOrCancel() {
    MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
    // With no stored request the map has no markers and cancel is hidden.
    assertTrue(mapOf(activity).getMarkers().isEmpty());
    assertEquals(View.GONE, activity.findViewById(R.id.cancel_request_btn).getVisibility());
  }

  /**
   * Fills every card field but the type with fixed values and the given number; an empty number
   * exercises the missing-number toast.
   */
  private static void fillCardForm(View root, String number) {
    type(root, R.id.card_number_edit_text, number);
    type(root, R.id.expiry_month_edit_text, "08");
    type(root, R.id.expiry_year_edit_text, "2029");
    type(root, R.id.street_1_edit_text, "12 Elm Street");
    type(root, R.id.city_edit_text, "Springfield");
    type(root, R.id.state_edit_text, "IL");
    type(root, R.id.zip_edit_text, "62704");
  }

  @Test
  public void addCardSavesItAndGoesHome() {
    PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
    View root = activity.getWindow().getDecorView();
    click(root, R.id.add_card_btn);
    ((android.widget.Spinner) root.findViewById(R.id.card_type_spinner)).setSelection(PaymentObject.MASTER_CARD);

    fillCardForm(root, "");
    click(root, R.id.save_card_btn);
    // With an empty number the save only shows a toast and starts nothing.
    assertEquals("Please Enter your Card Number", ShadowToast.getTextOfLatestToast());
    assertNull(nextStarted());

    fillCardForm(root, "5555444433331111");
    click(root, R.id.save_card_btn);
    assertEquals(MapsActivity.class.getName(), startedClass(nextStarted()));
    // The card is stored in the local database with its last four digits, its type as MASTER and
    // its zip as an int, and the same details are mirrored into preferences.
    List<PaymentObject> cards = new DatabaseHelper(activity).getAllPaymentEntries();
    assertEquals(1, cards.size());
    assertEquals("1111", cards.get(0).getLastFour());
    assertEquals("MASTER", cards.get(0).getCardType());
    assertEquals(62704, cards.get(0).getZipCode());
    assertTrue(prefs().getIsCardAdded());
    assertEquals("1111", prefs().getCardLast4());
    assertEquals("MASTER", prefs().getCardType());
  }

  @Test
  public void savedCardsAreListedAndContinueGoesHome() {
    PaymentObject card = new PaymentObject("VISA", "4111111111114242", "1 Main St", "Apt 2");
    card.setLastFour("4242");
    DatabaseHelper db = new DatabaseHelper(TestHelpers.app());
    // createPaymentEntry returns a long row id, cast to int for getOnePayment; the next id finds
    // no row yet still returns an object, whose last four are null.
    int id = (int) db.createPaymentEntry(card);
    assertEquals("4242", db.getOnePayment(id).getLastFour());
    assertNull(db.getOnePayment(id + 1).getLastFour());
    // The card flag makes the payment screen list the saved cards.
    prefs().setIsCardAdded(true);

    PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
    RecyclerView list = activity.findViewById(R.id.payment_list);
    waitFor("cards listed", () -> list.getAdapter() != null && list.getChildCount() == 1);
    TextView number = list.getChildAt(0).findViewById(R.id.card_number_text_view);
    assertEquals("4242", number.getText().toString());

    click(activity.getWindow().getDecorView(), R.id.continue_btn);
    assertEquals(MapsActivity.class.getName(), startedClass(nextStarted()));
  }

  @Test
  public void promotionsShowsTitleAndUpLeaves() {
    ActivityController<PromotionsActivity> controller =
        Robolectric.buildActivity(PromotionsActivity.class).setup();
    PromotionsActivity activity = controller.get();
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    TextView title = toolbar.findViewById(R.id.toolbar_title);
    assertEquals("Promotions", title.getText().toString());
    // The up button is an ImageButton child of the toolbar, and clicking every such child must
    // finish the screen.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
        toolbar.getChildAt(i).performClick();
      }
    }
    assertTrue(activity.isFinishing());
  }

  @Test
  public void everyDeclaredScreenOpens() {
    // Each screen only has to be built through setup and have a window; none of their contents is
    // checked.
    Class<?>[] screens = {CancelActivity.class, MessageActivity.class, FeedbackActivity.class,
        HistoryActivity.class, ProfileActivity.class, SocialSharingActivity.class};
    for (Class<?> screen : screens) {
      @SuppressWarnings("unchecked")
      Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
      assertNotNull(screen.getName(), activity.getWindow().getDecorView());
    }
  }
}
