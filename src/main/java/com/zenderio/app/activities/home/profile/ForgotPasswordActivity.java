/*
 * Lets a user request a password reset by email: onForgotPassword checks connectivity and the
 * address format, then posts a forgot_password request model carrying the email. The success
 * listener closes the screen only when the reply's status is 1. The loading dialog is created in
 * onCreate and shown and dismissed by the request's loading callback, so it must exist before any
 * request is sent.
 */
package com.zenderio.app.activities.home.profile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.zenderio.app.R;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;

import org.json.JSONException;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Created in onCreate; the request's loading listener shows it while the call runs and
     * dismisses it afterwards.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        loadingDialog = new LoadingDialog(this, false);

    }
    public void onBack(View view) {
        finish();
    }

    /**
     * Both onBack and a successful reply close the screen through here, so each of them plays the
     * slide-out animation after the base finish.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onForgotPassword(View view) {
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        String emailId = ((EditText) findViewById(R.id.forgotMail)).getText().toString();
        if (emailId.isEmpty()) {
            H.showMessage(this, "Please enter registered email Id.");
            findViewById(R.id.forgotMail).requestFocus();
            return;
        } else if (!emailId.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+")) {
            H.showMessage(this, "Please enter valid email");
            findViewById(R.id.forgotMail).requestFocus();
            return;

        }

        Json data = new Json();
        data.addString(P.email,emailId);

        RequestModel requestModel = RequestModel.newRequestModel("forgot_password");
        requestModel.addJSON(P.data, data);

        Api.newApi(this, "https://api.example/app/web_services/api")
                .addJson(requestModel)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading) {
                            loadingDialog.show("Verifying email...");
                        } else {
                            loadingDialog.dismiss();
                        }
                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {
                        H.showMessage(ForgotPasswordActivity.this, "Failed to send password.");
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        // checkErrors runs on every reply before the status is read. A status of 1
                        // closes the screen; any other value leaves it open so the address can be
                        // corrected.
                        C.checkErrors(ForgotPasswordActivity.this, json);
                        if (json.getInt(P.status) == 1) {
                            H.showMessage(ForgotPasswordActivity.this, "Password sent successfully.");
                            finish();
                        } else {
                            H.showMessage(ForgotPasswordActivity.this, "Provide registered email id.");
                        }

                    }
                }).run("changePassword");

    }
}
