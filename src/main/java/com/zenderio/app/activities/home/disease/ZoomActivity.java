/*
 * Shows one image from the "url" intent extra, with pinch-to-zoom from ImageMatrixTouchHandler.
 * Picasso shows the loadings drawable while it fetches and the errors drawable if the load fails.
 * When C.isInternetAvailable is false, onCreate returns after a message, so no image is requested
 * and no touch handler is attached.
 */
package com.zenderio.app.activities.home.disease;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.adoisstudio.helper.H;
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.zenderio.app.R;
import com.zenderio.app.common.C;
import com.squareup.picasso.Picasso;

public class ZoomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);

        if(!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

       // The URL is the full-size address stored in the btn tag by DiseaseDetailActivity.
       String url = getIntent().getStringExtra("url");

        H.log("urlIs",url+"");


        ImageView imageView = findViewById(R.id.zoom_image);

        try {
            Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.loadings)
                    .error(R.drawable.errors)
                    .into(imageView);
        } catch (Exception e) {
            Log.e("excetpionIs", e.toString());
        }
        // Attached after the load request so that touch gestures change the image view's matrix
        // and let the user zoom and pan.
        imageView.setOnTouchListener(new ImageMatrixTouchHandler(this));
    }

    /**
     * Finishes with the same slide pair as DiseaseDetailActivity, so returning looks consistent.
     */
    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
