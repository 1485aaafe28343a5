/*
 * Signup step that checks a six-digit one-time code. onNext sends the code, together with the
 * phone number saved earlier in signup_data, as a validateOtp request. onSuccess shows the
 * server's message; on a non-zero status it also saves the code to signup_data and opens
 * AddressActivity. The activity is its own loading, error and success listener, so the dialog
 * created in onCreate is shown and dismissed around each request.
 */
package com.zenderio.app.activities.signup;

import android.content.Context;
import android.content.Intent;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OtpActivity extends AppCompatActivity implements Api.OnErrorListener, Api.OnLoadingListener, Api.OnSuccessListener {

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        loadingDialog = new LoadingDialog(this, false);
    }

    private static final int RESOLVE_HINT = 3147;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void onNext(View view) {
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        EditText otpTV = findViewById(R.id.et_otp);

        String otp = otpTV.getText().toString();
        // Only a minimum length is enforced: "12345" is rejected, while "123456" and a longer
        // entry such as "1234567" are sent as typed.
        if (otp.length() < 6) {
            H.showMessage(this, "Please enter 6 digit OTP code.");
            findViewById(R.id.et_otp).requestFocus();
            return;
        }

        // The phone number must already be in signup_data from an earlier step; this screen reads
        // it but never sets it.
        String phone = Session.newInstance(this).getJson(P.signup_data).getString(P.phone);

        /** data to send to server */
        Json data = new Json();
        data.addString(P.phone, phone);
        data.addString(P.otp, otp);

        RequestModel requestModel = RequestModel.newRequestModel("validateOtp");
        requestModel.addJSON(P.data, data);

        Api.newApi(this, "https://api.example/app/web_services/api")
                .addJson(requestModel)
                .onError(this)
                .onLoading(this)
                .onSuccess(this)
                .run("validateOtp");

    }

    public void onBack(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onError() {
        H.showMessage(OtpActivity.this, "OTP verifying failed.");
    }

    @Override
    public void onLoading(boolean isLoading) {
        if (isLoading) {
            loadingDialog.show("Verifying...");
        } else {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(Json json) {
        C.checkErrors(this, json);
        // The server's msg is shown for either status; only a non-zero status moves the signup
        // forward.
        if (json.getInt(P.status) == 0)
            H.showMessage(OtpActivity.this, json.getString(P.msg));
        else {
            H.showMessage(OtpActivity.this, json.getString(P.msg));

            Json signupData = Session.newInstance(this).getJson(P.signup_data);
            // The code is read again from the field when the reply arrives, so any edit made while
            // the request was running is the value that gets stored.
            signupData.addString(P.otp, ((EditText) findViewById(R.id.et_otp)).getText().toString());
            Session.newInstance(this).addJson(P.signup_data, signupData);

            startActivity(new Intent(this, AddressActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }
}
