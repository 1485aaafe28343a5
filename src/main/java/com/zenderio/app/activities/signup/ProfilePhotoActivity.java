/*
 * This activity is the signup step for the profile photo. It asks for camera and storage
 * permissions, opens an oval 1:1 cropper and uploads the crop as base64 JPEG with image_type "1".
 * The server's image name is saved under photo in the session's signup_data. The permission flow
 * runs onDpClicked, then the system request, then onRequestPermissionsResult. That callback either
 * opens the cropper or offers a dialog that calls onDpClicked again. onNext moves on to
 * AadhaarActivity only once imageName has been set by a successful upload.
 */
package com.zenderio.app.activities.signup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfilePhotoActivity extends AppCompatActivity implements Api.OnLoadingListener, Api.OnErrorListener, Api.OnSuccessListener {
    private LoadingDialog loadingDialog;
    /**
     * Empty until onSuccess stores the server's image name, and onNext refuses to continue while
     * it is empty.
     */
    private String imageName = "";
    private Bitmap bitmap;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_photo);
        loadingDialog = new LoadingDialog(this, false);
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onNext(View v) {

        // The connectivity check runs first, so with no connection even an uploaded photo does not
        // let the user continue.
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        if (imageName.isEmpty()) {
            H.showMessage(this, "Profile photo is not uploaded yet.");
        } else {
            Log.d("imageNameIs", imageName);
            // This activity is not finished, so Back from AadhaarActivity returns to it.
            startActivity(new Intent(this, AadhaarActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public void onDpClicked(View v) {


        // hasPermission requires every entry here to be granted before the cropper opens.
        final String[] arr = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
        };

        if (!hasPermission(this, arr)) {
            // The cropper does not open on this tap; it opens from onRequestPermissionsResult once
            // the user grants. The request code 1 is not checked there.
            ActivityCompat.requestPermissions(this, arr, 1);
            Log.e("permission", "granted");
        } else if (hasPermission(this, arr)) {

            // Reached directly when all permissions are already granted.
            cropImageMethod();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes are ignored, and a cancelled crop falls through without any message.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                Log.d("resultUriIs", resultUri + "");
                try {
                    // Kept in the field because onSuccess shrinks and displays it after the server
                    // accepts the upload.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    uploadImage(bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                    onError();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                onError();
            }
        }
    }

    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    private void uploadImage(final Bitmap bmp) {

        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }
        String imageString = getStringImage(bmp);
        Log.e("dpString", "" + imageString.length());
        Json sendJson = new Json();
        // image_type "1" here and "3" on the PAN card screen go to the same uploadImage request;
        // session_id is sent empty.
        sendJson.addString(P.image_type, "1");
        sendJson.addString(P.session_id, "");
        sendJson.addString(P.image, imageString);
        RequestModel requestModel = RequestModel.newRequestModel("uploadImage");
        requestModel.addJSON(P.data, sendJson);

        Api.newApi(this, "https://signup-service.example/app/web_services/api").addJson(requestModel)
                .onLoading(this)
                .onError(this)
                .onSuccess(this).run("upload dp ");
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
        H.showMessage(this, "Profile picture uploading failed. Please retry. ");
    }

    @Override
    public void onSuccess(Json json) {
        C.checkErrors(this, json);
        // Only status 0 counts as failure here, so any other value is handled as success. The PAN
        // screen instead requires exactly 1.
        if (json.getInt(P.status) == 0) {
            H.showMessage(this, "Profile picture uploading failed. Please retry. ");
        } else {
            H.showMessage(this, "Profile picture uploaded successfully.");
            CircleImageView image = findViewById(R.id.imageView);
            // Shrinks the bitmap to 100x100 for display, and the field keeps that small copy.
            bitmap = C.resizeBitmap(bitmap, 100, 100);
            image.setImageBitmap(bitmap);


            imageName = json.getJson(P.data).getString(P.image_name);

            // Read, modify and write back, so the name, email, phone and password saved by
            // SignUpActivity are kept alongside photo.
            Json j = Session.newInstance(this).getJson(P.signup_data);
            j.addString(P.photo, imageName);
            Session.newInstance(this).addJson(P.signup_data, j);
        }
    }


    /**
     * Returns true without checking below API 23 (Marshmallow) or when context is null, and also
     * for an empty list. Otherwise it returns false at the first permission not granted.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers empty results
        if (grantResults.length > 1 && grantResults[0] != PackageManager.PERMISSION_DENIED && grantResults[1] != PackageManager.PERMISSION_DENIED) {

            // Reached only when there are at least two results and neither the camera nor the
            // read-storage result is denied; results after index 1 are not examined.
            cropImageMethod();
            return;
        }
        // Accepting asks for the permissions again; the cropper opens once they are granted.
        MessageBox.showYesNoMessage(this, "Permission required", "Camera and file permission is required for profile photo upload.", "allow", "cancel", new MessageBox.OnYesNoListener() {
            @Override
            public void onYesNo(boolean accept) {

                if (accept) {
                    // Passing null is fine because onDpClicked never reads its View. Choosing
                    // cancel closes the dialog and does nothing more.
                    onDpClicked(null);

                }
            }
        });
    }

    private void cropImageMethod() {
        // An oval shape with a 1:1 aspect ratio, unlike the PAN screen's free rectangle.
        CropImage.activity()
                .setCropShape(CropImageView.CropShape.OVAL)
                .setAllowCounterRotation(false)
                .setAllowFlipping(true)
                .setAllowRotation(true)
                .setAspectRatio(1, 1)
                .start(this);
    }
}
