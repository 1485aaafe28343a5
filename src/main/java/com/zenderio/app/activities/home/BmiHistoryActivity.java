/*
 * Fetches the signed-in user's saved BMI records from the web service and lists them. load runs
 * once from onCreate. It checks connectivity, sends a "bmi_list" request carrying the session id,
 * and shows a loading dialog while the call runs. On a status of 1 it turns each element of the
 * returned data array into a Json row. The inner adapter then binds those rows to the list and
 * colors each record's status label.
 */
package com.zenderio.app.activities.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BmiHistoryActivity extends AppCompatActivity {
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bmi_history);
        // Created before load so the loading callback can show and dismiss it.
        loadingDialog = new LoadingDialog(this, false);

        load();

    }


    /**
     * Stays null until a successful response fills it; the adapter is attached only after that, so
     * getCount never sees null.
     */
    List<Json> data = null;

    private void load() {

        // With no connection no request is sent and the list stays empty.
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        Json js = new Json();
        // The session id saved by the session helper identifies the user whose records the server
        // returns.
        js.addString(P.session_id, Session.newInstance(this).getString(P.session_id));

        RequestModel requestModel = RequestModel.newRequestModel("bmi_list");
        requestModel.addJSON(P.data, js);
        Api.newApi(this, "https://app.example/app/web_services/api")
                .addJson(requestModel)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading) {
                            loadingDialog.show("loading...");
                        } else {
                            loadingDialog.dismiss();
                        }
                    }
                }).onError(new Api.OnErrorListener() {
            @Override
            public void onError() {
                H.showMessage(BmiHistoryActivity.this, "Failed to load.");
            }
        }).onSuccess(new Api.OnSuccessListener() {
            @Override
            public void onSuccess(Json json) throws JSONException {
                C.checkErrors(BmiHistoryActivity.this, json);

                // At the top level P.status is read as a number meaning the request succeeded;
                // within each record the same key holds the weight label that getView compares.
                // Any other value leaves the list without an adapter.
                if (json.getInt(P.status) == 1) {

                    data = new ArrayList<>();
                    JSONArray ja = json.getJsonArray(P.data);
                    for (int i = 0; i < ja.length(); i++) {
                        try {
                            // An element that fails to parse is logged and skipped, so the list
                            // can hold fewer rows than the array.
                            data.add(new Json(ja.getString(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    ((ListView) findViewById(R.id.bmi_list)).setAdapter(new MyAdapter());
                }
            }
        }).run("bmi history");

    }


    public void onBack(View view) {
        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void onBackPressed() {

        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The list recycles rows and a new one is inflated only when there is none to reuse,
            // so every field below is rewritten for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(BmiHistoryActivity.this).inflate(R.layout.bmi_history_list, parent, false);
            }

            Json json = data.get(position);
            ((TextView) convertView.findViewById(R.id.bmi_history_date)).setText(" " + json.getString(P.add_date));
            ((TextView) convertView.findViewById(R.id.bmi_history_age)).setText(" " + json.getString(P.age));
            ((TextView) convertView.findViewById(R.id.bmi_history_weight)).setText(" " + json.getString(P.weight));
            ((TextView) convertView.findViewById(R.id.bmi_history_height)).setText(" " + json.getString(P.height));
            ((TextView) convertView.findViewById(R.id.bmi_history_result)).setText(" " + json.getString(P.result));
            ((TextView) convertView.findViewById(R.id.bmi_history_status)).setText(" " + json.getString(P.status));

            // Both branches set a color so a recycled row never keeps the previous record's color;
            // the two red labels match the strings BmiResultActivity stores as status.
            if (json.getString(P.status).equals("OVER WEIGHT")||json.getString(P.status).equals("UNDER WEIGHT")){
                ((TextView) convertView.findViewById(R.id.bmi_history_status)).setTextColor(ContextCompat.getColor(BmiHistoryActivity.this, R.color.red));
            }else {
                ((TextView) convertView.findViewById(R.id.bmi_history_status)).setTextColor(ContextCompat.getColor(BmiHistoryActivity.this, R.color.green_dark));
            }
            return convertView;
        }
    }

}
