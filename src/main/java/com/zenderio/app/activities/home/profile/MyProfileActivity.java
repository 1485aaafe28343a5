/*
 * Shows the signed-in user's profile from the session's user_data JSON: name, phone, email and
 * address as text, plus a profile photo and three document thumbnails loaded with Picasso. Tapping
 * a thumbnail opens ZoomActivity with the full-size URL from the same JSON, unless that field
 * holds the text "null". Editing goes through EditProfileActivity with request code 1. A RESULT_OK
 * reply re-runs apply, so the screen reflects the session again. Both back paths lead to
 * HomeActivity instead of simply closing this screen.
 */
package com.zenderio.app.activities.home.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.disease.ZoomActivity;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyProfileActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set by apply and read again by onClick, so taps use the URLs from the most recent apply.
     */
    private Json user_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        apply();

    }

    /**
     * Rereads the session on each call, which lets it serve both first creation and the refresh
     * after a successful edit.
     */
    private void apply() {

        user_data = Session.newInstance(MyProfileActivity.this).getJson(P.user_data);

        TextView user_name = findViewById(R.id.user_name);
        user_name.setText(user_data.getString(P.name));
        TextView phoneNumber = findViewById(R.id.phoneNumber);
        phoneNumber.setText(user_data.getString(P.phone));
        TextView emailId = findViewById(R.id.emailId);
        emailId.setText(user_data.getString(P.email));
        TextView address = findViewById(R.id.address);
        address.setText(user_data.getString(P.address));

        // When offline, the method returns right after the text fields are filled. No image is
        // loaded and no thumbnail gets a click listener, so the thumbnails stay untappable until a
        // later apply runs online.
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        ImageView aadharFront = findViewById(R.id.aadharOne);

        // Each image is wired and loaded in its own try block, so an exception while handling one
        // does not stop the others from loading.
        try {
            CircleImageView imgV = findViewById(R.id.profile_image);

            imgV.setOnClickListener(this);

            Picasso
                    .get()
                    .load(user_data.getString(P.photo_thumb))
                    .into(imgV);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            aadharFront.setOnClickListener(this);


            Picasso
                    .get()
                    .load(user_data.getString(P.aadhar_front_thumb))
                    .into(aadharFront);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ImageView imgV = findViewById(R.id.aadharTwo);

            imgV.setOnClickListener(this);

            Picasso
                    .get()
                    .load(user_data.getString(P.aadhar_back_thumb))
                    .into(imgV);


        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ImageView imgV = findViewById(R.id.panCard);

            imgV.setOnClickListener(this);

            Picasso
                    .get()
                    .load(user_data.getString(P.pan_front_thumb))
                    .into(imgV);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void onEdit(View view) {
        Intent intent = new Intent(this, EditProfileActivity.class);
        // Request code 1 is the value onActivityResult checks to decide whether to refresh the
        // screen.
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }


    public void onBack(View view) {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity in the task to the front and
        // drops the activities above it. This screen then finishes itself, and the slide animation
        // plays as home comes back.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // animation for sliding activity
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same route as onBack, so the system back key also leads to HomeActivity rather than to
        // whatever screen lies below.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // animation for sliding activity
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void onClick(View v) {
        // One intent serves all four thumbnails; only its url extra differs. Each case reads the
        // full-size field, not the thumbnail field used in apply. The zoom screen is skipped when
        // that field is the text "null".
        Intent intent = new Intent(this, ZoomActivity.class);
        switch (v.getId()) {
            case R.id.profile_image: {

                if (!user_data.getString(P.photo).equals("null")) {
                    intent.putExtra("url", user_data.getString(P.photo));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                }

                break;
            }
            case R.id.aadharOne: {

                if (!user_data.getString(P.aadhar_front).equals("null")) {
                    H.log("jsonIs", user_data + "");
                    intent.putExtra("url", user_data.getString(P.aadhar_front));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                }

                break;
            }
            case R.id.aadharTwo: {

                if (!user_data.getString(P.aadhar_back).equals("null")) {
                    intent.putExtra("url", user_data.getString(P.aadhar_back));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                }

                break;
            }
            case R.id.panCard: {

                if (!user_data.getString(P.pan_front).equals("null")) {
                    intent.putExtra("url", user_data.getString(P.pan_front));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                }

                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the edit screen's request code triggers a refresh, and only with RESULT_OK; a
        // cancelled edit leaves the screen as it was.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                apply();
            }
        }
    }
}
