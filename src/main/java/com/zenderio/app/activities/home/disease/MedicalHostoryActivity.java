/*
 * Shows the activity_add_medic_history layout in a calligraphy-wrapped context; onBack closes the
 * screen without the slide animation used by the other disease screens.
 */
package com.zenderio.app.activities.home.disease;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zenderio.app.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MedicalHostoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_medic_history);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context here makes calligraphy's font handling apply to this layout, as in
        // the other disease activities.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void onBack(View view) {

        finish();
    }

    public void onNext(View view) {
    }
}
