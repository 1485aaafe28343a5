/*
 * Lets the user record a check-up against a disease record: a date, a remark and any number of
 * cropped photos, all sent in one "addCheckUp" request. The disease id arrives as the P.id intent
 * extra. Each photo is cropped, read into the shared bitmap field, uploaded on its own through
 * "uploadImage", and previewed in the list_docs row once the server returns a name for it. The
 * date picker fills dateForApi, getImages collects the preview tags, and onNext checks the inputs
 * before sending them with the session id.
 */
package com.zenderio.app.activities.home.disease;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddCheckUpActivity extends AppCompatActivity
        implements Api.OnLoadingListener, Api.OnErrorListener, Api.OnSuccessListener {

    private LoadingDialog loadingDialog;
    /**
     * Stays empty until a date is picked, and onNext refuses to submit while it is empty.
     */
    private String dateForApi="";
    /**
     * Disease record id taken from the launching intent and sent as disease_id with the check-up.
     */
    private String id = "";
    /**
     * Most recently cropped image; onActivityResult sets it, uploadImage encodes it, and addItem
     * shrinks it for the preview once its upload succeeds.
     */
    private Bitmap bitmap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_checkup);
        loadingDialog = new LoadingDialog(this, false);

        try {
            id = getIntent().getStringExtra(P.id);
            H.log("receivedIdIs", "" + id);
        } catch (Exception e) {
            H.showMessage(this, "No id found.");
            finish();
        }







    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to the views this
        // screen inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    public void onAdd(View view) {
        // Opens the cropper; the cropped image comes back through onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity().setCropShape(CropImageView.CropShape.RECTANGLE)
                .setAllowCounterRotation(false)
                .setAllowFlipping(true)
                .setAllowRotation(true)
                .start(this);
    }



    /**
     * Checks connectivity, then date, then remark, stopping at the first failure with a message.
     * Images are optional, so an empty array is sent when no photo has been added.
     */
    public void onNext(View view)
    {
        if(!C.isInternetAvailable(this))
        {
            H.showMessage(this,"Check your internet connection.");
            return;
        }
        if(dateForApi.isEmpty())
        {
            H.showMessage(this,"Please select date.");
            return;
        }
        String remark = ((EditText) findViewById(R.id.remark)).getText().toString();

        if(remark.isEmpty())
        {
            H.showMessage(this,"Please enter remark.");
            findViewById(R.id.remark).requestFocus();
            return;
        }


        Json json = new Json();
        json.addString(P.session_id, Session.newInstance(this).getString(P.session_id));
        json.addString(P.disease_id,id);
        json.addString(P.checkup_date,dateForApi);
        json.addString(P.remarks,remark);
        // Only images already accepted by the server are sent, as the names stored in preview
        // tags, never the bitmaps.
        json.addJSONArray(P.images,getImages());


        RequestModel requestModel=RequestModel.newRequestModel("addCheckUp");
        requestModel.addJSON(P.data,json);

        // Uses its own anonymous listeners so the loading text and error message differ from the
        // image upload, which routes to the activity's own listener methods.
        Api.newApi(this, "https://agri-portal.example/app/web_services/famerapi")
                .addJson(requestModel)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if(isLoading) loadingDialog.show("Adding checkUp details...");
                        else loadingDialog.dismiss();
                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {
                        H.showMessage(AddCheckUpActivity.this, "Failed to upload checkup details.");
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        C.checkErrors(AddCheckUpActivity.this, json);

                        // Only status 1 closes the screen; for any other status this handler adds
                        // no message of its own and the form stays open.
                        if(json.getInt(P.status)==1)
                        {
                            H.showMessage(AddCheckUpActivity.this,"Check Up Added.");
                            finish();
                        }
                    }
                })
                .run("add CheckUp activity");

    }



    public void onBack(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Every close, including the one after a successful submit, plays the slide-back
        // animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }






    /**
     * The dialog opens on today's date because the Calendar is fresh; the listener then writes the
     * picked day into the same Calendar.
     */
    public void onDateSelector(View view) {

        final Calendar calendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based, as Calendar.MONTH expects, so day 5 with monthOfYear
                // 2 shows as 05/03 in the display format and ends in 03-05 in the request format.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                String myFormat = "dd/MM/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                ((EditText) findViewById(R.id.checkUpDate)).setText(sdf.format(calendar.getTime()));


                // The field shows dd/MM/yyyy, while the server gets yyyy-MM-dd in dateForApi.
                myFormat = "yyyy-MM-dd";
                sdf = new SimpleDateFormat(myFormat, Locale.US);
                dateForApi=sdf.format(calendar.getTime()).toString();
                H.log("dateForApiIs",dateForApi);

            }

        };


        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);


        DatePickerDialog datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth, date, year, month, day);


        // A transparent window, so only the Holo dialog's own content is drawn.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        datePickerDialog.show();
    }


    /**
     * Encodes the bitmap as JPEG at quality 50 and returns it as Base64; Base64.DEFAULT breaks the
     * output into lines.
     */
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * Each cropped image is uploaded on its own right away, and its preview appears only after the
     * server answers with a name.
     */
    private void uploadImage(Bitmap bitmap) {
        if (!C.isInternetAvailable(AddCheckUpActivity.this)) {
            H.showMessage(AddCheckUpActivity.this, "Check your internet connection.");
            return;
        }

        String encodedImage = getStringImage(bitmap);

        Json json = new Json();
        json.addString(P.image_type, "4");
        json.addString(P.session_id, Session.newInstance(AddCheckUpActivity.this).getString(P.session_id));
        json.addString(P.image, encodedImage);
        RequestModel requestModel = RequestModel.newRequestModel("uploadImage");
        requestModel.addJSON(P.data, json);
        Api.newApi(AddCheckUpActivity.this, "https://agri-portal.example/app/web_services/famerapi")
                .addJson(requestModel)
                .onLoading(this)
                .onError(this)
                .onSuccess(this)
                .run("add checkup images");
    }




    /**
     * Serves only the image upload, since the check-up submit registers its own anonymous
     * listener.
     */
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
        H.showMessage(this, "Image uploading failed. Please retry. ");
    }

    /**
     * A successful upload returns the stored name under data, and addItem keeps it as the
     * preview's tag for getImages to collect.
     */
    @Override
    public void onSuccess(Json json) {
        C.checkErrors(AddCheckUpActivity.this, json);
        if(json.getInt(P.status)==1)
        {
            String imageName = json.getJson(P.data).getString(P.image_name);
            addItem(imageName);
        }
        else
        {
            H.showMessage(this,"Failed to upload image.");
        }
    }

    /**
     * Inserts the new preview before the last child of list_docs, so that final child stays at the
     * end; getImages and onRemove skip that same last position.
     */
    private void addItem(String imageName) {
        View view = LayoutInflater.from(this).inflate(R.layout.list_item_doc_round, null);
        view.findViewById(R.id.image).setTag(imageName);

        // The preview shows the locally picked bitmap, scaled down
        bitmap = C.resizeBitmap(bitmap,100,100);
        ((ImageView) view.findViewById(R.id.image)).setImageBitmap(bitmap);

        final LinearLayout linearLayout = findViewById(R.id.list_docs);
        // The current time in milliseconds links the item view to its remove button; onRemove
        // matches the two tags to find which row to drop.
        long tag = System.currentTimeMillis();
        view.setTag(tag);
        view.findViewById(R.id.btn_remove).setTag(tag);
        int loc = linearLayout.getChildCount() - 1;
        linearLayout.addView(view, loc);
    }



    private JSONArray getImages() {



        JSONArray images = new JSONArray();
        final LinearLayout linearLayout = findViewById(R.id.list_docs);
        // Stops before the last child, reading only inserted previews; each one's image tag holds
        // the name the server returned.
        for (int j = 0; j < linearLayout.getChildCount() - 1; j++) {
            View childAt = linearLayout.getChildAt(j);
            String img = (String) childAt.findViewById(R.id.image).getTag();
            images.put(img);
        }

        return images;
    }






    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                Log.d("resultUriIs", "" + resultUri);

                try {
                    // Reads the cropped file into a bitmap and starts its upload; if reading
                    // fails, the stack trace is printed and nothing is uploaded or shown.
                    bitmap = MediaStore.Images.Media.getBitmap(AddCheckUpActivity.this.getContentResolver(), resultUri);
                    uploadImage(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void onRemove(View view) {

        final LinearLayout linearLayout = findViewById(R.id.list_docs);


        for(int i=0;i<linearLayout.getChildCount()-1;i++)
        {
            View childAt = linearLayout.getChildAt(i);

            // Both tags are Long values from addItem; the first row whose tag equals the button's
            // is removed, and the loop stops there.
            if((long)view.getTag()== (long) childAt.getTag())
            {
                linearLayout.removeViewAt(i);
                break;
            }
        }
    }
}
