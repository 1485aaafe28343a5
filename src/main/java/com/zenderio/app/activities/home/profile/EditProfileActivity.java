/*
 * Edits the user's profile. The text fields and image thumbnails are filled from the user data
 * stored in the session, and any of four images can be replaced through the cropper. onPhotoClick
 * records which image was tapped in onClickImageName and starts the cropper; onActivityResult
 * turns the crop into a Base64 JPEG, and uploadAllImages sends it and stores the returned image
 * name in the matching field. onSave validates the text fields and posts them with whichever image
 * names are set, then saves the returned user data in the session and finishes with RESULT_OK. The
 * tapped code and the uploaded names are kept in the saved instance state.
 */
package com.zenderio.app.activities.home.profile;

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
import android.widget.EditText;
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditProfileActivity extends AppCompatActivity {

    /**
     * Last cropped image, held so the upload success callback can show it in the matching view
     * without decoding it again.
     */
    private Bitmap bitmap;

    /**
     * Code of the image being edited (DPI, AFI, ABI or PFI). It is set before the cropper opens
     * and read again when the crop result arrives and when the upload returns.
     */
    private String onClickImageName = "";
    /**
     * Names the server returned for images uploaded on this screen. An empty value means the image
     * was not replaced, and onSave sends only the non-empty ones.
     */
    private String profileImageName = "";
    private String aadharFrontImageName = "";
    private String panFrontImageName = "";
    private String aadharBackImageName = "";

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        loadingDialog = new LoadingDialog(EditProfileActivity.this, false);

        // A screen recreated while the cropper is open (a rotation) keeps the image in flight and
        // the names already uploaded.
        if (savedInstanceState != null) {
            onClickImageName = savedInstanceState.getString("onClickImageName");
            profileImageName = savedInstanceState.getString(P.photo);
            aadharFrontImageName = savedInstanceState.getString(P.aadhar_front);
            aadharBackImageName = savedInstanceState.getString(P.aadhar_back);
            panFrontImageName = savedInstanceState.getString(P.pan_front);
        }

        // Every field is filled from the session's cached user data, which onSave replaces after a
        // successful update.
        Json json = Session.newInstance(this).getJson(P.user_data);

        ((TextView) findViewById(R.id.name)).setText(json.getString(P.name));
        ((TextView) findViewById(R.id.phoneNo)).setText(json.getString(P.phone));
        ((TextView) findViewById(R.id.eId)).setText(json.getString(P.email));
        ((TextView) findViewById(R.id.location)).setText(json.getString(P.address));

        CircleImageView profileImage = findViewById(R.id.profile_image);
        ImageView aadharFrontImage = findViewById(R.id.editAfront);
        // Each thumbnail loads in its own try block, so an exception while reading one path or
        // starting its load is logged and only that image is skipped.
        try {
            Picasso.get().load(json.getString(P.photo_thumb)).into(profileImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Picasso.get().load(json.getString(P.aadhar_front_thumb)).into(aadharFrontImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ImageView aadharBack = findViewById(R.id.editAback);
            Picasso.get().load(json.getString(P.aadhar_back_thumb)).into(aadharBack);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ImageView panFront = findViewById(R.id.editPfront);
            Picasso.get().load(json.getString(P.pan_front_thumb)).into(panFront);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("onClickImageName", onClickImageName);
        outState.putString(P.photo, profileImageName);
        outState.putString(P.aadhar_front, aadharFrontImageName);
        outState.putString(P.aadhar_back, aadharBackImageName);
        outState.putString(P.pan_front, panFrontImageName);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only crop results are handled; any result code other than RESULT_OK, such as a cancelled
        // crop, is ignored and nothing is uploaded.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                Log.d("resultUriIs", "" + resultUri);

                try {
                    if (!C.isInternetAvailable(EditProfileActivity.this)) {
                        H.showMessage(EditProfileActivity.this, "Check your internet connection.");
                        return;
                    }

                    // Decodes the cropped file from its URI; an IOException is logged and the
                    // upload is skipped.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    String image = getStringImage(bitmap);

                    uploadAllImages(image);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 50, then Base64.DEFAULT, which breaks the text into lines; the resulting
        // string is sent as the image field.
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    private void uploadAllImages(String image) {
        if (!C.isInternetAvailable(EditProfileActivity.this)) {
            H.showMessage(EditProfileActivity.this, "Check your internet connection.");
            return;
        }

        // Maps the tapped code to the server's image type, ignoring case: DPI gives "1", AFI or
        // ABI gives "2", PFI gives "3", and any other value leaves it empty.
        String imageType = "";
        if (onClickImageName.equalsIgnoreCase("DPI"))
            imageType = "1";
        if (onClickImageName.equalsIgnoreCase("AFI") || onClickImageName.equalsIgnoreCase("ABI"))
            imageType = "2";
        if (onClickImageName.equalsIgnoreCase("PFI"))
            imageType = "3";

//        AFI - aadhar image front
//        ABI - aadhar image back
//        PFI - pan front image
//        DPI - Profile Image

        Json json = new Json();
        json.addString(P.image, image);
        json.addString(P.image_type, imageType);
        json.addString(P.session_id, Session.newInstance(EditProfileActivity.this).getString(P.session_id));

        RequestModel model = RequestModel.newRequestModel("uploadImage");
        model.addJSON(P.data, json);

        Api.newApi(EditProfileActivity.this, "https://backend.example/app/web_services/api").addJson(model)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading) {
                            loadingDialog.show("Uploading...");
                        } else {
                            loadingDialog.dismiss();
                        }
                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {
                        H.showMessage(EditProfileActivity.this, "Failed to upload.");
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        C.checkErrors(EditProfileActivity.this, json);

                        // On any other status no message is shown and the stored image names stay
                        // unchanged.
                        if (json.getInt(P.status) == 1) {
                            Json data = json.getJson(P.data);
                            H.showMessage(EditProfileActivity.this, "Successfully uploaded.");

                            // The branch is picked by onClickImageName when the response arrives.
                            // Any code other than DPI, AFI or ABI, such as PFI, updates the pan
                            // front name and view.
                            if (onClickImageName.equalsIgnoreCase("DPI")) {
                                profileImageName = data.getString(P.image_name);

                                CircleImageView profileImage = findViewById(R.id.profile_image);
                                profileImage.setImageBitmap(bitmap);
                            } else if (onClickImageName.equalsIgnoreCase("AFI")) {
                                aadharFrontImageName = data.getString(P.image_name);

                                ImageView aadharFrontImage = findViewById(R.id.editAfront);
                                aadharFrontImage.setImageBitmap(bitmap);
                            } else if (onClickImageName.equalsIgnoreCase("ABI")) {
                                aadharBackImageName = data.getString(P.image_name);

                                ImageView aadharBackImage = findViewById(R.id.editAback);
                                aadharBackImage.setImageBitmap(bitmap);
                            } else {
                                panFrontImageName = data.getString(P.image_name);

                                ImageView panFrontImage = findViewById(R.id.editPfront);
                                panFrontImage.setImageBitmap(bitmap);
                            }
                        }
                    }
                })
                .run("upload photo ");
    }

    /**
     * Any view other than the three document buttons counts as the profile picture, which is
     * cropped as a 1:1 oval.
     */
    public void onPhotoClick(View view) {
        if (view.getId() == R.id.onAadharFront) {
            onClickImageName = "AFI";
            cropper();
        } else if (view.getId() == R.id.onAadharBack) {
            onClickImageName = "ABI";
            cropper();
        } else if (view.getId() == R.id.onPanFront) {
            onClickImageName = "PFI";
            cropper();
        } else {
            onClickImageName = "DPI";
            CropImage.activity().setCropShape(CropImageView.CropShape.OVAL)
                    .setAllowCounterRotation(false)
                    .setAllowFlipping(true)
                    .setAllowRotation(true)
                    .setAspectRatio(1, 1)
                    .start(this);
        }
    }

    /**
     * Document images use a rectangle with no aspect ratio set, unlike the 1:1 oval used for the
     * profile picture.
     */
    public void cropper() {
        CropImage.activity().setCropShape(CropImageView.CropShape.RECTANGLE)
                .setAllowCounterRotation(false)
                .setAllowFlipping(true)
                .setAllowRotation(true)
                .start(this);
    }

    public void onSave(View view) {
        // Connectivity is checked before any field is validated, so an offline tap only shows a
        // message.
        if (!C.isInternetAvailable(EditProfileActivity.this)) {
            H.showMessage(EditProfileActivity.this, "Check your internet connection.");
            return;
        }

        String name = ((EditText) findViewById(R.id.name)).getText().toString();
        if (name.isEmpty()) {
            H.showMessage(EditProfileActivity.this, "Please enter your name.");
            findViewById(R.id.name).requestFocus();
            return;
        }

        String eId = ((EditText) findViewById(R.id.eId)).getText().toString();
        if (eId.isEmpty()) {
            H.showMessage(EditProfileActivity.this, "Please enter your email Id.");
            findViewById(R.id.eId).requestFocus();
            return;
        }

        if (!eId.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+")) {
            H.showMessage(EditProfileActivity.this, "Please enter valid email");
            findViewById(R.id.eId).requestFocus();
            return;
        }

        String phone = ((EditText) findViewById(R.id.phoneNo)).getText().toString();
        // Only length is checked: any input of 10 or more characters passes, whatever those
        // characters are.
        if (phone.length() < 10) {
            H.showMessage(EditProfileActivity.this, "Please enter a valid 10 digit phone number.");
            findViewById(R.id.phoneNo).requestFocus();
            return;
        }

        String address = ((EditText) findViewById(R.id.location)).getText().toString();

        if (address.isEmpty()) {
            H.showMessage(EditProfileActivity.this, "Please enter your Address.");
            findViewById(R.id.location).requestFocus();
            return;
        }

        Json json = new Json();

        json.addString(P.session_id, Session.newInstance(EditProfileActivity.this).getString(P.session_id));
        json.addString(P.name, name);
        json.addString(P.email, eId);
        json.addString(P.address, address);
        json.addString(P.phone, phone);

        // Images not replaced on this screen are left out, so the request carries only newly
        // uploaded image names.
        if (!profileImageName.isEmpty()) {
            json.addString(P.photo, profileImageName);
        }

        if (!aadharFrontImageName.isEmpty()) {
            json.addString(P.aadhar_front, aadharFrontImageName);
        }

        if (!aadharBackImageName.isEmpty()) {
            json.addString(P.aadhar_back, aadharBackImageName);
        }

        if (!panFrontImageName.isEmpty()) {
            json.addString(P.pan_front, panFrontImageName);
        }

        RequestModel model = RequestModel.newRequestModel("editProfile");
        model.addJSON(P.data, json);

        Api.newApi(this, "https://backend.example/app/web_services/api").addJson(model)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading)
                            loadingDialog.show("Updating profile. Please wait...");
                        else
                            loadingDialog.dismiss();
                    }
                }).onError(new Api.OnErrorListener() {
            @Override
            public void onError() {
                H.showMessage(EditProfileActivity.this, "Failed to update user profile.");
            }
        }).onSuccess(new Api.OnSuccessListener() {
            @Override
            public void onSuccess(Json json) throws JSONException {
                C.checkErrors(EditProfileActivity.this, json);

                if (json.getInt(P.status) == 1) {
                    Json userData = json.getJson(P.data);

                    // Replaces the session's user data with the server's copy, so the next
                    // onCreate shows the saved values.
                    Session.newInstance(EditProfileActivity.this).addJson(P.user_data, userData);
                    H.showMessage(EditProfileActivity.this, "Profile updated successfully.");

                    // RESULT_OK tells the launching screen that the profile was saved; image
                    // uploads alone set no result.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    H.showMessage(EditProfileActivity.this, "Failed to update profile.");
                }
            }
        }).run("Edit profile activity");
    }
}
