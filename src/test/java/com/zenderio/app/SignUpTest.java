/*
 * Drives sign-up through the app's real screens in Robolectric, from login through the form, OTP,
 * address, profile photo, Aadhaar and PAN steps to Home. Each step is reached by follow(), which
 * opens the intent the previous screen started, so every screen gets exactly the extras its
 * predecessor put there. The private helpers build on each other: signUpScreen opens the form,
 * otpScreen fills it validly, addressGiven fills the address. The shared server field records
 * users and requests, and Session is read once Home is reached.
 */
package com.zenderio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.Session;
import com.zenderio.app.activities.LoginActivity;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.signup.AadhaarActivity;
import com.zenderio.app.activities.signup.AddressActivity;
import com.zenderio.app.activities.signup.OtpActivity;
import com.zenderio.app.activities.signup.PanActivity;
import com.zenderio.app.activities.signup.ProfilePhotoActivity;
import com.zenderio.app.activities.signup.SignUpActivity;
import com.zenderio.app.common.P;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up in all its steps, from the login screen's "Sign up" to Home. */
public class SignUpTest extends Steps {

    @Test
    public void signUpWithEveryPhotoReachesHomeAndTheUserCanSignIn() {
        // otpScreen submits the form with NAME, EMAIL, PHONE and PASSWORD, all valid, and returns
        // the OTP screen.
        OtpActivity otp = otpScreen();
        // The server keeps the code it generated for the phone, so the typed code is the right
        // one.
        type(otp, R.id.et_otp, server.sentOtp(PHONE));
        tap(otp, "Next");
        ProfilePhotoActivity photo = addressGiven(otp);
        // Clicking the photo view first asks for the camera permission; granting it lets the
        // screen request an image.
        answerPermissions(photo, PackageManager.PERMISSION_GRANTED);
        shows(photo, R.id.imageView);
        tap(photo, "Next");
        // follow() is generic, so this assignment casts the opened screen, and a different next
        // screen fails with ClassCastException.
        AadhaarActivity aadhaar = follow(photo);
        upload(aadhaar, R.id.aadharFront);
        upload(aadhaar, R.id.aadharBack);
        tap(aadhaar, "Next");
        PanActivity pan = follow(aadhaar);
        upload(pan, R.id.pan);
        tap(pan, "Next");
        // reachesHome checks the Home intent's flags and that PAN is finishing, then returns
        // user_data from the session.
        Json user = reachesHome(pan);
        // assertStored keeps only what follows the last '/', so each value may be either a bare
        // name or a full url.
        for (String image : new String[]{P.photo, P.aadhar_front, P.aadhar_back, P.pan_front}) {
            assertStored(Color.RED, user.getString(image));
        }
        // Fails if any log message contains the image data sent in an uploadImage request.
        for (JSONObject upload : sent("uploadImage"))
            for (ShadowLog.LogItem log : ShadowLog.getLogs()) assertFalse(log.msg.contains(upload.optString("image")));
        // A fresh sign-in with the same credentials proves the server registered the user, and the
        // address typed in addressGiven comes back in the new session.
        HomeActivity home = signIn(EMAIL, PASSWORD);
        assertEquals("12 Park Road", Session.newInstance(home).getJson(P.user_data).getString(P.address));
    }

    @Test
    public void signUpFormRefusesBadFieldsAndATakenEmail() {
        // Registers the email that is typed at 89, so the form's server check finds it taken.
        server.addUser("Other", "asha@Mail-2.example.co.in", "9999999999", "other1");
        SignUpActivity form = signUpScreen();
        // Each field stays wrong until its toast is checked, so these steps follow the order in
        // which the form raises its messages.
        refused(form, "Please enter your email.");
        type(form, R.id.et_email, "asha.example.com");
        refused(form, "Please enter valid email");
        type(form, R.id.et_email, EMAIL);
        refused(form, "Please enter your name.");
        type(form, R.id.et_name, NAME);
        // Five digits against the ten required.
        type(form, R.id.et_phone, "98765");
        refused(form, "Please enter a valid 10 digit phone number.");
        type(form, R.id.et_phone, PHONE);
        // Three characters, one short of the four required.
        type(form, R.id.et_password, "abc");
        refused(form, "Please enter at least 4 digit password.");
        type(form, R.id.et_password, PASSWORD);
        type(form, R.id.et_password1, "secret2");
        refused(form, "Please enter same password.");
        type(form, R.id.et_password1, PASSWORD);
        type(form, R.id.et_email, "asha@Mail-2.example.co.in");
        tap(form, "Next");
        waitToast("Email already exist.");
        // Only the email check reached the server: none of the local refusals sent anything, and
        // the taken email stopped the flow.
        assertEquals(1, server.requests().size());
        // No screen was started, so the OTP step never opened.
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void laterStepsRefuseUntilDoneAndSkippingRegistersWithoutCards() {
        OtpActivity otp = otpScreen();
        // Five digits is refused before any request, as the OTP must have six.
        type(otp, R.id.et_otp, "12345");
        refused(otp, "Please enter 6 digit OTP code.");
        String code = server.sentOtp(PHONE);
        // Chooses a six-digit code sure to differ from the real one: if the real code is 000000,
        // 111111 is typed instead.
        type(otp, R.id.et_otp, code.equals("000000") ? "111111" : "000000");
        tap(otp, "Next");
        // The server rejects the code; the screen stays put.
        waitToast("Invalid OTP.");
        assertNull(shadowOf(otp).peekNextStartedActivity());
        type(otp, R.id.et_otp, code);
        tap(otp, "Next");
        AddressActivity address = follow(otp);
        refused(address, "Please enter your address.");
        type(address, R.id.et_address, "12 Park Road");
        refused(address, "Please enter zip code.");
        // Five digits, one short of the six the zip code needs.
        type(address, R.id.zip_code, "56001");
        refused(address, "Please enter valid zip code.");
        type(address, R.id.zip_code, "560001");
        tap(address, "Next");
        ProfilePhotoActivity photo = follow(address);
        refused(photo, "Profile photo is not uploaded yet.");
        answerPermissions(photo, PackageManager.PERMISSION_DENIED);
        // Kept so that the next assertion can tell whether a new permission request was made.
        ShadowActivity.PermissionsRequest denied = shadowOf(photo).getLastRequestedPermission();
        // Presses the positive button of the dialog the denial brought up.
        answer(true);
        assertNotSame("allow asks again", denied, shadowOf(photo).getLastRequestedPermission());
        // Answers the second request without clicking the photo again; granting it makes the
        // screen ask for an image, which shows then picks.
        respond(photo, PackageManager.PERMISSION_GRANTED);
        shows(photo, R.id.imageView);
        tap(photo, "Next");
        AadhaarActivity aadhaar = follow(photo);
        refused(aadhaar, "Two photos are not uploaded yet.");
        tap(aadhaar, "Skip");
        PanActivity pan = follow(aadhaar);
        refused(pan, "Pancard Photo is not uploaded yet.");
        tap(pan, "Skip");
        Json user = reachesHome(pan);
        assertStored(Color.RED, user.getString(P.photo));
        // A JSON null in user_data reads as the text "null", so the skipped Aadhaar front was
        // stored as null.
        assertEquals("null", user.getString(P.aadhar_front));
        // An absent key also reads as "", so this passes whether the PAN thumbnail is missing or
        // empty.
        assertEquals("", user.getString(P.pan_front_thumb));
    }

    @Test
    public void aadhaarSidesSurviveTheScreenBeingRecreatedWhileCropping() {
        // Built through a controller, not follow(), so the test can recreate this very screen.
        ActivityController<AadhaarActivity> screen = Robolectric.buildActivity(AadhaarActivity.class).setup();
        // The back side goes first, so the later front upload must not overwrite it.
        upload(screen.get(), R.id.aadharBack);
        screen.get().findViewById(R.id.aadharFront).performClick();
        // The screen is recreated while the picker is open, and the result reaches the new
        // instance, which must still know that the front was asked for.
        AadhaarActivity aadhaar = pickImageRecreated(screen, Color.RED);
        waitFor(() -> ((ImageView) aadhaar.findViewById(R.id.aadharFront)).getDrawable() instanceof BitmapDrawable);
        Json data = Session.newInstance(aadhaar).getJson(P.signup_data);
        // Two uploads, one per side; the recreation added none.
        assertEquals(2, sent("uploadImage").size());
        // Different stored values show that each side kept its own image.
        assertNotEquals(data.getString(P.aadhar_back), data.getString(P.aadhar_front));
        tap(aadhaar, "Next");
        assertEquals(PanActivity.class.getName(), started(aadhaar).getComponent().getClassName());
    }

    /**
     * Starts from login so the form opens with whatever intent login gives it.
     */
    private SignUpActivity signUpScreen() {
        LoginActivity login = open(LoginActivity.class);
        tap(login, "Sign up");
        return follow(login);
    }

    private OtpActivity otpScreen() {
        SignUpActivity form = signUpScreen();
        type(form, R.id.et_name, NAME);
        type(form, R.id.et_email, EMAIL);
        type(form, R.id.et_phone, PHONE);
        type(form, R.id.et_password, PASSWORD);
        type(form, R.id.et_password1, PASSWORD);
        tap(form, "Next");
        return follow(form);
    }

    /**
     * The address typed here is the one the first test reads back after signing in.
     */
    private static ProfilePhotoActivity addressGiven(OtpActivity otp) {
        AddressActivity address = follow(otp);
        type(address, R.id.et_address, "12 Park Road");
        type(address, R.id.zip_code, "560001");
        tap(address, "Next");
        return follow(address);
    }

    private static void answerPermissions(ProfilePhotoActivity photo, int result) {
        photo.findViewById(R.id.imageView).performClick();
        respond(photo, result);
    }

    /** Answers the permission request as the system would (its screen dropped from the started list). */
    private static void respond(ProfilePhotoActivity photo, int result) {
        // Popping the permission screen's intent keeps it from being mistaken for the image
        // request that follows.
        shadowOf(photo).getNextStartedActivity();
        ShadowActivity.PermissionsRequest asked = shadowOf(photo).getLastRequestedPermission();
        // The request may name other permissions, but it must include the camera.
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Every requested permission gets the same result.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        // The request's own code is passed back so the activity can match the answer to its
        // request.
        photo.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // Runs whatever the activity posted in reply, such as starting the image request.
        idle();
    }

    private static void upload(Activity screen, int image) {
        screen.findViewById(image).performClick();
        // Lets the click's request be started before shows answers it.
        idle();
        shows(screen, image);
    }

    /** Picks an image for the cropper and waits until it shows in place of the placeholder. */
    private static void shows(Activity screen, int image) {
        pickImage(screen, Color.RED);
        ImageView view = screen.findViewById(image);
        // The placeholder is not a BitmapDrawable, so this holds only once the picked image is
        // shown.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
    }

    private static void refused(Activity screen, String message) {
        refused(screen, "Next", message);
    }

    private static Json reachesHome(PanActivity pan) {
        // Waits, as the answer comes from the server off the main thread.
        Intent home = started(pan);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Both flags must be set; the mask ignores any others, so flags 0x10008000 plus 0x04000000
        // would still pass.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, home.getFlags() & newTask);
        assertTrue(pan.isFinishing());
        return Session.newInstance(pan).getJson(P.user_data);
    }
}
