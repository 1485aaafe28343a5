package com.zenderio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.zenderio.app.activities.LoginActivity;
import com.zenderio.app.activities.home.HomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import webservice.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps: a fresh web-service stand-in for each test, and the moves a person makes on the
 * app's own screens. Answers come from a background thread, so waits run the main looper until a
 * condition holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Steps {

    protected static final String NAME = "Asha Rao", EMAIL = "asha@example.com", PHONE = "9876543210", PASSWORD = "secret1";

    protected ApiServer server;

    @Before
    public void startServer() throws IOException {
        server = ApiServer.start();
        System.setProperty("api.host", server.base());
        Robolectric.setupContentProvider(PicassoProvider.class, "com.zenderio.app.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        System.clearProperty("api.host");
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Asserts that the image the server stores under that name or url decodes to the picked colour (JPEG shifts it a little). */
    protected void assertStored(int color, String image) {
        try (InputStream in = new URL(server.base() + "/images/" + image.substring(image.lastIndexOf('/') + 1)).openStream()) {
            Bitmap stored = BitmapFactory.decodeStream(in);
            int got = stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2);
            for (int shift = 0; shift < 24; shift += 8) assertEquals(image, color >> shift & 0xff, got >> shift & 0xff, 8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits while the paused clock runs on in small steps, as Picasso's delays need. */
    protected static void waitAdvancing(Callable<Boolean> condition) {
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return condition.call();
        });
    }

    protected static void waitToast(final String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The data of the requests the app sent to that api, oldest first. */
    protected List<JSONObject> sent(String api) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : server.requests()) if (api.equals(r.optString("api"))) found.add(r.optJSONObject("data"));
        return found;
    }

    protected static <A extends Activity> A open(Class<A> type, Intent intent) {
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static <A extends Activity> A open(Class<A> type) {
        return open(type, new Intent());
    }

    /** The next intent that the activity started, once it has started one. */
    protected static Intent started(Activity from) {
        final ShadowActivity shadow = shadowOf(from);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /** Opens the activity that `from` started next, as the host would. */
    @SuppressWarnings("unchecked")
    protected static <A extends Activity> A follow(Activity from) {
        Intent intent = started(from);
        try {
            return open((Class<A>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the shown view whose text is the label, as a person taps a button. */
    protected static void tap(View root, String label) {
        View view = find(root, label);
        assertNotNull("no view says " + label, view);
        view.performClick();
        idle();
    }

    protected static void tap(Activity activity, String label) {
        tap(activity.getWindow().getDecorView(), label);
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view.isClickable() ? view : (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the button and checks the toast that refuses it. */
    protected static void refused(Activity activity, String button, String message) {
        tap(activity, button);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** Opens Home's drawer with Menu (drawing frames while it slides, as the screen would) and taps an entry in it. */
    protected static void drawer(HomeActivity home, String entry) {
        tap(home, "Menu");
        DrawerLayout drawer = home.findViewById(R.id.drawer);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            home.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        tap((View) home.findViewById(R.id.btn_drawer_add).getParent(), entry);
    }

    /** Answers the latest dialog with its positive (true) or negative button. */
    protected static void answer(boolean yes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int which = yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Picks an image file for the cropper that the activity started, as the system picker would. */
    protected static void pickImage(Activity activity, int color) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no image was asked for", request);
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(color))));
        idle();
    }

    /** As pickImage, but the host recreates the activity (a rotation) while the picker is open; returns the new activity. */
    protected static <A extends Activity> A pickImageRecreated(ActivityController<A> screen, int color) {
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).getNextStartedActivity();
        screen.recreate();
        idle();
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(color))));
        idle();
        return screen.get();
    }

    private static File image(int color) {
        try {
            File file = File.createTempFile("picked", ".png");
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in with email and password on the login screen and opens Home. */
    protected static HomeActivity signIn(String email, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        tap(login, "Sign in");
        return follow(login);
    }

    /** A registered user, signed in, on Home. */
    protected HomeActivity signedIn() {
        server.addUser(NAME, EMAIL, PHONE, PASSWORD);
        return signIn(EMAIL, PASSWORD);
    }
}
