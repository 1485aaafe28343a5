/*
 * Checks Home's navigation: the bottom tabs and their highlight colors, the drawer entries and the
 * screens or intents they start, the unread message badge, the sign-out dialog, the dashboard
 * counters and cards, and the web pages opened from the drawer, from settings and from an action
 * extra. The tab helper asserts the whole bar at once, so every switch is checked against all five
 * tabs and both add buttons.
 */
package com.zenderio.app;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.Session;
import com.zenderio.app.activities.LoginActivity;
import com.zenderio.app.activities.WebActivity;
import com.zenderio.app.activities.home.BmiCalculatorActivity;
import com.zenderio.app.activities.home.BmiHistoryActivity;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.MessageActivity;
import com.zenderio.app.activities.home.SettingActivity;
import com.zenderio.app.activities.home.disease.AddCheckUpActivity;
import com.zenderio.app.activities.home.disease.AddDiseaseActivity;
import com.zenderio.app.activities.home.disease.MedicalHostoryActivity;
import com.zenderio.app.activities.home.fragments.DashboardFragment;
import com.zenderio.app.activities.home.fragments.HistoryFragment;
import com.zenderio.app.activities.home.fragments.NotificationFragment;
import com.zenderio.app.activities.home.fragments.ReminderFragment;
import com.zenderio.app.activities.home.profile.MyProfileActivity;
import com.zenderio.app.common.P;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's tabs and drawer, the dashboard, the web pages and the static history screen. */
public class HomeTest extends Steps {

    /**
     * Nav bar views in bar order; index i of each array belongs to tab i, which tab() compares
     * with its active index.
     */
    private static final int[] TEXTS = {R.id.nav_dashboard_text, R.id.nav_reminder_text, R.id.nav_msg_text, R.id.nav_history_text, R.id.nav_notif_text};
    private static final int[] ICONS = {R.id.nav_dashboard_img, R.id.nav_reminder_img, R.id.nav_msg_img, R.id.nav_history_img, R.id.nav_notif_img};

    private static View root(android.app.Activity a) {
        return a.getWindow().getDecorView();
    }

    private static String opened(android.app.Activity from) {
        // Class name of the next activity the given screen started.
        return started(from).getComponent().getClassName();
    }

    private static void tab(HomeActivity home, String title, Class<?> fragment, int active) {
        assertEquals(title, text(root(home), R.id.title));
        assertEquals(fragment, home.getSupportFragmentManager().findFragmentById(R.id.frame).getClass());
        for (int i = 0; i < 5; i++) {
            // Each of the five tabs must have the active color only at the active index, on its
            // label and as an SRC_IN tint on its icon.
            int color = ContextCompat.getColor(home, i == active ? R.color.nav_active : R.color.nav_inactive);
            assertEquals(color, ((TextView) home.findViewById(TEXTS[i])).getCurrentTextColor());
            assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView) home.findViewById(ICONS[i])).getDrawable().getColorFilter());
        }
        // The add-task button shows only on Reminder (index 1), the add-record button only on
        // History (index 3).
        assertEquals(active == 1, home.findViewById(R.id.btn_action_add_task).isShown());
        assertEquals(active == 3, home.findViewById(R.id.btn_action_add_disease).isShown());
    }

    @Test
    public void homeShowsTheUserTabsAndLeavesOnASecondBack() {
        HomeActivity home = signedIn();
        assertEquals(NAME, text(root(home), R.id.drawerUserName));
        assertEquals(EMAIL, text(root(home), R.id.drawerEmail));
        assertNotNull("no photo: the placeholder stays", ((ImageView) home.findViewById(R.id.profile_image)).getDrawable());
        tab(home, "Dashboard", DashboardFragment.class, 0);
        tap(home, "Reminder");
        tab(home, "Reminder", ReminderFragment.class, 1);
        tap(home, "History");
        tab(home, "History", HistoryFragment.class, 3);
        tap(home, "Alerts");
        tab(home, "Notification", NotificationFragment.class, 4);
        // Messages opens its own activity instead of a tab, so the bar still shows Notification
        // afterwards.
        tap(home, "Messages");
        assertEquals(MessageActivity.class.getName(), opened(home));
        tab(home, "Notification", NotificationFragment.class, 4);
        tap(home, "Dashboard");
        tab(home, "Dashboard", DashboardFragment.class, 0);

        // The first back only warns with a toast; the second finishes Home.
        home.onBackPressed();
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawerEntriesDoWhatTheySayAndSignOutAsksFirst() {
        server.addUser(NAME, EMAIL, PHONE, PASSWORD);
        // One unread support message should show as a badge of 1 after sign-in.
        server.supportMessage(EMAIL, "1", "Welcome", null);
        HomeActivity home = signIn(EMAIL, PASSWORD);
        TextView badge = home.findViewById(R.id.messageCount);
        waitFor(badge::isShown);
        assertEquals("1", badge.getText().toString());

        drawer(home, "Medical history");
        tab(home, "History", HistoryFragment.class, 3);
        drawer(home, "Notifications");
        tab(home, "Notification", NotificationFragment.class, 4);
        // Entries that open a screen, each paired with the activity it must start.
        Object[][] screens = {{"Settings", SettingActivity.class}, {"My profile", MyProfileActivity.class},
                {"BMI calculator", BmiCalculatorActivity.class}, {"BMI history", BmiHistoryActivity.class}, {"About us", WebActivity.class}};
        for (Object[] s : screens) {
            drawer(home, (String) s[0]);
            assertEquals(((Class<?>) s[1]).getName(), opened(home));
        }
        drawer(home, "Share");
        // Share starts a chooser that wraps an ACTION_SEND whose text is the app's store page.
        Intent chooser = started(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zenderio.app", send.getStringExtra(Intent.EXTRA_TEXT));

        drawer(home, "Messages");
        Intent chat = started(home);
        MessageActivity messages = open(MessageActivity.class, chat);
        tap(messages, "Back");
        assertTrue(messages.isFinishing());
        // Hands the message screen's RESULT_OK back to Home, which then hides the badge.
        shadowOf(home).receiveResult(chat, shadowOf(messages).getResultCode(), null);
        idle();
        assertFalse(badge.isShown());

        drawer(home, "Sign out");
        // Cancel in the confirmation dialog starts nothing and keeps Home open; Sign Out opens
        // login, finishes Home and clears the stored user data.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel");
        assertNull(shadowOf(home).peekNextStartedActivity());
        assertFalse(home.isFinishing());
        drawer(home, "Sign out");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sign Out");
        assertEquals(LoginActivity.class.getName(), opened(home));
        assertTrue(home.isFinishing());
        assertEquals("", Session.newInstance(home).getString(P.user_data));
    }

    @Test
    public void dashboardFillsTotalsAndItsCardsOpenTheirScreens() {
        server.addUser(NAME, EMAIL, PHONE, PASSWORD);
        server.supportMessage(EMAIL, "1", "Welcome", null);
        HomeActivity home = signIn(EMAIL, PASSWORD);
        View dash = home.findViewById(R.id.frame);
        // The dashboard counts as filled once its top title shows the no-appointment text; by then
        // the badge holds the one message.
        waitFor(() -> "No appointment for today.".equals(text(dash, R.id.topTitle)));
        assertEquals("1", text(root(home), R.id.messageCount));

        tap(home, "History");
        tap(home, "Add record");
        AddDiseaseActivity add = follow(home);
        waitFor(() -> ((Spinner) add.findViewById(R.id.diseaseSpinner)).getSelectedItem() != null);
        type(add, R.id.diseaseName, "Asthma");
        type(add, R.id.diseaseDescription, "Mild");
        add.findViewById(R.id.editDate).performClick();
        idle();
        // Confirms the date dialog without changing it, so the record still gets a date.
        answer(true);
        tap(add, "Next");
        // Next on a complete record opens the checkup screen; the record counts on the dashboard
        // even though no checkup is saved, giving one record and zero uploaded documents.
        assertEquals(AddCheckUpActivity.class.getName(), opened(add));

        tap(home, "Dashboard");
        waitFor(() -> "1".equals(text(dash, R.id.totalDiseases)));
        assertEquals("0", text(dash, R.id.uploadedDocs));
        // The Today card keeps the dashboard, BMI calculator opens its activity and Health records
        // switches to the History tab.
        tap(home, "Today");
        tab(home, "Dashboard", DashboardFragment.class, 0);
        tap(home, "BMI calculator");
        assertEquals(BmiCalculatorActivity.class.getName(), opened(home));
        tap(home, "Health records");
        tab(home, "History", HistoryFragment.class, 3);
    }

    private static void page(WebActivity web, String title, String url) {
        // Checks the title bar text and the last URL the WebView loaded.
        assertEquals(title, text(root(web), R.id.webViewTitle));
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void webPagesLoadTheirAddressesAndBackReturnsToTheirCaller() {
        HomeActivity home = signedIn();
        // Each page URL comes from the user data stored in the session at sign-in.
        Json user = Session.newInstance(home).getJson(P.user_data);
        drawer(home, "About us");
        WebActivity web = follow(home);
        page(web, "ABOUT US", user.getString(P.aboutus));
        tap(web, "Back");
        // Back from About us starts Home and finishes the web screen.
        assertEquals(HomeActivity.class.getName(), opened(web));
        assertTrue(web.isFinishing());

        drawer(home, "Settings");
        SettingActivity settings = follow(home);
        tap(settings, "Privacy policy");
        web = follow(settings);
        page(web, "PRIVACY POLICY", user.getString(P.privacy_policy));
        // Pages opened from Settings start Settings again on back, whether by the back key or the
        // Back button.
        web.onBackPressed();
        assertEquals(SettingActivity.class.getName(), opened(web));
        tap(settings, "Terms and conditions");
        web = follow(settings);
        page(web, "TERMS AND CONDITION", user.getString(P.term_condition));
        tap(web, "Back");
        assertEquals(SettingActivity.class.getName(), opened(web));

        String news = server.base() + "/pages/aboutus";
        // Home opened with action web and a URL in action_data goes straight to the web screen,
        // titled web and loading that URL.
        home = open(HomeActivity.class, new Intent().putExtra(P.action, "web").putExtra(P.action_data, news));
        web = follow(home);
        page(web, "web", news);
        web.onBackPressed();
        assertEquals(SettingActivity.class.getName(), opened(web));
        assertTrue(web.isFinishing());
    }

    @Test
    public void medicalHistoryScreenOpensAndBackClosesIt() {
        MedicalHostoryActivity screen = open(MedicalHostoryActivity.class);
        // Next leaves the screen open; only Back finishes it.
        tap(screen, "Next");
        assertFalse(screen.isFinishing());
        tap(screen, "Back");
        assertTrue(screen.isFinishing());
    }
}
