/*
 * Checks that the launcher intent resolves to the login screen and that it shows the email and
 * password fields. A signed-in user whose session id the server does not know is sent back to
 * login with the task cleared and the stored user data emptied.
 */
package com.zenderio.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.adoisstudio.helper.Session;
import com.zenderio.app.activities.LoginActivity;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.fragments.DashboardFragment;
import com.zenderio.app.common.P;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start, and the web service's session rule as the app meets it. */
public class StartTest extends Steps {

    @Test
    public void launcherOpensTheLoginScreen() {
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zenderio.app");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Only the first match is checked.
        assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);

        LoginActivity login = open(LoginActivity.class, main);
        assertTrue(login.findViewById(R.id.et_email).isShown());
        assertTrue(login.findViewById(R.id.et_password).isShown());
    }

    @Test
    public void emailSignInReachesHomeAndAnUnknownSessionSignsOut() {
        HomeActivity home = signedIn();
        Session session = Session.newInstance(home);
        assertEquals(EMAIL, session.getJson(P.user_data).getString(P.email));

        // Overwrites the session id the server gave at sign-in with one it never issued.
        session.addString(P.session_id, "no-such-session");
        ((DashboardFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame)).totalCount();
        Intent out = started(home);
        assertEquals(LoginActivity.class.getName(), out.getComponent().getClassName());
        // Only CLEAR_TASK is required here; other flags are ignored.
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // An absent key also reads as "", so this passes if user_data was removed or emptied.
        assertEquals("", session.getString(P.user_data));
    }
}
