/*
 * Tests the alerts list on Home and push messages. Rows are added on the test server for the
 * signed-in user, then shown through the "Alerts" tab and tapped. A chat row opens messages, a web
 * row with a URL opens that page, and the "remainder" row switches Home to the reminder tab. Push
 * messages are handed straight to MyFCMService as an intent, and the posted notification's content
 * intent is fired to capture what its tap starts. The same three actions are checked both when
 * Home starts fresh from that intent and when a running Home receives it as a new intent.
 */
package com.zenderio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenderio.app.activities.WebActivity;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.MessageActivity;
import com.zenderio.app.activities.home.fragments.ReminderFragment;
import com.zenderio.app.services.MyFCMService;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications tab and its row actions; push messages, their notification and the action Home takes on a tap. */
public class NotificationTest extends Steps {

    /**
     * URL given to web rows and web pushes; every web check compares the loaded page against it.
     */
    private static final String PAGE = "http://127.0.0.1/offers";

    /**
     * Opens the alerts tab and waits until the list has exactly count rows, so later getChildAt
     * calls find laid-out rows.
     */
    private static ListView rows(HomeActivity home, int count) {
        tap(home, "Alerts");
        ListView list = home.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == count);
        return list;
    }

    /**
     * Clicks the row at position, then lets queued work run before the caller checks what the
     * click started.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        idle();
    }

    private static NotificationManager notices() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push message as the push service does. */
    private static void deliver(String action, String data) {
        // Title and description are built from action, so a notification titled "Title web" can
        // later be matched to the action its tap carries.
        Intent message = new Intent().putExtra("from", "push").putExtra("action", action).putExtra("action_data", data)
                .putExtra("title", "Title " + action).putExtra("description", "About " + action);
        Robolectric.buildService(MyFCMService.class, message).create().startCommand(0, 1);
    }

    /** Delivers a push message alone; returns what a tap on its notification starts. */
    private static Intent push(String action, String data) throws Exception {
        // Clears earlier notifications so that get(0) below is this message's own notification.
        notices().cancelAll();
        deliver(action, data);
        List<Notification> all = shadowOf(notices()).getAllNotifications();
        // No notification was posted, as when signed out, so the caller gets null.
        if (all.isEmpty()) return null;
        // Fires the tap, then reads the started activity from the application rather than from any
        // activity.
        all.get(0).contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static boolean onReminderTab(HomeActivity home) {
        // Both must hold: the frame holds a ReminderFragment and the title bar reads "Reminder".
        return home.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ReminderFragment
                && "Reminder".equals(text(home.getWindow().getDecorView(), R.id.title));
    }

    private static void opensPage(HomeActivity home) {
        WebActivity web = follow(home);
        assertEquals(PAGE, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void notificationRowsShowAndAChatRowOpensMessages() throws Exception {
        HomeActivity home = signedIn();
        server.addNotification(EMAIL, "New reply", "Support answered you", "chat", "");
        ListView list = rows(home, 1);
        assertEquals("New reply", text(list.getChildAt(0), R.id.not_title));
        assertEquals("Support answered you", text(list.getChildAt(0), R.id.not_description));
        // The row has no icon, so the check only asks for a non-null drawable, the placeholder.
        assertNotNull("no icon: the placeholder stays", ((ImageView) list.getChildAt(0).findViewById(R.id.profile_image)).getDrawable());

        click(list, 0);
        assertTrue(follow(home) instanceof MessageActivity);
    }

    @Test
    public void webRowsOpenTheirPageUnlessEmptyAndReminderRowSwitchesTab() throws Exception {
        HomeActivity home = signedIn();
        server.addNotification(EMAIL, "Offers", "See our offers", "web", PAGE);
        // A web row with an empty title and URL; tapping it must start nothing.
        server.addNotification(EMAIL, "", "Nothing to open", "web", "");
        server.addNotification(EMAIL, "Checkup", "A reminder is due", "remainder", "");
        ListView list = rows(home, 3);

        click(list, 0);
        Intent web = started(home);
        // The started intent carries the title and the URL together, as a two-element string array
        // under "web".
        assertArrayEquals(new String[]{"Offers", PAGE}, web.getStringArrayExtra("web"));
        WebActivity page = open(WebActivity.class, web);
        assertEquals("Offers", text(page.getWindow().getDecorView(), R.id.webViewTitle));
        assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        click(list, 1);
        assertNull(shadowOf(home).getNextStartedActivity());

        click(list, 2);
        assertTrue(onReminderTab(home));
    }

    @Test
    public void pushShowsANotificationWhoseTapOpensMessages() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.zenderio.app");
        // Checks that the package routes the messaging event to MyFCMService, so a real push
        // reaches the service driven below.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0);
        assertEquals(MyFCMService.class.getName(), found.get(0).serviceInfo.name);

        signedIn();
        Intent tap = push("chat", "");
        Notification shown = shadowOf(notices()).getAllNotifications().get(0);
        assertEquals("Title chat", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("About chat", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap opens Home, which must then open messages from the carried "chat" action.
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());

        HomeActivity home = open(HomeActivity.class, tap);
        assertTrue(follow(home) instanceof MessageActivity);
    }

    @Test
    public void twoUntappedNotificationsEachOpenTheirOwnAction() throws Exception {
        signedIn();
        deliver("chat", "");
        // Moves the clock between the two deliveries so the two messages are not posted at the
        // same instant.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        deliver("web", PAGE);
        List<Notification> all = shadowOf(notices()).getAllNotifications();
        assertEquals(2, all.size());
        for (Notification shown : all) {
            shown.contentIntent.send();
            Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // deliver titles each message "Title " + action, so this holds only if each
            // notification's tap carries its own action and not the other one's.
            assertEquals(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), "Title " + tap.getStringExtra("action"));
        }
    }

    @Test
    public void noNotificationWhileSignedOut() throws Exception {
        // With no signed-in user, no notification is posted, so push returns null.
        assertNull(push("chat", ""));
    }

    @Test
    public void pushActionsOnAFreshStartAndOnANewIntent() throws Exception {
        signedIn();
        // Fresh start: Home is created from the tap intent, first for web and then for remainder.
        opensPage(open(HomeActivity.class, push("web", PAGE)));
        assertTrue(onReminderTab(open(HomeActivity.class, push("remainder", ""))));

        // A Home that is already running gets each tap through a new intent instead.
        ActivityController<HomeActivity> running = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = running.get();
        running.newIntent(push("chat", ""));
        assertTrue(follow(home) instanceof MessageActivity);
        running.newIntent(push("web", PAGE));
        opensPage(home);
        running.newIntent(push("remainder", ""));
        // onReminderTab checks at once without waiting, so queued work from the new intent runs
        // first.
        idle();
        assertTrue(onReminderTab(home));
    }
}
