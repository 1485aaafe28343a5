/*
 * Shows one disease record with its checkups and their document thumbnails. The data comes from a
 * "diseaseDetails" request built from the stored session id and the disease id passed in the
 * launching intent. The activity receives that request's loading, error and success callbacks
 * itself. onSuccess fills the header and rebuilds the checkup list through addItem, which stores
 * image ids and URLs in view tags for onClick to read back. A confirmed delete posts
 * "deleteCheckUpImage" and then calls load again, so the screen is re-fetched rather than edited
 * locally; swipe-to-refresh also reruns load.
 */
package com.zenderio.app.activities.home.disease;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DiseaseDetailActivity extends AppCompatActivity implements Api.OnLoadingListener, Api.OnErrorListener, Api.OnSuccessListener, View.OnClickListener {

    /**
     * Spinner driven by onLoading for the detail request and by deleteDoc's own loading callback.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Disease id sent as P.disease_id; starts empty and is replaced by the intent extra in
     * onCreate.
     */
    private String id = "";
    /**
     * Container that onSuccess clears and refills with one inflated row per checkup.
     */
    private LinearLayout listCheckup;
    private String img_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_disease_detail);

        try {
            id = getIntent().getStringExtra(P.id);
        } catch (Exception e) {
            H.showMessage(this, "No id found.");
            finish();
        }
        listCheckup  = findViewById(R.id.listCheckup);
        refreshLayout = findViewById(R.id.refresher);
        // The pull spinner is hidden at once; the request's loading callback then shows it again
        // while load runs.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(false);
                load();
            }
        });

        // Initial fetch; later fetches come from swipe-to-refresh and from a finished delete.
        load();
    }

    /**
     * Returns after a message when C.isInternetAvailable is false. Otherwise it wraps the session
     * id and disease id under P.data in a "diseaseDetails" request and posts it, with this
     * activity as the listener for all three callbacks.
     */
    private void load() {
        if(!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        Json data = new Json();
        data.addString(P.session_id, Session.newInstance(this).getString(P.session_id));
        data.addString(P.disease_id, id);

        RequestModel model = RequestModel.newRequestModel("diseaseDetails");
        model.addJSON(P.data, data);

        Api.newApi(this, "https://app.example/web_services/api")
                .addJson(model)
                .onLoading(this)
                .onError(this)
                .onSuccess(this)
                .run("diseaseDetails");
    }

    /**
     * Wraps the base context with CalligraphyContextWrapper so that calligraphy's font handling
     * applies to the views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Takes a View so it can serve as a click handler; it goes through the overridden finish and
     * so plays the slide animation.
     */
    public void onBack(View view) {
        finish();
    }

    /**
     * Every finish on this screen plays the slide_in_left / slide_out_right pair.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onLoading(boolean isLoading) {
        refreshLayout.setRefreshing(isLoading);
    }

    @Override
    public void onError() {
        H.showMessage(this, "Detail loading failed. Please retry.");
    }

    /**
     * C.checkErrors runs on every response before the status check. A status of 0 shows the
     * server's P.msg and leaves the current content in place. Otherwise the header comes from
     * data.disease_details and the rows from data.checkup_details.
     */
    @Override
    public void onSuccess(Json json) {
        C.checkErrors(this, json);

        if(json.getInt(P.status) == 0) {
            H.showMessage(this, json.getString(P.msg));
            return;
        }
        final Json data = json.getJson(P.data);
        Json diseaseDetails = data.getJson(P.disease_details);

        ((TextView)findViewById(R.id.diseaseName)).setText(diseaseDetails.getString(P.disease_name));
        // The "other" check ignores case. For example, disease_type "OTHER" with disease_type_name
        // "Migraine" shows "other (Migraine)"; any other type shows the raw disease_type text.
        if(diseaseDetails.getString(P.disease_type).equalsIgnoreCase("other") && diseaseDetails.getString(P.disease_type_name)!=null){
            ((TextView)findViewById(R.id.diseaseType)).setText("other"+" "+"("+diseaseDetails.getString(P.disease_type_name)+")");
        }else {
            ((TextView)findViewById(R.id.diseaseType)).setText(diseaseDetails.getString(P.disease_type));
        }
        ((TextView)findViewById(R.id.diseaseDate)).setText(diseaseDetails.getString(P.treatment_start_date));
        ((TextView)findViewById(R.id.diseaseDescription)).setText(diseaseDetails.getString(P.description));

        // Old rows are cleared so that a reload after a refresh or a delete does not stack
        // duplicate checkups.
        listCheckup.removeAllViewsInLayout();
        JSONArray checkUpDetailsArray = data.getJsonArray(P.checkup_details);

        // A checkup entry that fails to parse is logged and skipped, and the remaining rows still
        // render.
        for (int i = 0; i < checkUpDetailsArray.length(); i++) {
            try {
                addItem(new Json(checkUpDetailsArray.getJSONObject(i).toString()));
            } catch (JSONException e) {
                H.log(getLocalClassName(), e.toString());
            }
        }

    }

    /**
     * Inflates one checkup row and sets its date and remarks. For each image it adds a square doc
     * view whose delete_btn is tagged with the image id and whose btn is tagged with the full-size
     * URL, and it loads P.thumb_url into the thumbnail.
     */
    private void addItem(Json json) {
        View view = LayoutInflater.from(this).inflate(R.layout.list_item_checkup, null);

        ((TextView)view.findViewById(R.id.checkUpDate)).setText(json.getString(P.checkup_date));
        ((TextView)view.findViewById(R.id.checkUpRemark)).setText(json.getString(P.remarks));
        JSONArray imagesArray =json.getJsonArray(P.images);
        H.log("jsonArrayIs",""+imagesArray);
        LinearLayout docList =  view.findViewById(R.id.doc_list);
        // The checkup id is stored on doc_list. onClick reaches it from a delete button through
        // two getParent calls, so delete_btn's direct parent must be the doc view's root
        // LinearLayout.
        docList.setTag(json.getString(P.id));
        for (int i = 0; i < imagesArray.length(); i++) {
            try {
                Json imagesJson = new Json(imagesArray.getJSONObject(i).toString());
                View docView = LayoutInflater.from(this).inflate(R.layout.list_item_doc_square, null);
                docView.findViewById(R.id.delete_btn).setTag(imagesJson.getString(P.id));
                docView.findViewById(R.id.delete_btn).setOnClickListener(this);
                docView.findViewById(R.id.btn).setTag(imagesJson.getString(P.url));
                docView.findViewById(R.id.btn).setOnClickListener(this);
                ImageView doc_img = docView.findViewById(R.id.documents);
                docList.addView(docView);
                // The thumbnail load starts after the doc view is added; an exception on one image
                // is logged and the loop goes on with the next.
                Picasso.get().load(imagesJson.getString(P.thumb_url)).into(doc_img);
            } catch (Exception e) {
                H.log("exceptionIs",e.toString());
            }
        }
            // The row is added even when the checkup has no images.
            listCheckup.addView(view);
    }

    /**
     * One listener serves two buttons. delete_btn asks for confirmation, and "Yes" calls deleteDoc
     * while "No" only closes the dialog. btn opens ZoomActivity with the URL from its tag.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.delete_btn){
            String doc_id = (String)view.getTag();
            LinearLayout docView= (LinearLayout)view.getParent();
            // Goes up from the delete button to its doc item, then to doc_list, whose tag addItem
            // set to the checkup id.
            final  String checkUp_id = (String)((LinearLayout)docView.getParent()).getTag();
            H.log("checkUpIdIs",checkUp_id);
            H.log("doc_id",doc_id);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you really want to delete?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteDoc(checkUp_id,doc_id);
                }
            });
            builder.setNegativeButton("No",null);
            builder.show();
        } else {
            H.log("urls","url");
            // A view with neither id only reaches the log call above.
            if (view.getId() == R.id.btn) {
                String url = (String) view.getTag();
                H.log("urls",""+url);

                      Intent intent = new Intent(this,ZoomActivity.class);
                      intent.putExtra("url",url);
                      startActivity(intent);
            }
        }
    }

    /**
     * Posts "deleteCheckUpImage" with the checkup id, image id and session id, using its own
     * anonymous callbacks instead of the activity's.
     */
    private void deleteDoc(String checkUp_id, String doc_id) {
        Json entries = new Json();
        entries.addString(P.checkUp_id,checkUp_id);
        entries.addString(P.doc_id,doc_id);
        entries.addString(P.session_id,Session.newInstance(this).getString(P.session_id));

        RequestModel model = RequestModel.newRequestModel("deleteCheckUpImage");
        model.addJSON(P.data, entries);

        Api.newApi(this, "https://app.example/web_services/api")
                .addJson(model)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        refreshLayout.setRefreshing(isLoading);
                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {
                        H.showMessage(DiseaseDetailActivity.this, "Failed to delete document.");
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        // A status of 0 shows the server message. load runs whatever the status,
                        // so the list always reflects the server after a delete attempt.
                        if (json.getInt(P.status) == 0)
                            H.showMessage(DiseaseDetailActivity.this, json.getString(P.msg));
                        load();
                    }
                })
                .run("deleteCheckUpImage");

    }
}
