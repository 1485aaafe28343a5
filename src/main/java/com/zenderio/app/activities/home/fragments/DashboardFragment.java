/*
 * Dashboard tab that shows counts and today's reminders from a "dashboard" request. onCreateView
 * inflates the layout once, reuses it on later calls and calls totalCount every time. A successful
 * response fills the totals, passes the unread count to HomeActivity and replaces the reminder
 * list: the first reminder goes in the top card and the rest become rows. Clicks open the BMI
 * calculator or switch HomeActivity sections. The code casts context to HomeActivity, so the host
 * must be a HomeActivity.
 */
package com.zenderio.app.activities.home.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.activities.home.BmiCalculatorActivity;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DashboardFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private Context context;
    /**
     * Reminders from the latest successful response; while the list is empty, taps on the
     * appointment card are ignored.
     */
    private ArrayList<Json> data = new ArrayList<>();
    /**
     * Root view inflated on the first onCreateView and returned again later, so its listeners and
     * last texts carry over.
     */
    private View view;

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Refreshed on each onCreateView; totalCount and the response callbacks use this value.
        context = getContext();

        if (this.view == null) {
            view = inflater.inflate(R.layout.fragment_dashboard, container, false);
            view.findViewById(R.id.disease_count).setOnClickListener(this);
            view.findViewById(R.id.appointmentCardView).setOnClickListener(this);
            view.findViewById(R.id.onCalculateBmi).setOnClickListener(this);

        }

        // Runs on every onCreateView, so coming back to the tab fetches fresh counts.
        totalCount();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Both branches that switch sections call a HomeActivity method to show the section and then
     * set the matching nav index (3 for history, 1 for reminders).
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.onCalculateBmi){
            Intent intent = new Intent(context, BmiCalculatorActivity.class);
            startActivity(intent);
            ((HomeActivity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        }else if (v.getId() == R.id.disease_count){
            ((HomeActivity) context).showHistory();
            ((HomeActivity)context).setActiveNav(3);
        } else if (v.getId() == R.id.appointmentCardView){

            // The appointment card does nothing until at least one reminder has loaded, and this
            // includes the time before the first response.
            if(data.isEmpty()){
                return;
            }

            ((HomeActivity) context).showReminder();
            ((HomeActivity)context).setActiveNav(1);
        }

    }

    /**
     * Sends only the session id. The loading and error callbacks are empty, so this request shows
     * no spinner and gives no sign of failure; only a successful response changes the screen.
     */
    public void totalCount() {

        if(!C.isInternetAvailable(context)) {
            H.showMessage(context, "Check your internet connection.");
            return;
        }

        Json data = new Json();
        data.addString(P.session_id, Session.newInstance(context).getString(P.session_id));


        RequestModel model = RequestModel.newRequestModel("dashboard");
        model.addJSON(P.data, data);

        Api.newApi(context, "https://app.example/web_services/api")
                .addJson(model)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {

                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {

                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(final Json json) throws JSONException {
                        C.checkErrors(context, json);
                        // Only status 1 updates the screen; any other status keeps the previous
                        // values.
                        if (json.getInt(P.status) == 1) {

                            // This local data shadows the field, so the field is reached as
                            // DashboardFragment.this.data below.
                            final Json data = json.getJson(P.data);
                            ((TextView) view.findViewById(R.id.totalDiseases)).setText(data.getString(P.totaldisease));
                            ((TextView) view.findViewById(R.id.uploadedDocs)).setText(data.getString(P.totaldocument));

                            ((HomeActivity) context).setUnreadMessage(data.getInt(P.unread_message));

                            // The list is cleared before it is refilled, so it holds only the
                            // latest reminders; an entry that fails to parse is printed and
                            // skipped.
                            JSONArray jsonArray = data.getJsonArray(P.remainder);
                            DashboardFragment.this.data.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    DashboardFragment.this.data.add(new Json(jsonArray.getString(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            LinearLayout listDashboard = view.findViewById(R.id.listDashboard);
                            // Removes rows from the previous response before new ones are added.
                            listDashboard.removeAllViews();

                            // With no reminders the top card shows the fallback text and no rows
                            // are added.
                            if(DashboardFragment.this.data.size() == 0) {

                                ((TextView) view.findViewById(R.id.topTitle)).setText("No appointment for today.");
                                ((TextView) view.findViewById(R.id.topDescription)).setText("");
                                return;
                            }

                            ((TextView) view.findViewById(R.id.topTitle)).setText(DashboardFragment.this.data.get(0).getString(P.title));
                            ((TextView) view.findViewById(R.id.topDescription)).setText(DashboardFragment.this.data.get(0).getString(P.description));

                            // Starts at 1 because index 0 is in the top card; for example, three
                            // reminders give one top card and two rows.
                            for (int i = 1; i < DashboardFragment.this.data.size(); i++) {
                                View v = LayoutInflater.from(context).inflate(R.layout.list_item_dashboard, null);
                                ((TextView) v.findViewById(R.id.checkupTitle)).setText(DashboardFragment.this.data.get(i).getString(P.title));
                                ((TextView) v.findViewById(R.id.checkUpDescription)).setText(DashboardFragment.this.data.get(i).getString(P.description));
                                listDashboard.addView(v);
                            }
                        }
                    }
                })
                .run("dashboard");
    }


    /**
     * Interface that a host can implement to be stored in mListener.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
