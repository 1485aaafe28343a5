/*
 * Signup step that collects a postal address and zip code, validates them locally, merges them
 * into the session's signup_data JSON and opens ProfilePhotoActivity. No request is sent here; the
 * connectivity check only keeps the user from moving on while offline.
 */
package com.zenderio.app.activities.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void onBack(View view) {
        finish();
    }

    /**
     * Overridden so that every close through finish, including onBack, plays the slide-out
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onNext(View view) {
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        String address = ((EditText) findViewById(R.id.et_address)).getText().toString();
        if (address.isEmpty()) {
            H.showMessage(this, "Please enter your address.");
            findViewById(R.id.et_address).requestFocus();
            return;
        }

        String zip_code = ((EditText) findViewById(R.id.zip_code)).getText().toString();
        // For the zip code only emptiness and length are checked here: "110001" passes, while
        // "11000" and "1100011" are rejected and the focus returns to the field.
        if (zip_code.isEmpty()) {
            H.showMessage(this, "Please enter zip code.");
            findViewById(R.id.zip_code).requestFocus();
            return;
        } else if (zip_code.length() != 6) {
            H.showMessage(this, "Please enter valid zip code.");
            findViewById(R.id.zip_code).requestFocus();
            return;
        }

        /** store the data obtained in this activity to session variable */
        Json signupData = Session.newInstance(this).getJson(P.signup_data);
        // The stored object is read, extended and written back, so values saved by earlier steps
        // stay. Passing through this screen again overwrites address and zipcode.
        signupData.addString(P.address, address);
        signupData.addString(P.zipcode, zip_code);
        Session.newInstance(this).addJson(P.signup_data, signupData);

        startActivity(new Intent(this, ProfilePhotoActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }


}
