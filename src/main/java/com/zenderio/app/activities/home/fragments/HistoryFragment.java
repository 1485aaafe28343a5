/*
 * Lists the user's medical history entries from a "medicalHistory" request. As on the dashboard,
 * the view is inflated once and load runs on each onCreateView, on swipe-to-refresh and from
 * reload when the fragment is visible. The fragment handles its own loading, error and success
 * callbacks. onSuccess replaces the shared data list and notifies MyAdapter, which draws rows in
 * alternating colours and tags each row's buttons with the entry id. Taps open
 * DiseaseDetailActivity or AddCheckUpActivity with that id under P.id.
 */
package com.zenderio.app.activities.home.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.disease.AddCheckUpActivity;
import com.zenderio.app.activities.home.disease.DiseaseDetailActivity;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryFragment extends Fragment implements Api.OnLoadingListener, Api.OnErrorListener, Api.OnSuccessListener {

    private OnFragmentInteractionListener mListener;
    private Context context;
    private View view;
    /**
     * Created in the first onCreateView; onLoading depends on it being set before any request
     * runs.
     */
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private MyAdapter adapter;
    /**
     * Shared by onSuccess, which replaces its contents, and MyAdapter, which reads it by position.
     */
    private ArrayList<Json> data = new ArrayList<>();

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();

        // The refresher, list and adapter are set up only when the view is first inflated; later
        // calls reuse them.
        if (this.view == null) {
            view = inflater.inflate(R.layout.fragment_history, container, false);
            refreshLayout = view.findViewById(R.id.refresher);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is hidden at once; onLoading shows it again while the request
                    // runs.
                    refreshLayout.setRefreshing(false);
                    load();
                }
            });
            listView = view.findViewById(R.id.list);

            adapter = new MyAdapter();
            listView.setAdapter(adapter);
        }

        load();
        return view;
    }

    /**
     * Returns after a message when C.isInternetAvailable is false. Otherwise it posts the session
     * id under P.data as a "medicalHistory" request, with this fragment as the listener.
     */
    private void load() {

        if(!C.isInternetAvailable(context)) {
            H.showMessage(context, "Check your internet connection.");
            return;
        }

        Json entries = new Json();
        entries.addString(P.session_id, Session.newInstance(context).getString(P.session_id));

        RequestModel model = RequestModel.newRequestModel("medicalHistory");
        model.addJSON(P.data, entries);

        Api.newApi(context, "https://app.example/web_services/api")
                .addJson(model)
                .onLoading(this)
                .onError(this)
                .onSuccess(this)
                .run("history");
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

    @Override
    public void onLoading(boolean isLoading) {
        refreshLayout.setRefreshing(isLoading);
    }

    @Override
    public void onError() {
        H.showMessage(context, "Loading failed. Please refresh the list.");
    }

    @Override
    public void onSuccess(Json json) {
        // C.checkErrors runs on every response. A status of 0 shows the server message and keeps
        // the old list; otherwise the entries are read from the top-level P.data array.
        C.checkErrors(context, json);

        if(json.getInt(P.status) == 0) {
            H.showMessage(context, json.getString(P.msg));
            return;
        }

        JSONArray jsonArray = json.getJsonArray(P.data);
        // The list is cleared and refilled so it matches the latest response; an entry that fails
        // to parse is printed and skipped.
        data.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                data.add(new Json(jsonArray.getString(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Tells the ListView to redraw, which calls getView for each visible position.
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the fragment's data list; each row's two buttons share this adapter as their
     * click listener.
     */
    private class MyAdapter extends BaseAdapter implements View.OnClickListener {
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
            // Reuses a recycled row when the ListView supplies one, and inflates a new one only
            // otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_history, parent, false);
            }
            // Odd positions get the blue pair and even positions the green pair (position 0 green,
            // 1 blue). Both branches set both buttons, so a recycled row never keeps its old
            // colours.
            if(position%2!=0) {
                convertView.findViewById(R.id.btn_disease).setBackgroundResource(R.drawable.btn_history_blue);
                convertView.findViewById(R.id.btn_add_checkup).setBackgroundResource(R.drawable.btn_history_blue_dark);
            } else {
                convertView.findViewById(R.id.btn_disease).setBackgroundResource(R.drawable.btn_history_green);
                convertView.findViewById(R.id.btn_add_checkup).setBackgroundResource(R.drawable.btn_history_green_dark);
            }
            Json data = HistoryFragment.this.data.get(position);

            ((TextView) convertView.findViewById(R.id.title)).setText(data.getString(P.disease_name));

            // Both buttons get the entry id as a tag on every bind, so a recycled row points at
            // its current entry.
            convertView.findViewById(R.id.btn_disease).setTag(data.getString(P.id));
            convertView.findViewById(R.id.btn_disease).setOnClickListener(this);
            convertView.findViewById(R.id.btn_add_checkup).setTag(data.getString(P.id));
            convertView.findViewById(R.id.btn_add_checkup).setOnClickListener(this);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            String id = (String) v.getTag();
            if(v.getId() == R.id.btn_disease) {
                Intent intent = new Intent(context, DiseaseDetailActivity.class);
                intent.putExtra(P.id, id);
                startActivity(intent);
                ((HomeActivity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                Intent intent = new Intent(context, AddCheckUpActivity.class);
                intent.putExtra(P.id, id);
                startActivity(intent);
                ((HomeActivity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Loads only while the fragment is visible; otherwise the next onCreateView fetches the list
     * anyway.
     */
    public void reload() {
        if(isVisible()) {
            load();
        }
    }
}
