/*
 * This activity is the first signup form. It checks email, name, phone and password in that order,
 * asks the server whether the email is free, stores the fields in the session's signup_data, then
 * requests an OTP and opens OtpActivity. The calls always run as onNext, then verifyEmail, then
 * sendOTP on status 1. The name, phone and pass fields carry values from onNext into the
 * verifyEmail callback. sendOTP uses this activity's own listeners, and verifyEmail shares only
 * its onError.
 */
package com.zenderio.app.activities.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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

public class SignUpActivity extends AppCompatActivity implements Api.OnLoadingListener, Api.OnErrorListener, Api.OnSuccessListener {
    private LoadingDialog loadingDialog;
    /**
     * Set in onNext before verifyEmail runs and read later in its success callback; the email
     * travels as a parameter instead.
     */
    private String phone = "", pass = "", name = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        loadingDialog = new LoadingDialog(this, false);

        // Prefills from intent extras and moves focus to the next field. With both name and email
        // present, focus ends on the phone field.
        String name = getIntent().getStringExtra(P.name);
        if (name != null && !name.isEmpty()) {
            ((EditText) findViewById(R.id.et_name)).setText(name);
            findViewById(R.id.et_email).requestFocus();
        }
        String email = getIntent().getStringExtra(P.email);
        if (email != null && !email.isEmpty()) {
            ((EditText) findViewById(R.id.et_email)).setText(email);
            findViewById(R.id.et_phone).requestFocus();
        }
    }

    public void onNext(View v) {

        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        // Email is validated first, so an empty name is reported only after the email passes both
        // checks.
        String email = ((EditText) findViewById(R.id.et_email)).getText().toString();
        if (email.isEmpty()) {
            showMessage("Please enter your email.");
            findViewById(R.id.et_email).requestFocus();
        } else if (!email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+")) {
            showMessage("Please enter valid email");
            findViewById(R.id.et_email).requestFocus();
        } else {

            name = ((EditText) findViewById(R.id.et_name)).getText().toString();
            if (name.isEmpty()) {
                showMessage("Please enter your name.");
                findViewById(R.id.et_name).requestFocus();
                return;
            }

            phone = ((EditText) findViewById(R.id.et_phone)).getText().toString();
            // Only length is checked here: 9 characters fail and 10 or more pass.
            if (phone.length() < 10) {
                showMessage("Please enter a valid 10 digit phone number.");
                findViewById(R.id.et_phone).requestFocus();
                return;
            }

            pass = ((EditText) findViewById(R.id.et_password)).getText().toString();
            // The password needs at least 4 characters, and the confirm field must match it
            // exactly, case included.
            if (pass.length() < 4) {
                showMessage("Please enter at least 4 digit password.");
                findViewById(R.id.et_password).requestFocus();
            } else if (!((EditText) findViewById(R.id.et_password1)).getText().toString().equals(pass)) {
                showMessage("Please enter same password.");
                findViewById(R.id.et_password1).requestFocus();
            } else
                verifyEmail(email);
        }
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Reports through this activity's onLoading, onError and onSuccess, whose texts all concern
     * the OTP.
     */
    public void sendOTP(final String phone_number) {

        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        Json data = new Json();
        data.addString(P.phone, phone_number);
        RequestModel model = RequestModel.newRequestModel("requestOtp");
        model.addJSON(P.data, data);
        Log.d("otpDataIs", data.toString());

        Api.newApi(this, "https://signup-service.example/app/web_services/api").addJson(model)
                .onLoading(this)
                .onError(this)
                .onSuccess(this).run("send otp");
    }

    private void showMessage(String msg) {
        Toast info = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        // Shows the toast near the top of the screen, 200 pixels down, instead of the default
        // bottom position.
        info.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
        info.show();
    }

    @Override
    public void onLoading(boolean isLoading) {
        if (isLoading)
            loadingDialog.show("Sending OTP...");
        else
            loadingDialog.dismiss();
    }

    @Override
    public void onError() {
        // verifyEmail also passes this method as its error listener, so a failed email check shows
        // this OTP message too.
        showMessage("OTP sending failed. Please retry.");
    }

    @Override
    public void onSuccess(Json json) {

        // Only status 0 is failure; any other value opens OtpActivity while this activity stays on
        // the back stack.
        if (json.getInt(P.status) == 0) {
            showMessage("OTP sending failed. Please retry.");
        } else {
            startActivity(new Intent(this, OtpActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public void verifyEmail(final String email) {

        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        Json data = new Json();
        data.addString(P.email, email);
        RequestModel model = RequestModel.newRequestModel("verifyEmail");
        model.addJSON(P.data, data);

        Api.newApi(this, "https://signup-service.example/app/web_services/api").addJson(model)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading)
                            loadingDialog.show("Verifying email id...");
                        else
                            loadingDialog.dismiss();
                    }
                })
                .onError(this)
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {

                        // Only status 1 saves the fields and continues; every other status is
                        // reported as an email already in use.
                        if (json.getInt(P.status) == 1) {
                            // Read, modify and write back into signup_data, adding name, email,
                            // phone and the plain password taken from the form.
                            Json j = Session.newInstance(getApplicationContext()).getJson(P.signup_data);
                            j.addString(P.name, name);
                            j.addString(P.email, email);
                            j.addString(P.phone, phone);
                            j.addString(P.password, pass);
                            Session.newInstance(getApplicationContext()).addJson(P.signup_data, j);
                            // Runs only after the save, so signup_data already holds these fields
                            // when the OTP request goes out. sendOTP checks connectivity again.
                            sendOTP(phone);
                        } else
                            showMessage("Email already exist.");
                    }
                })
                .run("verifyEmail");
    }
}
