/*
 * Creates a new health record. On start it loads the disease types from the server into a spinner,
 * keeping a parallel list of type ids. The user picks a type (typing a name when "other" is
 * chosen), a record name, a start date and a description. onNext checks these and sends
 * "addDisease"; on success it opens AddCheckUpActivity with the new disease id so a first check-up
 * can be added.
 */
package com.zenderio.app.activities.home.disease;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddDiseaseActivity extends AppCompatActivity implements Api.OnLoadingListener, Api.OnErrorListener, Api.OnSuccessListener {
    LoadingDialog loadingDialog;
    /**
     * Set once the spinner reports a selection; until then onNext refuses to submit.
     */
    private boolean typeSelected;
    /**
     * Server id of the chosen disease type, taken from listOfId at the spinner position.
     */
    private String commonId = "";
    /**
     * Start date in yyyy-MM-dd, empty until the date picker sets it.
     */
    private String dateForApi = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_disease);
        loadingDialog = new LoadingDialog(this, false);

        // Without a connection the types are never requested, so typeSelected stays false and
        // onNext keeps asking for a type.
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        // The type list comes back through this activity's own onLoading, onError and onSuccess
        // methods.
        RequestModel requestModel = RequestModel.newRequestModel("diseaseType");
        Api.newApi(this, "https://agri-portal.example/app/web_services/famerapi")
                .addJson(requestModel)
                .onLoading(this)
                .onError(this)
                .onSuccess(this)
                .run("Disease type ");


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Checks connectivity, type, the other-name field when "other" is shown, record name, date and
     * description in that order, stopping at the first gap.
     */
    public void onNext(View view) {
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        if (!typeSelected) {
            H.showMessage(this, "Please select health record type.");
            return;
        }

        // The "other" check compares the spinner label, ignoring case, with "other".
        if (((Spinner) findViewById(R.id.diseaseSpinner)).getSelectedItem().toString().equalsIgnoreCase("other")) {
            String otherDiseaseName = ((EditText) findViewById(R.id.otherDiseaseName)).getText().toString();
            if (otherDiseaseName.isEmpty()) {
                H.showMessage(this, "Please type other health issue name.");
                findViewById(R.id.otherDiseaseName).requestFocus();
                return;
            }
        }

        String diseaseName = ((EditText) findViewById(R.id.diseaseName)).getText().toString();
        if (diseaseName.isEmpty()) {
            H.showMessage(this, "Please enter health record.");
            findViewById(R.id.diseaseName).requestFocus();
            return;
        }


        if (dateForApi.isEmpty()) {
            H.showMessage(this, "Please enter date.");
            return;
        }

        String diseaseDescription = ((EditText) findViewById(R.id.diseaseDescription)).getText().toString();

        if (diseaseDescription.isEmpty()) {
            H.showMessage(this, "Please enter description.");
            findViewById(R.id.diseaseDescription).requestFocus();
            return;
        }


        Json json = new Json();
        json.addString(P.session_id, Session.newInstance(this).getString(P.session_id));
        json.addString(P.disease_type_id, commonId);
        // The typed name is attached only when the chosen type id is "4"; otherwise just the type
        // id is sent.
        if (commonId.equals("4"))
            json.addString(P.disease_type_name, ((EditText) findViewById(R.id.otherDiseaseName)).getText().toString());
        json.addString(P.disease_name, diseaseName);
        json.addString(P.treatment_start_date, dateForApi);
        json.addString(P.description, diseaseDescription);

        RequestModel requestModel = RequestModel.newRequestModel("addDisease");
        requestModel.addJSON(P.data, json);
        Api.newApi(this, "https://agri-portal.example/app/web_services/famerapi")
                .addJson(requestModel)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading) loadingDialog.show("adding health record...");
                        else loadingDialog.dismiss();
                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {
                        H.showMessage(AddDiseaseActivity.this, "Failed to add new health record");
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        C.checkErrors(AddDiseaseActivity.this, json);
                        if (json.getInt(P.status) == 1) {
                            // The new record's id is read as an int and turned into a string,
                            // because AddCheckUpActivity reads it back with getStringExtra under
                            // P.id.
                            String disease_id = "" + json.getJsonObject(P.data).getInt(P.disease_id);
                            Intent intent = new Intent(AddDiseaseActivity.this, AddCheckUpActivity.class);
                            intent.putExtra(P.id, disease_id);
                            H.showMessage(AddDiseaseActivity.this, "New health record added successfully.");
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            // Marks the result OK so the activity that started this screen can
                            // tell a record was created.
                            setResult(RESULT_OK);


                        }
                    }
                })
                .run("add new disease ");


    }

    public void onBack(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /**
     * Shared by the type-list request only; the addDisease submit has its own anonymous listeners.
     */
    @Override
    public void onLoading(boolean isLoading) {
        if (isLoading) {
            loadingDialog.show("loading...");
        } else {
            loadingDialog.dismiss();
        }

    }

    @Override
    public void onError() {
        H.showMessage(this, "loading failed.");
    }

    @Override
    public void onSuccess(Json json) throws JSONException {
        C.checkErrors(this, json);

        if (json.getInt(P.status) == 1) {

            JSONArray jsonArray = json.getJsonArray(P.data);

            // Two parallel lists: a spinner position indexes both, so label i and id i describe
            // the same type.
            List<String> listOfDisease = new ArrayList<>();
            final List<String> listOfId = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                String disease_type = jsonArrayObject.getString(P.disease_type);
                String id = jsonArrayObject.getString(P.id);
                listOfDisease.add(disease_type);
                listOfId.add(id);
            }
            H.log("listOfDiseaseIs", "" + listOfDisease);
            H.log("listOfIdIs", "" + listOfId);


            ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listOfDisease);

            Spinner spinner = findViewById(R.id.diseaseSpinner);

            spinner.setAdapter(stringArrayAdapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The final listOfId is captured here, so each selection maps its position
                    // straight to the server id.
                    commonId = listOfId.get(i);
                    H.log("positionIs", "" + commonId);
                    typeSelected = true;

                    // Shows the free-text name field only while the "other" label is chosen, and
                    // hides it otherwise.
                    if (adapterView.getSelectedItem().toString().equalsIgnoreCase("other")) {
                        findViewById(R.id.otherDiseaseName).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.otherDiseaseName).setVisibility(View.GONE);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


        }
    }


    /**
     * Opens on today's date and writes both the displayed dd/MM/yyyy text and the yyyy-MM-dd value
     * sent to the server.
     */
    public void onCalenderClick(View view) {

        final Calendar c = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // monthOfYear is zero-based, matching Calendar.MONTH, so no adjustment is needed
                // before formatting.
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                String myFormat = "dd/MM/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                ((EditText) findViewById(R.id.editDate)).setText(sdf.format(c.getTime()));


                myFormat = "yyyy-MM-dd";
                sdf = new SimpleDateFormat(myFormat, Locale.US);
                dateForApi = sdf.format(c.getTime()).toString();
                H.log("dateForApiIs", dateForApi);


            }

        };


        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);


        DatePickerDialog datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth, date, year, month, day);

        // A transparent window, so only the dialog's own content is drawn.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        datePickerDialog.show();


    }


}
