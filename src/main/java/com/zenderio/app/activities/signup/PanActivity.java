/*
 * This activity uploads a cropped PAN card photo during signup, then sends the whole stored signup
 * record to the server and opens HomeActivity. Tapping the photo opens the cropper, and
 * onActivityResult decodes the result and hands it to uploadImage. That request reports back to
 * this activity's own onLoading, onError and onSuccess. A successful upload sets imgName and adds
 * pan_front to the session's signup_data. Either onNext, which requires imgName, or onSkipClicked,
 * which does not, then calls callRegisterApi.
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
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;
import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is the upload request's listener for all three callbacks, while the register
 * request passes anonymous listeners so its messages differ.
 */
public class PanActivity extends AppCompatActivity implements Api.OnLoadingListener, Api.OnErrorListener, Api.OnSuccessListener {
    /**
     * One dialog serves both the upload and the register request, each showing its own text.
     */
    private LoadingDialog loadingDialog;
    /**
     * Stays empty until an upload returns status 1, and onNext treats empty as not yet uploaded.
     */
    private String imgName = "";
    /**
     * Holds the full decoded crop from onActivityResult until onSuccess replaces it with the
     * 100x100 copy it displays.
     */
    private Bitmap bitmap;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pan);
        loadingDialog = new LoadingDialog(this, false);
    }

    public void onBack(View v) {
        finish();
    }

    public void onNext(View v) {
        // Only this path is gated on an upload; onSkipClicked reaches the same register call
        // without the check.
        if (imgName.isEmpty()) {
            H.showMessage(this, "Pancard Photo is not uploaded yet.");
        } else
            callRegisterApi();
    }

    public void onPanCardPhotoClicked(View v) {
        // Rectangle crop with no fixed aspect ratio, and flipping and rotation allowed; the result
        // returns through onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setAllowCounterRotation(false)
                .setAllowFlipping(true)
                .setAllowRotation(true)
                .start(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes are ignored, and a cancelled crop, which is neither RESULT_OK nor
        // the error code, does nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                Log.d("resultUriIs", resultUri + "");
                try {
                    // The decoded bitmap is kept in the field because onSuccess later shrinks and
                    // shows it once the server accepts the upload.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    uploadImage(bitmap);

                } catch (IOException e) {
                    // A failed decode shows the upload failure. imgName keeps its old value, so
                    // Next stays blocked if nothing was uploaded before.
                    e.printStackTrace();
                    onError();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A cropper error shows the same message as a failed upload.
                onError();
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 50 and then as Base64.DEFAULT text, which includes
     * line breaks; the request carries this string as its image field.
     */
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    private void uploadImage(final Bitmap bmp) {

        // Returns before any encoding, so imgName and the shown image stay as they were.
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }
        String imageString = getStringImage(bmp);
        Log.e("dpString", "" + imageString.length());
        Json sendJson = new Json();
        // This screen sends image_type "3" where the profile photo screen sends "1". session_id is
        // sent empty.
        sendJson.addString(P.image_type, "3");
        sendJson.addString(P.session_id, "");
        sendJson.addString(P.image,imageString);
        RequestModel requestModel = RequestModel.newRequestModel("uploadImage");
        requestModel.addJSON(P.data, sendJson);

        Api.newApi(this, "https://signup-service.example/app/web_services/api").addJson(requestModel)
                .onLoading(this)
                .onError(this)
                .onSuccess(this).run("upload panCard ");
    }

    @Override
    public void onLoading(boolean isLoading) {
        if (isLoading)
            loadingDialog.show("Uploading image...");
        else
            loadingDialog.dismiss();
    }

    @Override
    public void onError() {
        H.showMessage(this, "Pan Card photo uploading failed. Please retry. ");
    }

    @Override
    public void onSuccess(Json json) throws JSONException {
        C.checkErrors(this, json);
        // Only status 1 records the image; any other status leaves imgName unchanged and shows no
        // message here.
        if (json.getInt(P.status) == 1) {
            imgName = json.getJson(P.data).getString(P.image_name);
            // Read, modify and write back, so fields stored by earlier screens are kept and
            // pan_front and platform are added or overwritten.
            Json j = Session.newInstance(this).getJson(P.signup_data);
            j.addString(P.pan_front,imgName);
            j.addString(P.platform, "android");

            Session.newInstance(this).addJson(P.signup_data, j);

            CircleImageView image=findViewById(R.id.pan);
            // The field now holds the 100x100 copy; a new crop decodes a fresh full-size bitmap
            // before uploading.
            bitmap = C.resizeBitmap(bitmap, 100, 100);
            image.setImageBitmap(bitmap);

            H.showMessage(this, "Pancard photo uploaded successfully.");
        }
    }

    public void onSkipClicked(View v) {
        // Registers without the check in onNext, so signup_data has no pan_front unless an earlier
        // upload on this screen stored one.
        callRegisterApi();
    }

    private void callRegisterApi(){
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        // Sends everything stored under signup_data, plus the FCM token and platform added here.
        // The token may be null if Firebase has not generated one yet.
        Json j = Session.newInstance(this).getJson(P.signup_data);
        j.addString(P.fcm_token, FirebaseInstanceId.getInstance().getToken());
        j.addString(P.platform, "android");

        RequestModel model = RequestModel.newRequestModel("register");
        model.addJSON(P.data, j);

        Api.newApi(this, "https://signup-service.example/app/web_services/api").addJson(model)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading)
                            loadingDialog.show("Signing up. please wait... ");
                        else
                            loadingDialog.dismiss();
                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {
                        H.showMessage(PanActivity.this, "Sign up failed. Please retry.");
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        C.checkErrors(PanActivity.this, json);
                        // On status 1 the response's data object is saved as user_data, and its
                        // session_id is also saved as a separate string.
                        if (json.getInt(P.status) == 1) {
                            H.showMessage(PanActivity.this, "Sign up successful");
                            Json data = json.getJson(P.data);

                            Session session = Session.newInstance(getApplicationContext());
                            session.addJson(P.user_data, data);
                            session.addString(P.session_id, data.getString(P.session_id));

                            Intent intent = new Intent(PanActivity.this, HomeActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes the signup screens from
                            // the back stack, so Back from HomeActivity does not return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            Log.e("twoFlags", "are used.");
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            finish();
                        } else
                            H.showMessage(PanActivity.this, "Signup failed.");
                    }
                })
                .run("signUpJsonUpload");
    }
}
