/*
 * Lets the user change their password: onNext checks the three fields locally, then posts the old,
 * new and confirm values with the session id as a changePassword request. A loading dialog shows
 * while the request runs. A status of 1 closes the screen; any other status shows the server's
 * message. finish is overridden so both ways out, onBack and success, use the same slide
 * animation.
 */
package com.zenderio.app.activities.home.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Created in onCreate and shown or dismissed by the request's loading callback in onNext.
     */
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        loadingDialog = new LoadingDialog(this, false);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this screen's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void onNext(View view) {
        // Connectivity is checked first, so an offline tap shows a message before any field is
        // validated.
        if (!C.isInternetAvailable(ChangePasswordActivity.this)) {
            H.showMessage(ChangePasswordActivity.this, "Check your internet connection.");
            return;
        }


        String oldPassword = ((EditText) findViewById(R.id.oldPassword)).getText().toString();
        // Only length is checked: "abc" (3 characters) is rejected and "abcd" passes. The field
        // gets focus so the user can correct it.
        if (oldPassword.length() < 4) {
            H.showMessage(this, "Please enter at least 4 digit password.");
            findViewById(R.id.oldPassword).requestFocus();
            return;
        }

        String newPassword = ((EditText) findViewById(R.id.newPassword)).getText().toString();
        if (newPassword.length() < 4) {
            H.showMessage(this, "Please enter at least 4 digit password.");
            findViewById(R.id.newPassword).requestFocus();
            return;
        }

        String confirmPassword = ((EditText) findViewById(R.id.confirmPassword)).getText().toString();
        // Exact, case-sensitive match: "Pass1" against "pass1" is rejected here, before any
        // request is sent.
        if (!newPassword.equals(confirmPassword)) {
            H.showMessage(this, "Please enter same password.");
            findViewById(R.id.confirmPassword).requestFocus();
            return;
        }


        Json json = new Json();
        json.addString(P.session_id, Session.newInstance(this).getString(P.session_id));
        json.addString(P.old_password, oldPassword);
        json.addString(P.new_password, newPassword);
        json.addString(P.confirm_password, confirmPassword);

        RequestModel model = RequestModel.newRequestModel("changePassword");
        model.addJSON(P.data, json);
        Api.newApi(this, "https://backend.example/app/web_services/api").addJson(model)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading) {
                            loadingDialog.show("updating password...");
                        } else {
                            loadingDialog.dismiss();
                        }
                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {
                        H.showMessage(getApplicationContext(), "Failed to update password.");
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        C.checkErrors(ChangePasswordActivity.this, json);

                        // On status 1 the screen closes; otherwise it stays open with the server's
                        // message so the user can try again.
                        if (json.getInt(P.status) == 1) {
                            H.showMessage(ChangePasswordActivity.this, "Password changed successfully.");

                            finish();
                        } else {
                            H.showMessage(ChangePasswordActivity.this, "" + json.getString(P.msg));
                        }
                    }
                })
                .run("changePassword");
    }

    public void onBack(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide animation replaces the default exit transition
        // for every caller of finish.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
