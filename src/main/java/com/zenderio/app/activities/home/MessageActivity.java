/*
 * Shows the message thread by placing MessagesFragment in the frame container. The result is set
 * as soon as the screen is created, so even an immediate back delivers RESULT_OK to the caller.
 */
package com.zenderio.app.activities.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zenderio.app.R;
import com.zenderio.app.activities.home.fragments.MessagesFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts MessagesFragment. Opening it reads the messages, so it returns RESULT_OK and the caller
 * clears its unread badge.
 */
public class MessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        // On recreation the fragment manager restores the fragment itself; replacing again would
        // discard the restored one and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame, MessagesFragment.newInstance())
                    .commit();
        }
        setResult(RESULT_OK);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void onBack(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so every exit, onBack included, slides out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
