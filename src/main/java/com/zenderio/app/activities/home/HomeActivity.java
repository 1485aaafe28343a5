/*
 * Hosts the main screen, where a bottom bar and a side drawer swap one of four fragments into the
 * frame container, set the title and tint the chosen tab, while other entries open separate
 * activities with slide transitions. The drawer header is filled from the user_data JSON cached in
 * Session. The action and action_data extras, on launch or through onNewIntent, go to takeAction,
 * which can open chat, a web page or the reminder tab. Results from the add-disease, add-task and
 * chat screens come back through onActivityResult, which reloads a cached fragment or hides the
 * unread badge.
 */
package com.zenderio.app.activities.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.activities.LoginActivity;
import com.zenderio.app.activities.WebActivity;
import com.zenderio.app.activities.home.disease.AddDiseaseActivity;
import com.zenderio.app.activities.home.fragments.DashboardFragment;
import com.zenderio.app.activities.home.fragments.HistoryFragment;
import com.zenderio.app.activities.home.fragments.MessagesFragment;
import com.zenderio.app.activities.home.fragments.NotificationFragment;
import com.zenderio.app.activities.home.fragments.ReminderFragment;
import com.zenderio.app.activities.home.profile.MyProfileActivity;
import com.zenderio.app.common.P;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    /**
     * Time in milliseconds of the last back press that showed the exit hint. It starts at 0, so
     * the first press always shows the hint.
     */
    private long time = 0;
    /**
     * Each fragment is created on first use and then kept here, so switching tabs reuses the same
     * instance and onActivityResult can reach it to reload.
     */
    private DashboardFragment dashboardFragment;
    private MessagesFragment messagesFragment;
    private ReminderFragment reminderFragment;
    private HistoryFragment historyFragment;
    private NotificationFragment notificationFragment;

    /**
     * Request codes that onActivityResult uses to tell which launched screen is returning.
     */
    private static final int ADD_DISEASE = 123;
    private static final int ADD_TASK = 124;
    private static final int CHAT_RESULT = 125;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Created once and kept for the activity's lifetime.
        loadingDialog = new LoadingDialog(this, false);

        drawerLayout = findViewById(R.id.drawer);

        // The drawer name, email and photo come from the user_data JSON that sign-in left in
        // Session, not from a network call.
        Json j = Session.newInstance(this).getJson(P.user_data);
        ((TextView) findViewById(R.id.drawerUserName)).setText(j.getString(P.name));
        ((TextView) findViewById(R.id.drawerEmail)).setText(j.getString(P.email));
        CircleImageView imageView = findViewById(R.id.profile_image);

        // A failed photo load is only logged, so the drawer shows no picture and the screen still
        // opens.
        try {
            Picasso.get().load(j.getString(P.photo_thumb)).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dashboard is the starting tab, so index 0 is highlighted to match it.
        showDashboard();

        setActiveNav(0);

        H.log("onCreate", getIntent().getStringExtra(P.action_data)+"");



        H.log("onCreate",getIntent().getStringExtra(P.action)+"");

        // takeAction calls equals on the action, so a launch without the action extra throws here.
        // The catch lets a plain launch finish normally. A recreated screen does not replay it.
        try {
            // The null check skips the action when the system restores the activity with saved
            // state.
            if (savedInstanceState == null)
                takeAction(getIntent().getStringExtra(P.action), getIntent().getStringExtra(P.action_data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the Calligraphy font handling to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Index 2 is never set here: the message entry opens MessageActivity without a result code.
     * The highlighted tab stays the same, and the unread badge is not cleared on return.
     */
    public void onNavClick(View view) {
        if (view.getId() == R.id.nav_dashboard) {
            setActiveNav(0);
            showDashboard();
        } else if (view.getId() == R.id.nav_reminder) {
            setActiveNav(1);
            showReminder();
        } else if (view.getId() == R.id.nav_msg) {
            startActivity(new Intent(HomeActivity.this, MessageActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (view.getId() == R.id.nav_history) {
            setActiveNav(3);
            showHistory();
        } else if (view.getId() == R.id.nav_notif) {
            setActiveNav(4);
            showNotification();
        }
    }

    /**
     * Indexes match the bottom bar from left to right: 0 dashboard, 1 reminder, 2 messages, 3
     * history, 4 notifications. The chosen icon and label get the active color and all others get
     * the inactive one. For example, i = 3 makes only History active and shows the add-disease
     * button.
     */
    public void setActiveNav(int i) {
        ((ImageView) findViewById(R.id.nav_dashboard_img)).getDrawable().setColorFilter(ContextCompat.getColor(this, i == 0 ? R.color.nav_active : R.color.nav_inactive), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.nav_reminder_img)).getDrawable().setColorFilter(ContextCompat.getColor(this, i == 1 ? R.color.nav_active : R.color.nav_inactive), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.nav_msg_img)).getDrawable().setColorFilter(ContextCompat.getColor(this, i == 2 ? R.color.nav_active : R.color.nav_inactive), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.nav_history_img)).getDrawable().setColorFilter(ContextCompat.getColor(this, i == 3 ? R.color.nav_active : R.color.nav_inactive), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.nav_notif_img)).getDrawable().setColorFilter(ContextCompat.getColor(this, i == 4 ? R.color.nav_active : R.color.nav_inactive), PorterDuff.Mode.SRC_IN);

        ((TextView) findViewById(R.id.nav_dashboard_text)).setTextColor(getResources().getColor(i == 0 ? R.color.nav_active : R.color.nav_inactive));
        ((TextView) findViewById(R.id.nav_reminder_text)).setTextColor(getResources().getColor(i == 1 ? R.color.nav_active : R.color.nav_inactive));
        ((TextView) findViewById(R.id.nav_msg_text)).setTextColor(getResources().getColor(i == 2 ? R.color.nav_active : R.color.nav_inactive));
        ((TextView) findViewById(R.id.nav_history_text)).setTextColor(getResources().getColor(i == 3 ? R.color.nav_active : R.color.nav_inactive));
        ((TextView) findViewById(R.id.nav_notif_text)).setTextColor(getResources().getColor(i == 4 ? R.color.nav_active : R.color.nav_inactive));

        // Both action buttons are hidden first, so at most one shows, and tabs other than 1 and 3
        // show none.
        findViewById(R.id.btn_action_add_task).setVisibility(View.GONE);
        findViewById(R.id.btn_action_add_disease).setVisibility(View.GONE);

        if (i == 1) {
            findViewById(R.id.btn_action_add_task).setVisibility(View.VISIBLE);
        } else if (i == 3) {
            findViewById(R.id.btn_action_add_disease).setVisibility(View.VISIBLE);
        }
    }

    public void onDrawer(View view) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }


    public void onAddTask(View view) {
        startActivityForResult(new Intent(HomeActivity.this, AddTaskActivity.class), ADD_TASK);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onAddDisease(View view) {
        startActivityForResult(new Intent(HomeActivity.this, AddDiseaseActivity.class), ADD_DISEASE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onDrawerNav(View view) {
        // The drawer closes before any branch runs, so the chosen screen or tab is not left behind
        // it.
        drawerLayout.closeDrawers();
        if(view.getId() == R.id.btn_drawer_add){
            showHistory();
            setActiveNav(3);
        }
        else if (view.getId() == R.id.btn_drawer_setting) {
            startActivity(new Intent(HomeActivity.this, SettingActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (view.getId() == R.id.btn_drawer_my_profile) {
            startActivity(new Intent(HomeActivity.this, MyProfileActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (view.getId() == R.id.btn_drawer_message) {
            // Unlike the bottom bar entry, this launch asks for a result, so a RESULT_OK return
            // clears the unread badge.
            startActivityForResult(new Intent(HomeActivity.this, MessageActivity.class), CHAT_RESULT);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (view.getId() == R.id.btn_drawer_sign_out) {
            signOut();
        }else if (view.getId() == R.id.btn_drawer_bmi) {
            startActivity(new Intent(HomeActivity.this, BmiCalculatorActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }else if (view.getId() == R.id.bmi_history) {
            startActivity(new Intent(HomeActivity.this, BmiHistoryActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else if (view.getId() == R.id.btn_drawer_about) {
            Intent intent = new Intent(HomeActivity.this, WebActivity.class);
            intent.putExtra("what", "about");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (view.getId() == R.id.btn_drawer_notif) {
            showNotification();
            setActiveNav(4);
        } else if (view.getId() == R.id.btn_drawer_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My Health My App");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenderio.app");
            // The chooser lets the user pick the sharing app each time instead of sending straight
            // to a saved default.
            startActivity(Intent.createChooser(sendIntent, "Share Via"));
        }
    }

    /**
     * Each show method uses replace, which removes whatever fragment is in the frame and puts the
     * cached one in its place, then sets the toolbar title by hand.
     */
    private void showDashboard() {
        if (dashboardFragment == null) {
            dashboardFragment = DashboardFragment.newInstance();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.anim_enter, R.anim.anim_exit)
                .replace(R.id.frame, dashboardFragment)
                .commit();
        ((TextView) findViewById(R.id.title)).setText("Dashboard");
    }

    public void showReminder() {
        if (reminderFragment == null) {
            reminderFragment = ReminderFragment.newInstance();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.anim_enter, R.anim.anim_exit)
                .replace(R.id.frame, reminderFragment)
                .commit();
        ((TextView) findViewById(R.id.title)).setText("Reminder");
    }

    public void showHistory() {
        if (historyFragment == null) {
            historyFragment = HistoryFragment.newInstance();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.anim_enter, R.anim.anim_exit)
                .replace(R.id.frame, historyFragment)
                .commit();
        ((TextView) findViewById(R.id.title)).setText("History");
    }

    private void showNotification() {
        if (notificationFragment == null) {
            notificationFragment = NotificationFragment.newInstance();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.anim_enter, R.anim.anim_exit)
                .replace(R.id.frame, notificationFragment)
                .commit();
        ((TextView) findViewById(R.id.title)).setText("Notification");
    }

    /**
     * Only a yes clears the whole Session, including user_data and session_id, then opens the
     * login screen in a fresh task and closes this one. Cancel changes nothing.
     */
    public void signOut() {
        MessageBox.showYesNoMessage(this, "Are you sure ?", "You are signing out.", "Sign Out", "Cancel", new MessageBox.OnYesNoListener() {
            @Override
            public void onYesNo(boolean yes) {
                if (yes) {
                    Session.newInstance(HomeActivity.this).clear();
                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, sign-out included, plays the slide-back animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reload happens only when the matching fragment was already created. Otherwise it is
        // built fresh, with current data, the first time its tab is shown.
        if (requestCode == ADD_DISEASE && resultCode == RESULT_OK) {
            if (historyFragment != null) {
                historyFragment.reload();
            }
        } else if (requestCode == ADD_TASK && resultCode == RESULT_OK) {
            if (reminderFragment != null) {
                reminderFragment.reload();
            }
        } else if (requestCode == CHAT_RESULT && resultCode == RESULT_OK) {
            setUnreadMessage(0);
        }
    }

    /**
     * Zero hides the badge. Any other value, negative included, is shown as its decimal text.
     */
    public void setUnreadMessage(int number) {
        if (number == 0) {
            findViewById(R.id.messageCount).setVisibility(View.GONE);
        } else {
            findViewById(R.id.messageCount).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.messageCount)).setText(number + "");
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent without the action extra makes takeAction throw, and this catch keeps the
        // activity running.
        try {
            takeAction(intent.getStringExtra(P.action), intent.getStringExtra(P.action_data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the exact strings chat, web and remainder are acted on, and any other action does
     * nothing. For web, WebActivity gets a two-element array under the web key, with the action
     * first and actionData second.
     */
    private void takeAction(String action, String actionData) {
        if (action.equals("chat")) {
            startActivity(new Intent(HomeActivity.this, MessageActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (action.equals("web")) {
            String[] s = {action, actionData};
            Intent intent = new Intent(HomeActivity.this, WebActivity.class);
            intent.putExtra("web", s);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if(action.equals("remainder")){
            showReminder();
            setActiveNav(1);
        }
    }

    @Override
    public void onBackPressed() {
        // Exit needs a second press within 800 ms. For example, presses at 10000 and 10500 exit,
        // while one at 10900 shows the hint again and restarts the window.
        if (System.currentTimeMillis() - time < 800) {
            super.onBackPressed();
        } else {
            time = System.currentTimeMillis();
            H.showMessage(HomeActivity.this, "Press again to exit.");
        }

    }

}
