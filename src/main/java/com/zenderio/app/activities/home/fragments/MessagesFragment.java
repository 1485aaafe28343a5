/*
 * Shows a chat thread fetched from the messages endpoint, lets the user send text, an image or
 * both, and re-fetches the thread every five seconds while visible. load fills the shared data
 * list that MyAdapter renders, and each load response, success or error, queues a delayed message
 * on handler, which calls load again if the fragment is still visible. Sending an image takes two
 * steps: the crop result is uploaded by uploadImage, which stores the server's image name in
 * attachment, and only then does sendMessage include it. reset clears attachment, image and the
 * pending-send preview after each send attempt or when the user removes the image.
 */
package com.zenderio.app.activities.home.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MessagesFragment extends Fragment implements View.OnClickListener {
    /**
     * Rows of the thread in server order, replaced wholesale on each successful load and read by
     * MyAdapter by position.
     */
    private List<Json> data = new ArrayList<>();
    private OnFragmentInteractionListener mListener;
    private Context context;

    private View view;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private MyAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Server-side name of the uploaded image; empty means no image is attached, which sendMessage
     * uses to pick the message type.
     */
    private String attachment = "";
    /**
     * Cropped bitmap kept from onActivityResult until the upload succeeds, when it is replaced by
     * its resized preview copy.
     */
    private Bitmap image;

    public MessagesFragment() {
        // Required empty public constructor
    }

    public static MessagesFragment newInstance() {
        return new MessagesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getContext();
        // The inflated view is cached in a field, so when the fragment's view is created again the
        // same hierarchy and listeners are reused and only load runs again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_message, container, false);
            loadingDialog = new LoadingDialog(context, false);

            view.findViewById(R.id.btn_attach).setOnClickListener(this);
            view.findViewById(R.id.btn_send).setOnClickListener(this);
            view.findViewById(R.id.sending_image_remove).setOnClickListener(this);

            refreshLayout = view.findViewById(R.id.refresher);
            listView = view.findViewById(R.id.list);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // load drives the spinner through onLoading, so the swipe indicator is turned
                    // off here first and then switched back on by the request.
                    refreshLayout.setRefreshing(false);
                    load();
                }
            });
            adapter = new MyAdapter();
            listView.setAdapter(adapter);

            reset();
        }
        // Runs on every view creation, which also restarts the polling cycle through load's
        // callbacks.
        load();
        return view;
    }

    /**
     * Hides the pending-send row (status, image, remove button, text and progress) and drops any
     * uploaded attachment, so the next sendMessage is text-only unless a new image is uploaded.
     */
    private void reset() {
        view.findViewById(R.id.sending_status).setVisibility(View.GONE);
        view.findViewById(R.id.sending_image).setVisibility(View.GONE);
        view.findViewById(R.id.sending_image_remove).setVisibility(View.GONE);
        view.findViewById(R.id.sending_text).setVisibility(View.GONE);
        view.findViewById(R.id.sending_progress).setVisibility(View.INVISIBLE);

        attachment = "";
        image = null;
    }

    private void load() {
        // Without a connection nothing is requested and no poll is queued, so polling stops until
        // a refresh, reload or new view creation calls load again.
        if (!C.isInternetAvailable(context)) {
            H.showMessage(context, "Check your internet connection.");
            return;
        }

        Json j = new Json();
        j.addString(P.session_id, Session.newInstance(context).getString(P.session_id));

        RequestModel requestModel = RequestModel.newRequestModel("messages");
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
                        H.showMessage(context, "Loading failed. Please refresh the list.");
                        // Errors still queue the next poll, so a failed fetch is tried again five
                        // seconds later.
                        handler.sendEmptyMessageDelayed(0, 5000);
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        C.checkErrors(context, json);

                        // Queued before the status check, so polling continues whether the server
                        // reports status 0 or returns data.
                        handler.sendEmptyMessageDelayed(0, 5000);

                        if (json.getInt(P.status) == 0) {
                            H.showMessage(context, json.getString(P.msg));
                        } else {
                            // The list is cleared and rebuilt from the array; an element that
                            // cannot be parsed into Json is logged and skipped, so data can end up
                            // shorter than the array.
                            JSONArray jsonArray = json.getJsonArray(P.data);
                            data.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    data.add(new Json(jsonArray.getString(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // Posted so the selection is applied after the ListView has laid out
                            // the new rows, leaving the last element of the array, the newest
                            // message, in view.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelection(adapter.getCount() - 1);
                                }
                            });
                        }
                    }
                }).run("load message");
    }

    /**
     * Called after a successful send; does nothing when the fragment is not visible, in which case
     * no fetch or poll is started.
     */
    public void reload() {
        if (isVisible()) load();
    }

    // Polls for new messages while the fragment is visible
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message here comes from load with what 0; a fetch runs only while the fragment
            // is visible, and otherwise the cycle ends because no further message is queued.
            if (isVisible()) load();
        }
    };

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
        // Drops queued poll messages, all sent with what 0, so no fetch runs after the fragment
        // leaves its activity.
        handler.removeMessages(0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_attach) {
            // Passing this fragment to start delivers the crop result to this fragment's
            // onActivityResult.
            CropImage.activity().setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setAllowCounterRotation(false)
                    .setAllowFlipping(true)
                    .setAllowRotation(true)
                    .start(context, this);
        } else if (v.getId() == R.id.btn_send) {
            sendMessage();
        } else if (v.getId() == R.id.sending_image_remove) {
            reset();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful crop is handled; a cancelled crop leaves any earlier attachment as it
        // was.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            Uri resultUri = result.getUri();
            try {
                // The bitmap is uploaded at once; if reading it from the Uri throws, the error is
                // logged and nothing is uploaded.
                image = MediaStore.Images.Media.getBitmap(context.getContentResolver(), resultUri);
                uploadImage(image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the bitmap as JPEG at quality 50, Base64-encoded with the DEFAULT flags, for the
     * image field of the upload request.
     */
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * Sends the whole image as Base64 in the request body; on success it records the server's
     * image name in attachment and shows a small preview with a remove button, and on error or
     * status 0 attachment keeps its previous value.
     */
    private void uploadImage(Bitmap bitmap) {

        Json j = new Json();
        j.addString(P.image_type, "5");
        j.addString(P.session_id, Session.newInstance(context).getString(P.session_id));
        j.addString(P.image, "" + getStringImage(bitmap));


        RequestModel requestModel = RequestModel.newRequestModel("uploadImage");
        requestModel.addJSON(P.data, j);

        Api.newApi(context, "https://api.example/app/web_services/mainapi")
                .addJson(requestModel)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        // A dialog is shown for the whole upload, unlike the inline progress
                        // indicator used while sending.
                        if (isLoading) loadingDialog.show("Uploading...");
                        else loadingDialog.dismiss();
                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {
                        H.showMessage(context, "Failed to upload image.");
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        C.checkErrors(context, json);
                        if (json.getInt(P.status) == 0) {
                            H.showMessage(context, json.getString(P.msg));
                        } else {
                            Json data = json.getJson(P.data);
                            attachment = data.getString(P.image_name);

                            ImageView iv = view.findViewById(R.id.sending_image);
                            // The full-size bitmap is replaced by the result of C.resizeBitmap
                            // with 150 and 150, which is used only for the preview.
                            image = C.resizeBitmap(image, 150, 150);
                            iv.setImageBitmap(image);
                            view.findViewById(R.id.sending_status).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.sending_image).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.sending_image_remove).setVisibility(View.VISIBLE);
                        }
                    }
                }).run("upload attach file ");
    }

    /**
     * Shows the text and any attachment in the pending-send row and posts them; reset runs
     * whatever the outcome, and only on success is the field cleared and the thread reloaded.
     */
    private void sendMessage() {
        String msg = ((EditText) view.findViewById(R.id.msg)).getText().toString();
        // Empty text with no uploaded image is rejected; text made only of spaces is not empty and
        // passes.
        if (msg.isEmpty() && attachment.isEmpty()) {
            H.showMessage(context, "Please enter text message or add image.");
            view.findViewById(R.id.msg).requestFocus();
            return;
        }

        Json j = new Json();
        j.addString(P.session_id, Session.newInstance(context).getString(P.session_id));
        // msg is always included, as an empty string for image-only messages.
        j.addString(P.msg, msg);

        // msg_type codes are 1 text only, 2 image only and 3 both; for example text "hi" with an
        // empty attachment gives 1, while empty text with an uploaded image gives 2.
        if (!msg.isEmpty() && attachment.isEmpty()) {
            j.addString(P.msg_type, "1");
            ((TextView) view.findViewById(R.id.sending_text)).setText(msg);
            view.findViewById(R.id.sending_text).setVisibility(View.VISIBLE);
        } else if (msg.isEmpty() && !attachment.isEmpty()) {
            j.addString(P.msg_type, "2");
            j.addString(P.image, attachment);
            view.findViewById(R.id.sending_text).setVisibility(View.GONE);
        } else {
            j.addString(P.msg_type, "3");
            j.addString(P.image, attachment);
            ((TextView) view.findViewById(R.id.sending_text)).setText(msg);
            view.findViewById(R.id.sending_text).setVisibility(View.VISIBLE);
        }
        // The status row stays visible until reset runs in either callback.
        view.findViewById(R.id.sending_status).setVisibility(View.VISIBLE);

        RequestModel requestModel = RequestModel.newRequestModel("send_message");
        requestModel.addJSON(P.data, j);

        Api.newApi(context, "https://api.example/app/web_services/mainapi")
                .addJson(requestModel)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        if (isLoading) {
                            view.findViewById(R.id.sending_progress).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.sending_progress).setVisibility(View.INVISIBLE);
                        }
                    }
                })
                .onError(new Api.OnErrorListener() {
                    @Override
                    public void onError() {
                        // reset clears the preview and attachment, but the typed text stays in the
                        // field so it can be sent again.
                        reset();
                        H.showMessage(context, "Message sending failed.");
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) throws JSONException {
                        C.checkErrors(context, json);
                        // reset runs even when the server reports status 0, so an image must be
                        // uploaded again; only a nonzero status clears the text field.
                        reset();
                        if (json.getInt(P.status) == 0) {
                            H.showMessage(context, json.getString(P.msg));
                        } else {
                            ((EditText) view.findViewById(R.id.msg)).setText("");
                            reload();
                        }
                    }
                }).run("send message.");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Renders each Json row as a received bubble when its type is "admin" and as a sent bubble
     * otherwise; getItem and getItemId return null and 0, so rows are read from data directly.
     */
    private class MyAdapter extends BaseAdapter {

        /**
         * API 24 and above take FROM_HTML_MODE_COMPACT; older versions use the single-argument
         * form, because that flag is not available there.
         */
        private Spanned convertFromHtml(String data) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(data, Html.FROM_HTML_MODE_COMPACT);
            } else {
                return Html.fromHtml(data);
            }
        }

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
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_message, parent, false);
            }

            Json json = data.get(position);
            // Rows are recycled, so every branch sets the visibility of both sides and of the text
            // and image views on its own side, clearing state left by an earlier row.
            if (json.getString(P.type).equals("admin")) {
                //received
                convertView.findViewById(R.id.received).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.sent).setVisibility(View.GONE);

                // msg_type 1 shows text only, 2 shows the image only and any other value shows
                // both, matching the codes sendMessage sends.
                if (json.getString(P.msg_type).equals("1")) {
                    convertView.findViewById(R.id.image_rec).setVisibility(View.GONE);
                    convertView.findViewById(R.id.text_rec).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.text_rec)).setText(convertFromHtml(json.getString(P.msg)));
                } else if (json.getString(P.msg_type).equals("2")) {
                    convertView.findViewById(R.id.text_rec).setVisibility(View.GONE);
                    try {
                        ImageView imageView = convertView.findViewById(R.id.image_rec);
                        imageView.setVisibility(View.VISIBLE);
                        // Picasso loads the thumbnail asynchronously; any exception thrown by the
                        // load call is logged and the row is still returned.
                        Picasso.get().load(json.getString(P.image_thumb)).into(imageView);
                    } catch (Exception e) {
                        H.log("msg frag", e.toString());
                    }
                } else {
                    convertView.findViewById(R.id.text_rec).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.text_rec)).setText(convertFromHtml(json.getString(P.msg)));
                    try {
                        ImageView imageView = convertView.findViewById(R.id.image_rec);
                        imageView.setVisibility(View.VISIBLE);
                        Picasso.get().load(json.getString(P.image_thumb)).into(imageView);
                    } catch (Exception e) {
                        H.log("msg frag", e.toString());
                    }
                }
            } else {
                //send
                convertView.findViewById(R.id.sent).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.received).setVisibility(View.GONE);

                // Same layout rules as on the received side, applied to the sent views.
                if (json.getString(P.msg_type).equals("1")) {
                    convertView.findViewById(R.id.image_sent).setVisibility(View.GONE);
                    convertView.findViewById(R.id.text_sent).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.text_sent)).setText(convertFromHtml(json.getString(P.msg)));
                } else if (json.getString(P.msg_type).equals("2")) {
                    convertView.findViewById(R.id.text_sent).setVisibility(View.GONE);
                    try {
                        ImageView imageView = convertView.findViewById(R.id.image_sent);
                        imageView.setVisibility(View.VISIBLE);
                        Picasso.get().load(json.getString(P.image_thumb)).into(imageView);
                    } catch (Exception e) {
                        H.log("msg frag", e.toString());
                    }
                } else {
                    convertView.findViewById(R.id.text_sent).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.text_sent)).setText(convertFromHtml(json.getString(P.msg)));
                    try {
                        ImageView imageView = convertView.findViewById(R.id.image_sent);
                        imageView.setVisibility(View.VISIBLE);
                        Picasso.get().load(json.getString(P.image_thumb)).into(imageView);
                    } catch (Exception e) {
                        H.log("msg frag", e.toString());
                    }
                }
            }

            return convertView;
        }
    }
}
