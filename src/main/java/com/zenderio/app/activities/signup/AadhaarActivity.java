/*
 * Collects the front and back images of an Aadhaar card during signup. Each side button records
 * which side is being captured in isFront and opens the cropper. The cropped result is decoded,
 * compressed to JPEG, Base64-encoded and uploaded. The success callback stores the server's image
 * name for that side both in a field and in the session's signup_data JSON, then shows a small
 * preview. onNext moves on to PanActivity only once both names are set, while onSkip moves on
 * without them.
 */
package com.zenderio.app.activities.signup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AadhaarActivity extends AppCompatActivity implements Api.OnLoadingListener, Api.OnErrorListener, Api.OnSuccessListener {
    private LoadingDialog loadingDialog;
    /**
     * Holds the last cropped image so onSuccess can turn it into the preview after the upload
     * returns; each new crop replaces it.
     */
    private Bitmap bitmap;
    /**
     * Server image names for each side. An empty name means that side is not uploaded yet, which
     * is what onNext tests.
     */
    private String frontImageName = "", backImageName = "";
    /**
     * Set just before the cropper opens and read in onSuccess, so it decides which side an upload
     * reply is stored under.
     */
    private boolean isFront;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aadhaar);
        loadingDialog = new LoadingDialog(this, false);

        // A screen recreated while the cropper is open (a rotation) keeps the side in flight and
        // the names already uploaded.
        if (savedInstanceState != null) {
            isFront = savedInstanceState.getBoolean("isFront");
            frontImageName = savedInstanceState.getString(P.aadhar_front);
            backImageName = savedInstanceState.getString(P.aadhar_back);
        }
    }

    /**
     * onCreate reads these same keys back. Without them, a rotation during cropping would lose
     * which side is in flight and reset both names to empty, which would block onNext.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFront", isFront);
        outState.putString(P.aadhar_front, frontImageName);
        outState.putString(P.aadhar_back, backImageName);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void onBack(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onNext(View view) {
        // When offline or with either side missing, the user stays on this screen; onSkip is the
        // only way forward without both images.
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        } else if (frontImageName.isEmpty() || backImageName.isEmpty()) {
            H.showMessage(this, "Two photos are not uploaded yet.");
            return;
        }

        startActivity(new Intent(this, PanActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onFrontSideClicked(View view) {
        isFront = true;
        // Both side buttons open the same cropper configuration, and only isFront differs. The
        // result returns to onActivityResult under CropImage's request code.
        CropImage.activity()
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setAllowCounterRotation(false)
                .setAllowFlipping(true)
                .setAllowRotation(true)
                .start(this);
    }

    public void onBackSideClicked(View view) {
        isFront = false;
        CropImage.activity()
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setAllowCounterRotation(false)
                .setAllowFlipping(true)
                .setAllowRotation(true)
                .start(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Only a RESULT_OK crop is decoded and uploaded. A cancelled crop, or an IOException
            // while decoding, leaves both names and previews unchanged.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                Log.d("resultUriIs", resultUri + "");
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    uploadImage(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 50 gives up detail for a smaller payload. Base64.DEFAULT inserts line breaks
        // into the encoded text, which is sent as is.
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    public void onSkip(View view) {
        startActivity(new Intent(this, PanActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void uploadImage(Bitmap bitmap) {
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        String image = getStringImage(bitmap);

        Json data = new Json();
        // Every upload from this screen sends image_type "2" and an empty session_id alongside the
        // encoded image.
        data.addString(P.image_type, "2");
        data.addString(P.session_id, "");
        data.addString(P.image, image);

        RequestModel requestModel = RequestModel.newRequestModel("uploadImage");
        requestModel.addJSON(P.data, data);

        // This activity is itself the loading, error and success listener, so all of one upload's
        // callbacks land in the methods below.
        Api.newApi(this, "https://api.example/app/web_services/api")
                .addJson(requestModel)
                .onLoading(this)
                .onError(this)
                .onSuccess(this)
                .run("upload Aadhar card ");
    }

    @Override
    public void onLoading(boolean isLoading) {
        if (isLoading) {
            loadingDialog.show("Uploading image...");
        } else {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onError() {
        H.showMessage(AadhaarActivity.this, "Aadhar image uploading failed. Please retry. ");
    }

    @Override
    public void onSuccess(Json json) throws JSONException {
        // checkErrors runs first. A status of 0 counts as failure and leaves the names unchanged;
        // any other status counts as success.
        C.checkErrors(AadhaarActivity.this, json);

        if (json.getInt(P.status) == 0)
            H.showMessage(AadhaarActivity.this, "Aadhar image uploading failed. Please retry. ");
        else {
            H.showMessage(AadhaarActivity.this, "Aadhar card photo uploaded successfully. ");

            if (isFront) {
                // The name comes from data.image_name in the reply. signupData is read, changed
                // and written back, which keeps the fields stored by earlier signup screens and
                // adds this side's name under aadhar_front.
                frontImageName = json.getJson(P.data).getString(P.image_name);

                Json signupData = Session.newInstance(this).getJson(P.signup_data);
                signupData.addString(P.aadhar_front, frontImageName);
                Session.newInstance(this).addJson(P.signup_data, signupData);

                Log.d("frontImageName", frontImageName);

                CircleImageView imageView = findViewById(R.id.aadharFront);
                // The preview is a 100 by 100 copy of the cropped image, and the field now holds
                // that copy instead of the full bitmap.
                bitmap = C.resizeBitmap(bitmap, 100, 100);
                imageView.setImageBitmap(bitmap);
            } else {
                // Same steps as the front side, but the name is stored under aadhar_back and the
                // preview goes into the aadharBack view.
                backImageName = json.getJson(P.data).getString(P.image_name);

                Json signupData = Session.newInstance(this).getJson(P.signup_data);
                signupData.addString(P.aadhar_back, backImageName);
                Session.newInstance(this).addJson(P.signup_data, signupData);

                Log.d("backImageName", backImageName);

                CircleImageView imageView = findViewById(R.id.aadharBack);
                bitmap = C.resizeBitmap(bitmap, 100, 100);
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
