/*
 * Shows the signed-in user's task list from the backend in a swipe-to-refresh list, and lets the
 * user delete a row after confirming. onCreateView builds the views once and calls load, which
 * posts a taskList request with the session id; the fragment itself receives the loading, error
 * and success callbacks. A successful response replaces the shared data list and notifies
 * MyAdapter, which builds each row from those entries and tags the row's delete icon with its task
 * id. Confirming a delete sends delete_task through deleteReminder, and a status of 1 calls load
 * again, so the list is fetched anew rather than edited locally.
 */
package com.zenderio.app.activities.home.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ReminderFragment extends Fragment implements Api.OnLoadingListener, Api.OnErrorListener, Api.OnSuccessListener {

    private OnFragmentInteractionListener mListener;

    private ListView listView;
    private MyAdapter adapter;

    /**
     * Rows shown by MyAdapter, indexed by list position; onSuccess clears and refills it on each
     * successful load.
     */
    private ArrayList<Json> data = new ArrayList<>();

    private Context context;

    private SwipeRefreshLayout refreshLayout;
    private LoadingDialog loadingDialog;

    /**
     * Kept across onCreateView calls so the layout, adapter and listeners are built once per
     * fragment instance; later calls reuse them.
     */
    private View view;

    public ReminderFragment() {
        // Required empty public constructor
    }

    public static ReminderFragment newInstance() {
        return new ReminderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = getContext();

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_reminder, container, false);

            refreshLayout = view.findViewById(R.id.refresher);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Clears the swipe spinner at once; load then turns it back on through
                    // onLoading while the request runs.
                    refreshLayout.setRefreshing(false);
                    load();
                }
            });

            listView = view.findViewById(R.id.list);

            // Used only by deleteReminder; the task list request shows its progress in the refresh
            // spinner instead.
            loadingDialog = new LoadingDialog(context, false);
            adapter = new MyAdapter();
            listView.setAdapter(adapter);
        }

        // Runs on every onCreateView, including when the cached view is reused, so coming back to
        // the fragment fetches the list again.
        load();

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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void load() {
        Json json = new Json();
        json.addString(P.session_id, Session.newInstance(context).getString(P.session_id));

        RequestModel model = RequestModel.newRequestModel("taskList");
        model.addJSON(P.data, json);

        Api.newApi(context, "https://backend.example/app/web_services/api").addJson(model)
                .onLoading(this)
                .onError(this)
                .onSuccess(this)
                .run("task list");
    }

    @Override
    public void onLoading(boolean isLoading) {
        // The refresh spinner serves as the progress indicator for load, so it shows for both
        // swipe refreshes and reload calls.
        refreshLayout.setRefreshing(isLoading);
    }

    @Override
    public void onError() {
        H.showMessage(context, "Loading failed. Please refresh the list.");
    }

    @Override
    public void onSuccess(Json json) throws JSONException {
        // The whole response goes to C.checkErrors before any field is read.
        C.checkErrors(context, json);

        // A status of 0 shows the server's message and returns before data is cleared, so the
        // previous rows stay on screen.
        if (json.getInt(P.status) == 0) {
            H.showMessage(context, json.getString(P.msg));
            return;
        }

        JSONArray ja = json.getJsonArray(P.data);
        data.clear();

        // Each element is parsed from its string form; one that fails to parse is logged and
        // skipped, so three entries with one bad one give two rows.
        for (int i = 0; i < ja.length(); i++) {
            try {
                data.add(new Json(ja.getString(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches only while the fragment is visible; a hidden fragment gets fresh data on its next
     * onCreateView, which calls load.
     */
    public void reload() {
        if (isVisible())
            load();
    }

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
            // A recycled row is reused as is, and every field below is set again, so no value from
            // its previous position remains.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_reminder, parent, false);

            Json json = data.get(position);

            // The task id is stored on the icon's tag because the adapter is the one click
            // listener shared by every row.
            convertView.findViewById(R.id.delete_icon).setTag(json.getString(P.id));
            convertView.findViewById(R.id.delete_icon).setOnClickListener(this);

            ((TextView) convertView.findViewById(R.id.task_title)).setText(json.getString(P.title));
            ((TextView) convertView.findViewById(R.id.description)).setText(json.getString(P.description));
            ((TextView) convertView.findViewById(R.id.dashDate)).setText(json.getString(P.view_start_date));
            ((TextView) convertView.findViewById(R.id.dash_date)).setText(json.getString(P.view_end_date));
            ((TextView) convertView.findViewById(R.id.viewTimeStart)).setText(json.getString(P.view_start_time));
            ((TextView) convertView.findViewById(R.id.viewTimeEnd)).setText(json.getString(P.view_end_time));
            ((TextView) convertView.findViewById(R.id.start_date)).setText("Start Date");
            ((TextView) convertView.findViewById(R.id.startTime)).setText("Start Time");
            ((TextView) convertView.findViewById(R.id.end_date)).setText("End Date");
            ((TextView) convertView.findViewById(R.id.endTime)).setText("End Time");

            return convertView;
        }

        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.delete_icon) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Do you really want to delete ?");
                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                H.log("idIs", "" + v.getTag());
                                // Reads the tag when the user confirms; it holds the id that
                                // getView set for that row.
                                String taskId = (String) v.getTag();
                                deleteReminder(taskId);
                            }
                        });
                builder.setNegativeButton(
                        "No",
                        null);

                // No has a null listener, so it only closes the dialog.
                builder.show();
            }
        }
    }

    private void deleteReminder(String taskId) {
        // When offline, a message is shown and no request is built.
        if (!C.isInternetAvailable(context)) {
            H.showMessage(context, "Check your internet connection.");
            return;
        }

        Json json = new Json();
        json.addString(P.task_id, taskId);
        json.addString(P.session_id, Session.newInstance(context).getString(P.session_id));

        RequestModel model = RequestModel.newRequestModel("delete_task");
        model.addJSON(P.data, json);
        Api.newApi(context, "https://backend.example/app/web_services/api").addJson(model)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading) {
                            loadingDialog.show("Deleting reminder...");
                        } else {
                            loadingDialog.dismiss();
                        }
                    }
                }).onError(new Api.OnErrorListener() {
            @Override
            public void onError() {
                H.showMessage(context, "Failed to update list");
            }
        }).onSuccess(new Api.OnSuccessListener() {
            @Override
            public void onSuccess(Json json) throws JSONException {
                C.checkErrors(context, json);
                // On success the list is reloaded from the server instead of the row being removed
                // locally, so the rows on screen come from a new taskList response.
                if (json.getInt(P.status) == 1) {
                    load();
                } else {
                    H.showMessage(context, "Failed to update list");
                }
            }
        }).run("update reminder list");
    }
}
