/*
 * Drives the login screen against a test server that holds one registered user. Email sign-in and
 * the forgotten password are checked for local refusals, which send nothing, and for refusals from
 * the server. Google and Facebook sign-in are simulated by answering, with a name and email (plus
 * a token for Facebook), the activity the button starts for a result. A cancel does nothing, an
 * unknown email lands on a pre-filled sign-up form, and the registered email reaches Home with a
 * session.
 */
package com.zenderio.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.adoisstudio.helper.Session;
import com.zenderio.app.activities.LoginActivity;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.profile.ForgotPasswordActivity;
import com.zenderio.app.activities.signup.SignUpActivity;
import com.zenderio.app.common.P;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Email, Google and Facebook sign-in, and the forgotten password, from the login screen. */
public class SignInTest extends Steps {

    @Test
    public void emailSignInRefusesBadInputAndAWrongPassword() {
        server.addUser(NAME, EMAIL, PHONE, PASSWORD);
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.et_email, "asha@example");
        type(login, R.id.et_password, PASSWORD);
        // A domain without a dot is refused before any request is made.
        refused(login, "Sign in", "Please enter valid email");
        type(login, R.id.et_email, EMAIL);
        type(login, R.id.et_password, "abc");
        refused(login, "Sign in", "Please enter at least 4 digit password.");
        type(login, R.id.et_password, "wrong1");
        tap(login, "Sign in");
        // "wrong1" passes the local check, so it is the server that refuses it.
        waitToast("Invalid email or password.");
        // Mixed case and a hyphenated domain pass the local check and go out as a second login
        // request; the password is still wrong, so nothing starts and the screen stays open.
        type(login, R.id.et_email, "asha@Mail-2.example.co.in");
        tap(login, "Sign in");
        waitFor(() -> sent("login").size() == 2);
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void googleSignInCancelledUnknownAndKnown() throws Exception {
        server.addUser(NAME, EMAIL, PHONE, PASSWORD);
        LoginActivity login = open(LoginActivity.class);
        // A cancelled answer is handled without starting anything.
        social(login, "Google", Activity.RESULT_CANCELED, new Intent());
        social(login, "Google", Activity.RESULT_OK, account("Ravi Kumar", "ravi@example.com"));
        newUserLandsOnSignUp(login);
        social(login, "Google", Activity.RESULT_OK, account(NAME, EMAIL));
        reachesHome(login, "google", "");
    }

    @Test
    public void facebookSignInCancelledUnknownAndKnown() throws Exception {
        server.addUser(NAME, EMAIL, PHONE, PASSWORD);
        LoginActivity login = open(LoginActivity.class);
        social(login, "Facebook", Activity.RESULT_CANCELED, new Intent());
        social(login, "Facebook", Activity.RESULT_OK, account("Ravi Kumar", "ravi@example.com").putExtra("token", "t1"));
        newUserLandsOnSignUp(login);
        social(login, "Facebook", Activity.RESULT_OK, account(NAME, EMAIL).putExtra("token", "t2"));
        reachesHome(login, "facebook", "t2");
    }

    @Test
    public void forgotPasswordMailsARegisteredUser() {
        server.addUser(NAME, EMAIL, PHONE, PASSWORD);
        ForgotPasswordActivity forgot = forgotScreen();
        type(forgot, R.id.forgotMail, EMAIL);
        tap(forgot, "Send");
        waitToast("Password sent successfully.");
        // The server mailed the stored password for this email.
        assertEquals(PASSWORD, server.mailedPassword(EMAIL));
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordRefusesEmptyMalformedAndUnknownEmails() {
        ForgotPasswordActivity forgot = forgotScreen();
        refused(forgot, "Send", "Please enter registered email Id.");
        type(forgot, R.id.forgotMail, "asha.example.com");
        refused(forgot, "Send", "Please enter valid email");
        type(forgot, R.id.forgotMail, "nobody@Mail-2.example.co.in");
        tap(forgot, "Send");
        waitToast("Provide registered email id.");
        // Only the unknown email reached the server; the two local refusals sent nothing.
        assertEquals(1, server.requests().size());
        assertFalse(forgot.isFinishing());
    }

    private ForgotPasswordActivity forgotScreen() {
        LoginActivity login = open(LoginActivity.class);
        tap(login, "Forgot password?");
        return follow(login);
    }

    private static Intent account(String name, String email) {
        return new Intent().putExtra("name", name).putExtra("email", email);
    }

    /** Taps the sign-in button and answers the sign-in screen it started for a result (dropped from the started list). */
    private static void social(LoginActivity login, String button, int result, Intent answer) {
        tap(login, button);
        // startActivityForResult records the intent both here and in the plain started list;
        // taking it from both lets follow find the screen opened next.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).getNextStartedActivity();
        // Answers with the same request intent so that the result matches the pending request.
        shadowOf(login).receiveResult(request.intent, result, answer);
        idle();
    }

    private void newUserLandsOnSignUp(LoginActivity login) {
        SignUpActivity signUp = follow(login);
        View form = signUp.getWindow().getDecorView();
        assertEquals("Ravi Kumar", text(form, R.id.et_name));
        assertEquals("ravi@example.com", text(form, R.id.et_email));
        // The cancelled attempt sent nothing, so only the unknown account's request is recorded.
        assertEquals(1, server.requests().size());
    }

    private void reachesHome(LoginActivity login, String type, String token) throws Exception {
        HomeActivity home = follow(login);
        Session session = Session.newInstance(home);
        assertEquals(EMAIL, session.getJson(P.user_data).getString(P.email));
        // A non-empty session id shows that the sign-in completed.
        assertFalse(session.getString(P.session_id).isEmpty());
        List<JSONObject> logins = sent("socialLogin");
        // The last socialLogin request is the known account's, and its type and token are the ones
        // checked.
        JSONObject data = logins.get(logins.size() - 1);
        assertEquals(type, data.getString("type"));
        assertEquals(token, data.getString("token"));
    }
}
