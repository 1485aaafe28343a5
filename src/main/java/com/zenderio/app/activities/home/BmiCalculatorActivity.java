/*
 * Collects gender, age, height and weight on one screen and turns them into a BMI reading for the
 * result screen. Height comes from a seek bar counted in inches above four feet and is stored in
 * meters. Weight is stepped by the plus and minus buttons, and age is picked from a row of
 * tappable numbers built at start-up. The layout's click handlers update the fields.
 * onBmiCalculator checks that an age was chosen and that height is positive, then packs everything
 * into a Json string passed as the "bmiData" extra to BmiResultActivity.
 */
package com.zenderio.app.activities.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.zenderio.app.R;
import com.zenderio.app.common.P;

public class BmiCalculatorActivity extends AppCompatActivity implements View.OnClickListener {
    /*WEIGHT VARIABLE DEFAULT : 60*/
    private float weight = 60;
    /*HEIGHT VARIABLE IN METERS, ABOUT 4'0 */
    private float height = 1.21f;
    /**
     * Starts as "male", which is why onCreate dims the female card; the two gender click handlers
     * keep this value and the highlight in step.
     */
    private String gender = "male";
    /**
     * Stays empty until an age number is tapped, and onBmiCalculator refuses to continue while it
     * is empty.
     */
    private String age = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bmi_calculator);
        bar();
        forAge();
        // Gives the female card the unselected styling from onMaleClick so the default gender
        // shows as chosen when the screen opens.
        findViewById(R.id.femaleCardView).setAlpha(0.3f);
        findViewById(R.id.femaleCardView).setBackgroundColor(getResources().getColor(R.color.semi_trans));
    }

    public void onBack(View view) {

        // Clearing the top brings back the existing HomeActivity and drops anything stacked above
        // it instead of adding a second home screen.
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

    /**
     * Every exit, including onBack and onBackPressed, goes through here, so the slide-out
     * animation is applied whichever path closes the screen.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /*AGE CONTROL FUNCTION*/
    public void forAge() {
        LinearLayout layout = findViewById(R.id.ageView);
        // Fills the age row with entries for 1 to 99; each text view reports taps to this
        // activity's onClick, which is what records the age.
        for (int i = 1; i < 100; i++) {
            View list = LayoutInflater.from(this).inflate(R.layout.list_item_age, null, false);

            TextView ageText = list.findViewById(R.id.text_age);

            ageText.setText(i + "");

            ageText.setOnClickListener(this);
            layout.addView(list);


        }
    }

    /*HEIGHT CONTROL FUNCTION*/
    public void bar() {
        SeekBar seekBar = findViewById(R.id.seekBar);
        seekBar.setMax(36);    // Inches above the 4 feet start, up to 7 feet
        // Progress 0 to 36 is added to 48, so the bar spans 48 to 84 inches. Until the user moves
        // it, height keeps its 1.21 m default and this listener does not set the label.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                /*FOOT = WHOLE FEET OF THE HEIGHT*/
                int foot = (progress + 48) / 12;
                /*INCHES = REMAINING INCHES OF THE HEIGHT*/
                int inches = (progress + 48) % 12;
                // Converts to meters as whole feet over 3.281 plus leftover inches over 39.37; for
                // progress 20 the total is 68 inches, so 5 feet and 8 inches give 1.524 + 0.203,
                // about 1.73 m, shown as 5' 8".
                height = (foot / 3.281f) + (inches / 39.37f);
                String ans = foot + "' " + inches + "\"";

                TextView textView = findViewById(R.id.heightText);
                textView.setText(ans + "");


            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });
    }

    /**************************************/

    /*MALE - FEMALE HIGHLIGHT EFFECT FUNCTIONS*/
    public void onMaleClick(View view) {
        gender = "male";
        findViewById(R.id.maleCardView).setAlpha(1.0f);
        findViewById(R.id.maleCardView).setBackgroundColor(getResources().getColor(R.color.white));
        findViewById(R.id.femaleCardView).setAlpha(0.3f);
        findViewById(R.id.femaleCardView).setBackgroundColor(getResources().getColor(R.color.semi_trans));
    }

    public void onFemaleClick(View view) {
        gender = "female";
        findViewById(R.id.femaleCardView).setAlpha(1.0f);
        findViewById(R.id.femaleCardView).setBackgroundColor(getResources().getColor(R.color.white));
        findViewById(R.id.maleCardView).setAlpha(0.3f);
        findViewById(R.id.maleCardView).setBackgroundColor(getResources().getColor(R.color.semi_trans));
    }

    /**************************************/

    public void onMinusClick(View view) {
        // Lowering stops once weight reaches 0; at 0 the button shows a message instead and leaves
        // the label unchanged.
        if (weight > 0) {
            weight--;
        } else {
            H.showMessage(this, "Weight can not be negative number.");
            return;
        }
        ((TextView) findViewById(R.id.weightText)).setText((int) weight + "");
    }

    public void onPlusClick(View view) {
        // No upper bound is applied when raising the weight.
        weight++;
        ((TextView) findViewById(R.id.weightText)).setText((int) weight + "");

    }

    /**************************************/

    /**
     * BMI FORMULA : weight(kg) / (height(m) x height(m))
     * EX. : 50 / (1.60 * 1.60)
     */

    public void onBmiCalculator(View view) {
        /*INCASE AGE IS EMPTY*/
        if (age.isEmpty()) {
            H.showMessage(this, "Please select your age.");
            return;
        }

        if (height > 0) {
            Json json = new Json();
            json.addString(P.gender, gender);
            json.addString(P.age, age);
            // Height and weight go as text with unit suffixes, while the result is the raw float
            // quotient; with weight 60 and height about 1.73 m it is 60 / 2.98, roughly 20.1.
            // BmiResultActivity parses that result back into a double.
            json.addString(P.height, height + "m");
            json.addString(P.weight, (int) weight + "kg");
            json.addString(P.result, (weight / (height * height)) + "");

            Intent intent = new Intent(this, BmiResultActivity.class);
            intent.putExtra("bmiData", json.toString());
            startActivity(intent);
            // This activity is not finished, so leaving the result screen lands back here with the
            // inputs kept.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            H.showMessage(this, "Please provide height.");
            return;
        }

    }

    /*THIS FUNCTION IS USED FOR AGE CONTROL*/
    @Override
    public void onClick(View view) {
        LinearLayout linearLayout = findViewById(R.id.ageView);
        // Resets every age entry to the unselected colors before highlighting the tapped one, so
        // only one age looks selected at a time.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            TextView t = linearLayout.getChildAt(i).findViewById(R.id.text_age);
            t.setBackgroundColor(ContextCompat.getColor(this, R.color.trans));
            t.setTextColor(ContextCompat.getColor(this, R.color.semi_trans));
        }
        view.setBackgroundResource(R.drawable.circle_for_age);
        ((TextView) view).setTextColor(ContextCompat.getColor(this, R.color.white));

        // The tapped number's text becomes the age string sent with the BMI data.
        age = ((TextView) view).getText().toString();

    }
}
