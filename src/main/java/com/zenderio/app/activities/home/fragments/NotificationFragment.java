/*
 * Shows the notification list from the notification endpoint and, when a row is tapped, acts on
 * that row's action field. getView stores each row's Json as the view's tag, which onItemClick
 * reads back rather than indexing data. Actions "chat" and "web" open MessageActivity or
 * WebActivity with a slide transition, and "remainder" asks the host to show the reminder and
 * select navigation item 1; these calls cast context to HomeActivity, so the fragment must be
 * hosted there. Unlike the messages screen, it fetches only on view creation and on pull to
 * refresh.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.activities.WebActivity;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.MessageActivity;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ArrayList<Json> data = new ArrayList<>();
    private OnFragmentInteractionListener mListener;

    private View view;
    private Context context;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private MyAdapter adapter;

    public NotificationFragment() {

    }

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getContext();
        // The inflated view is cached, so when the fragment's view is created again the same list
        // and listeners are reused and only load runs again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_notification, container, false);

            refreshLayout = view.findViewById(R.id.refresher);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The indicator is turned off here because load switches it on and off through
                    // onLoading.
                    refreshLayout.setRefreshing(false);
                    load();
                }
            });
            listView = view.findViewById(R.id.list);
            listView.setOnItemClickListener(this);
            adapter = new MyAdapter();
            listView.setAdapter(adapter);
        }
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the row's Json set in getView; action values other than the three handled
        // here do nothing.
        Json j = (Json) view.getTag();
        H.log("jsonIs", "" + j);

        if (j.getString(P.action).equals("chat")) {
            Intent i = new Intent(context, MessageActivity.class);
            startActivity(i);
            ((HomeActivity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (j.getString(P.action).equals("web")) {
            // The page opens unless both title and action_data are empty; with only one empty it
            // still opens, carrying an empty string in that element.
            if (j.getString(P.title).isEmpty() && j.getString(P.action_data).isEmpty()) {
                return;
            }
            // Passed as a two-element array, title first and action_data second, under the extra
            // key "web".
            String[] param = {j.getString(P.title), j.getString(P.action_data)};

            Intent i = new Intent(context, WebActivity.class);
            i.putExtra("web", param);
            startActivity(i);
            ((HomeActivity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (j.getString(P.action).equals("remainder")) {
            ((HomeActivity) context).showReminder();
            ((HomeActivity) context).setActiveNav(1);
        }
    }

    private void load() {
        // Offline, only the toast appears and the list keeps its previous rows.
        if (!C.isInternetAvailable(context)) {
            H.showMessage(context, "Check your internet connection.");
            return;
        }

        Json j = new Json();
        j.addString(P.session_id, Session.newInstance(context).getString(P.session_id));

        RequestModel requestModel = RequestModel.newRequestModel("notification");
        requestModel.addJSON(P.data, j);
        Api.newApi(context, "https://api.example/app/web_services/mainapi")
                .addJson(requestModel)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        refreshLayout.setRefreshing(isLoading);
                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {
                        // Errors keep the current rows, and no automatic retry is scheduled.
                        H.showMessage(context, "Loading failed. Please refresh the list.");
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        C.checkErrors(context, json);
                        if (json.getInt(P.status) == 0) {
                            H.showMessage(context, json.getString(P.msg));
                        } else {
                            JSONArray jsonArray = json.getJsonArray(P.data);

                            // Rebuilt from scratch; an element that cannot be parsed is logged and
                            // skipped.
                            data.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    data.add(new Json(jsonArray.getString(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            adapter.notifyDataSetChanged();

                        }
                    }
                }).run("notification");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * getItem and getItemId return null and 0; rows are reached through the view tag instead.
     */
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
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_notif, parent, false);
            }
            Json j = data.get(position);
            // The tag is how onItemClick finds this row's data, so it is set again each time a
            // recycled view is bound.
            convertView.setTag(j);
            H.log("jsonIs", "" + j);

            ImageView imageView = convertView.findViewById(R.id.profile_image);
            // A failed image load call is logged, and the row shows the placeholder icon with its
            // title and description.
            try {
                Picasso.get().load(j.getString(P.icon)).into(imageView);
            } catch (Exception e) {
                H.log("errorIsIn", "picasso");
                Picasso.get().cancelRequest(imageView);
                imageView.setImageResource(R.drawable.ph_icon);
            }

            ((TextView) convertView.findViewById(R.id.not_title)).setText(j.getString(P.title));
            ((TextView) convertView.findViewById(R.id.not_description)).setText(j.getString(P.description));

            return convertView;
        }
    }
}
