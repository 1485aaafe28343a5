/*
 * Shows the BMI passed in from the calculator, classifies it and lets the user save it. onCreate
 * parses the "bmiData" extra into the json field and calls checkRange. checkRange picks a band,
 * fills the status, value and message views, and writes the band label into that same json. save
 * later adds the session id to this json and posts it as an "add_bmi" request, so checkRange must
 * run before save. Recalculate, back and a successful save all close the screen and return to the
 * calculator.
 */
package com.zenderio.app.activities.home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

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

public class BmiResultActivity extends AppCompatActivity {

    /**
     * Holds the parsed BMI; checkRange parses it again from json rather than relying on this
     * value.
     */
    private double result = 0;
    private Json json;
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bmi_result);
        loadingDialog = new LoadingDialog(this, false);

        try {
            json = new Json(getIntent().getStringExtra("bmiData"));
            // The result text is the float quotient written by the calculator, for example about
            // 20.1.
            result = Double.parseDouble(json.getString(P.result));

            Log.e("jsonIs", "" + json);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        checkRange();
    }


    public void onRecalculate(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void checkRange() {

        // A value of 20.1 falls in the middle band and gives NORMAL. Exactly 18.5 and exactly 24.9
        // are also NORMAL, while 24.95 is over weight.
        result = Double.parseDouble(json.getString(P.result));
        // Bands: below 18.5 is under weight, 18.5 to 24.9 is normal, above 24.9 is over weight.
        if (result < 18.5) {

            TextView statusText = findViewById(R.id.status);
            statusText.setText("UNDER WEIGHT");
            // The stored label travels with the json in save and is what BmiHistoryActivity later
            // compares to pick red or green.
            json.addString(P.status, statusText.getText().toString());

            TextView resultText = findViewById(R.id.result);
            resultText.setText(result + "");

            TextView rangeText = findViewById(R.id.range);
            rangeText.setText("You are under weight.\nTake care of your body.");

        } else if (result >= 18.5 && result <= 24.9) {

            TextView statusText = findViewById(R.id.status);
            statusText.setText("NORMAL");
            json.addString(P.status, statusText.getText().toString());

            TextView resultText = findViewById(R.id.result);
            resultText.setText(result + "");

            TextView rangeText = findViewById(R.id.range);
            rangeText.setText("You have a normal body weight.\nGood job!");

        } else if (result > 24.9) {

            TextView statusText = findViewById(R.id.status);
            statusText.setText("OVER WEIGHT");
            json.addString(P.status, statusText.getText().toString());

            TextView resultText = findViewById(R.id.result);
            resultText.setText(result + "");

            TextView rangeText = findViewById(R.id.range);
            rangeText.setText("You are over weight.\nTake care of your body...");

        }
    }

    public void save(View view) {

        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }
        // Adds to the json that already carries gender, age, height, weight, result and status, so
        // the request sends them all together.
        json.addString(P.session_id, Session.newInstance(this).getString(P.session_id));

        RequestModel requestModel = RequestModel.newRequestModel("add_bmi");
        requestModel.addJSON(P.data, json);
        Api.newApi(this, "https://app.example/app/web_services/api")
                .addJson(requestModel)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading) {
                            loadingDialog.show("Saving...");
                        } else {
                            loadingDialog.dismiss();
                        }
                    }
                }).onError(new Api.OnErrorListener() {
            @Override
            public void onError() {
                H.showMessage(BmiResultActivity.this, "Failed to save.");
            }
        }).onSuccess(new Api.OnSuccessListener() {
            @Override
            public void onSuccess(Json json) throws JSONException {
                // The callback's json parameter is the server response and shadows the field, so
                // the status checked here is the request outcome.
                C.checkErrors(BmiResultActivity.this, json);

                if (json.getInt(P.status) == 1) {
                    H.showMessage(BmiResultActivity.this, "Saved successfully");
                    // Closing after a save returns to the calculator, which was left open beneath
                    // this screen.
                    finish();
                } else {
                    H.showMessage(BmiResultActivity.this, "Failed to save.");
                }
            }
        }).run("save bmi data");

    }


    public void onBack(View view) {
        finish();
    }
}
