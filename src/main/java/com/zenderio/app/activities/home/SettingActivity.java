/*
 * Shows the settings screen: links to profile editing, password change and policy pages, a
 * sign-out prompt, and a notification switch. The switch starts from the notification_status value
 * in the user_data JSON cached in Session. Flipping it sends a set_notification request to the
 * server, and only a reply with status 1 writes the new value back into that cached JSON, so the
 * next opening shows it. On a network error or any other status, the switch is flipped back. Back
 * navigation returns to HomeActivity and closes this screen.
 */
package com.zenderio.app.activities.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.activities.LoginActivity;
import com.zenderio.app.activities.WebActivity;
import com.zenderio.app.activities.home.profile.ChangePasswordActivity;
import com.zenderio.app.activities.home.profile.EditProfileActivity;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingActivity extends AppCompatActivity {

    /**
     * Shown while the notification request runs and dismissed when it ends.
     */
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        loadingDialog = new LoadingDialog(this, false);

        Json json = Session.newInstance(SettingActivity.this).getJson(P.user_data);
        H.log("jsonFromSessionn", json.toString());

        // Only the exact string "1" counts as on, and any other stored value leaves the switch
        // off.
        if (json.getString(P.notification_status).equals("1")) {
            ((SwitchCompat) findViewById(R.id.switchNotification)).setChecked(true);
        } else {
            ((SwitchCompat) findViewById(R.id.switchNotification)).setChecked(false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Opens the password change screen whatever view triggered it.
     */
    public void onButtonClicked(View view) {
        startActivity(new Intent(SettingActivity.this, ChangePasswordActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onBack(View view) {
        Intent intent = new Intent(SettingActivity.this, HomeActivity.class);
        // CLEAR_TOP removes any activities above an existing HomeActivity in the task before it
        // comes to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same path as the on-screen back button, so the system back key also returns to
        // HomeActivity.
        Intent intent = new Intent(SettingActivity.this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onEditProfile(View view) {
        startActivity(new Intent(SettingActivity.this, EditProfileActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onSignOut(View view) {
        MessageBox.showYesNoMessage(this, "Are you sure ?", "You are signing out.", "Sign Out", "Cancel", new MessageBox.OnYesNoListener() {
            @Override
            public void onYesNo(boolean yes) {
                if (yes) {
                    // Clearing Session drops the session_id that later requests read, so the login
                    // screen starts signed out.
                    Session.newInstance(SettingActivity.this).clear();
                    Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }
            }
        });

    }

    public void onUrlOpen(View view) {
        if (view.getId() == R.id.privacy_policy) {
            Intent intent = new Intent(SettingActivity.this, WebActivity.class);
            intent.putExtra("what", "privacy");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            Intent intent = new Intent(SettingActivity.this, WebActivity.class);
            intent.putExtra("what", "terms");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * The switch has already changed state when this runs, so isChecked gives the value the user
     * wants. For example, turning it on sends "1".
     */
    public void onSwitchClick(final View view) {
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        Json dataJson = new Json();
        // The request carries the stored session_id together with the new flag.
        dataJson.addString(P.session_id, Session.newInstance(this).getString(P.session_id));
        dataJson.addString(P.notification, ((SwitchCompat) view).isChecked() ? "1" : "0");

        RequestModel model = RequestModel.newRequestModel("set_notification");
        model.addJSON(P.data, dataJson);

        Api.newApi(this, "https://app-server.example/app/web_services/api")
                .addJson(model)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading) {
                            loadingDialog.show("Updating...");
                        } else {
                            loadingDialog.dismiss();
                        }
                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {
                        // Toggling back puts the switch in its state before the click, since the
                        // server did not record the change.
                        H.showMessage(SettingActivity.this, "Failed to update.");
                        ((SwitchCompat) view).toggle();
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        C.checkErrors(SettingActivity.this, json);
                        // Status 1 is the only reply treated as success.
                        if (json.getInt(P.status) == 1) {
                            H.showMessage(SettingActivity.this, "Updated successfully");

                            // The stored user_data is read, changed and written back whole, so its
                            // other fields are kept.
                            Session session = Session.newInstance(getApplicationContext());

                            Json prev = session.getJson(P.user_data);
                            prev.addString(P.notification_status, ((SwitchCompat) view).isChecked() ? "1" : "0");
                            session.addJson(P.user_data, prev);
                        } else {
                            // Any reply status other than 1 is shown as a failure and the switch
                            // is flipped back.
                            H.showMessage(SettingActivity.this, "Failed to update.");
                            ((SwitchCompat) view).toggle();
                        }
                    }
                })
                .run("notification On Off");
    }

}
