/*
 * Signs in on the test server, then drives the settings, change password, my profile and edit
 * profile screens. Each test checks what the screen sends to the server and what it stores in the
 * session's user JSON. Screens are reached by taps on Home or Settings and followed to the
 * activity they start, or they are opened directly. Refusals go through refused, which taps the
 * form's submit button and expects a given toast with focus on the bad field. Images are supplied
 * in blue through the cropper by picture, and saved images are compared against that colour.
 */
package com.zenderio.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;

import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.Session;
import com.zenderio.app.activities.LoginActivity;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.SettingActivity;
import com.zenderio.app.activities.home.disease.ZoomActivity;
import com.zenderio.app.activities.home.profile.ChangePasswordActivity;
import com.zenderio.app.activities.home.profile.EditProfileActivity;
import com.zenderio.app.activities.home.profile.MyProfileActivity;
import com.zenderio.app.common.P;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, change password, my profile and edit profile. */
public class ProfileTest extends Steps {

    @Test
    public void settingsStoreTheNotificationSwitchOpenTheirScreensAndSignOutAfterYes() {
        HomeActivity home = signedIn();
        drawer(home, "Settings");
        SettingActivity settings = follow(home);
        // The switch starts on; each tap flips both it and the stored notification_status between
        // "1" and "0".
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switchNotification)).isChecked());
        tap(settings, "Notifications");
        // The stored value changes only after the request completes, so the test waits for it.
        waitFor(() -> "0".equals(user(home).getString(P.notification_status)));
        assertEquals("0", sent("set_notification").get(0).optString("notification"));
        // A freshly opened Settings screen must read the stored "0" and show the switch off.
        settings = open(SettingActivity.class);
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switchNotification)).isChecked());
        tap(settings, "Notifications");
        waitFor(() -> "1".equals(user(home).getString(P.notification_status)));

        tap(settings, "Change password");
        assertEquals(ChangePasswordActivity.class.getName(), started(settings).getComponent().getClassName());
        tap(settings, "Edit profile");
        assertEquals(EditProfileActivity.class.getName(), started(settings).getComponent().getClassName());
        // Both documents open a web screen; only its title is checked.
        tap(settings, "Privacy policy");
        assertEquals("PRIVACY POLICY", text(follow(settings).getWindow().getDecorView(), R.id.webViewTitle));
        tap(settings, "Terms and conditions");
        assertEquals("TERMS AND CONDITION", text(follow(settings).getWindow().getDecorView(), R.id.webViewTitle));

        tap(settings, "Sign out");
        // Declining the confirmation leaves the user signed in, so the email is still stored.
        answer(false);
        assertEquals(EMAIL, user(home).getString(P.email));
        tap(settings, "Sign out");
        answer(true);
        assertEquals(LoginActivity.class.getName(), started(settings).getComponent().getClassName());
        // Confirming signs out, which empties the stored user data.
        assertEquals("", Session.newInstance(home).getString(P.user_data));
    }

    @Test
    public void aChangedPasswordSignsIn() {
        HomeActivity home = signedIn();
        drawer(home, "Settings");
        SettingActivity settings = follow(home);
        tap(settings, "Change password");
        ChangePasswordActivity change = follow(settings);
        type(change, R.id.oldPassword, PASSWORD);
        type(change, R.id.newPassword, "newpass1");
        type(change, R.id.confirmPassword, "newpass1");
        // The button is looked up only inside the form that holds the password fields.
        tap((View) change.findViewById(R.id.oldPassword).getParent(), "Change password");
        // The screen finishing is the sign that the change was accepted.
        waitFor(change::isFinishing);

        // The new password must now sign in from a fresh login screen.
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.et_email, EMAIL);
        type(login, R.id.et_password, "newpass1");
        tap(login, "Sign in");
        waitFor(login::isFinishing);
    }

    @Test
    public void changePasswordRefusesShortOrDifferentPasswordsAndAWrongOldOne() {
        signedIn();
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        // The checks run in the order old, new, confirm; "abc" has three characters, one below the
        // four required.
        type(change, R.id.oldPassword, "abc");
        refused(change, "Please enter at least 4 digit password.", R.id.oldPassword);
        type(change, R.id.oldPassword, "wrong1");
        type(change, R.id.newPassword, "abc");
        refused(change, "Please enter at least 4 digit password.", R.id.newPassword);
        type(change, R.id.newPassword, "newpass1");
        type(change, R.id.confirmPassword, "newpass2");
        refused(change, "Please enter same password.", R.id.confirmPassword);
        // None of the local refusals reached the server.
        assertTrue(sent("changePassword").isEmpty());
        type(change, R.id.confirmPassword, "newpass1");
        tap((View) change.findViewById(R.id.oldPassword).getParent(), "Change password");
        // "wrong1" passes every local check, so only the server can refuse it, and the screen
        // stays open.
        waitToast("Old password is wrong.");
        assertFalse(change.isFinishing());
    }

    @Test
    public void theProfileIsEditedWithFourImagesAndShowsTheNewValues() {
        HomeActivity home = signedIn();
        drawer(home, "My profile");
        MyProfileActivity profile = follow(home);
        View p = profile.getWindow().getDecorView();
        // The address is still empty, so the joined text ends with "|".
        assertEquals(NAME + "|" + PHONE + "|" + EMAIL + "|", texts(p, R.id.user_name, R.id.phoneNumber, R.id.emailId, R.id.address));
        for (int image : new int[]{R.id.profile_image, R.id.aadharOne, R.id.aadharTwo, R.id.panCard})
            assertNotNull("no picture: the placeholder stays", ((ImageView) profile.findViewById(image)).getDrawable());
        // Without a picture, tapping the PAN image must start nothing: the next started intent is
        // the same before and after the click.
        Intent last = shadowOf(profile).peekNextStartedActivity();
        profile.findViewById(R.id.panCard).performClick();
        assertSame(last, shadowOf(profile).peekNextStartedActivity());

        tap(profile, "Edit");
        EditProfileActivity edit = follow(profile);
        View e = edit.getWindow().getDecorView();
        assertEquals(NAME + "|" + PHONE + "|" + EMAIL + "|", texts(e, R.id.name, R.id.phoneNo, R.id.eId, R.id.location));
        for (int image : new int[]{R.id.profile_image, R.id.editAfront, R.id.editAback, R.id.editPfront})
            assertNotNull("no picture: the placeholder stays", ((ImageView) edit.findViewById(image)).getDrawable());
        picture(edit, R.id.profile_image, R.id.profile_image);
        picture(edit, R.id.onAadharFront, R.id.editAfront);
        picture(edit, R.id.onAadharBack, R.id.editAback);
        picture(edit, R.id.onPanFront, R.id.editPfront);
        StringBuilder types = new StringBuilder();
        for (JSONObject data : sent("uploadImage")) types.append(data.optString("image_type"));
        // The four uploads send image_type 1 for the profile photo, 2 for each Aadhar side and 3
        // for the PAN card, in the order the pictures were picked.
        assertEquals("1223", types.toString());
        type(edit, R.id.name, "Asha R");
        // Mixed case and a hyphenated, multi-part domain must pass the email check.
        type(edit, R.id.eId, "asha.r@Mail-2.example.co.in");
        type(edit, R.id.phoneNo, "9123456780");
        type(edit, R.id.location, "12 Lake Road");
        tap(edit, "Save");
        waitFor(edit::isFinishing);
        assertEquals("Asha R", user(home).getString(P.name));
        // Each of the four stored images must hold the blue picture.
        for (String image : new String[]{P.photo, P.aadhar_front, P.aadhar_back, P.pan_front}) assertStored(Color.BLUE, user(home).getString(image));

        // Hands Edit's result code back to My profile as if Edit had returned, so that My profile
        // shows the new values.
        shadowOf(profile).receiveResult(new Intent(profile, EditProfileActivity.class), shadowOf(edit).getResultCode(), null);
        idle();
        assertEquals("Asha R|9123456780|asha.r@Mail-2.example.co.in|12 Lake Road", texts(p, R.id.user_name, R.id.phoneNumber, R.id.emailId, R.id.address));
        for (int id : new int[]{R.id.profile_image, R.id.aadharOne, R.id.aadharTwo, R.id.panCard}) {
            ImageView image = profile.findViewById(id);
            // Waits until each placeholder is replaced by a loaded bitmap.
            waitAdvancing(() -> image.getDrawable() instanceof BitmapDrawable);
        }
        profile.findViewById(R.id.aadharOne).performClick();
        Intent zoom = started(profile);
        assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());
        // Zoom gets the full image URL: the server base, "/images/", then the aadhar_front name
        // sent with editProfile.
        assertEquals(server.base() + "/images/" + sent("editProfile").get(0).optString("aadhar_front"), zoom.getStringExtra("url"));
    }

    @Test
    public void editedImagesSurviveTheScreenBeingRecreatedWhileCropping() {
        signedIn();
        ActivityController<EditProfileActivity> screen = Robolectric.buildActivity(EditProfileActivity.class).setup();
        // The profile photo is picked before the recreation and must still be saved after it.
        picture(screen.get(), R.id.profile_image, R.id.profile_image);
        screen.get().findViewById(R.id.onAadharBack).performClick();
        // The screen is recreated while the Aadhar back image is being cropped; the new instance
        // must still receive the blue picture.
        EditProfileActivity edit = pickImageRecreated(screen, Color.BLUE);
        waitFor(() -> ((ImageView) edit.findViewById(R.id.editAback)).getDrawable() instanceof BitmapDrawable);
        type(edit, R.id.location, "12 Lake Road");
        tap(edit, "Save");
        waitFor(edit::isFinishing);
        assertStored(Color.BLUE, user(edit).getString(P.photo));
        assertStored(Color.BLUE, user(edit).getString(P.aadhar_back));
    }

    @Test
    public void editProfileRefusesABadNameEmailPhoneOrAddress() {
        signedIn();
        EditProfileActivity edit = open(EditProfileActivity.class);
        type(edit, R.id.name, "");
        refused(edit, "Please enter your name.", R.id.name);
        type(edit, R.id.name, NAME);
        type(edit, R.id.eId, "");
        refused(edit, "Please enter your email Id.", R.id.eId);
        // A domain without a dot is refused as invalid.
        type(edit, R.id.eId, "asha@example");
        refused(edit, "Please enter valid email", R.id.eId);
        type(edit, R.id.eId, EMAIL);
        // Nine digits, one short of the required ten.
        type(edit, R.id.phoneNo, "987654321");
        refused(edit, "Please enter a valid 10 digit phone number.", R.id.phoneNo);
        type(edit, R.id.phoneNo, PHONE);
        // The location field is still empty at this point.
        refused(edit, "Please enter your Address.", R.id.location);
        // None of the refused forms was sent.
        assertTrue(sent("editProfile").isEmpty());
    }

    /** Picks an image through the cropper for one of the four pictures and waits for its upload to show. */
    private static void picture(EditProfileActivity edit, int button, int image) {
        // Lets the click's queued work run before the picture is supplied.
        edit.findViewById(button).performClick();
        idle();
        pickImage(edit, Color.BLUE);
        // A BitmapDrawable replaces the placeholder once the upload shows.
        waitFor(() -> ((ImageView) edit.findViewById(image)).getDrawable() instanceof BitmapDrawable);
    }

    private static void refused(Activity activity, String message, int field) {
        // The submit button is found within the field's parent: Save for Edit profile, Change
        // password otherwise.
        tap((View) activity.findViewById(field).getParent(), activity instanceof EditProfileActivity ? "Save" : "Change password");
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // The refused field must also take focus.
        assertTrue(activity.findViewById(field).isFocused());
    }

    /**
     * The signed-in user's JSON as stored in the session under user_data.
     */
    private static Json user(Activity activity) {
        return Session.newInstance(activity).getJson(P.user_data);
    }

    private static String texts(View root, int... ids) {
        StringBuilder b = new StringBuilder();
        // Joins the texts with "|", with none before the first; texts "A", "B" and "" give "A|B|".
        for (int id : ids) b.append(b.length() == 0 ? "" : "|").append(text(root, id));
        return b.toString();
    }
}
