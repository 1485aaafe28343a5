/*
 * Drives the BMI screens end to end: the calculator's gender cards, age chips, height bar and
 * weight buttons, the result screen's category texts, and the history list that saved results
 * fill. Tests read views by id and compare text, colors and alpha, and check the requests the
 * server received through sent().
 */
package com.zenderio.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenderio.app.activities.home.BmiCalculatorActivity;
import com.zenderio.app.activities.home.BmiHistoryActivity;
import com.zenderio.app.activities.home.BmiResultActivity;
import com.zenderio.app.activities.home.HomeActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BMI calculator, its result screen and the saved history. */
public class BmiTest extends Steps {

    /**
     * Reads the current text color of a TextView inside v, used to tell the chosen chip from the
     * others and green statuses from red ones.
     */
    private static int color(View v, int id) {
        return ((TextView) v.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void resultsOfEachCategoryAreSavedAndListed() {
        HomeActivity home = signedIn();
        tap(home, "BMI calculator");
        BmiCalculatorActivity calc = follow(home);
        // Age 25 is picked once, so every saved result carries it, along with the untouched weight
        // of 60 kg.
        tap(calc, "25");
        // Each case holds seek bar progress, height label, status, advice text and BMI prefix.
        // Progress counts inches above four feet: 20 gives 68 in, about 1.727 m, and 60 / 1.727² ≈
        // 20.11; 0 gives 48 in (40.3) and 36 gives 84 in (13.1).
        String[][] cases = {
                {"20", "5' 8\"", "NORMAL", "You have a normal body weight.\nGood job!", "20.11"},
                {"0", "4' 0\"", "OVER WEIGHT", "You are over weight.\nTake care of your body...", "40.3"},
                {"36", "7' 0\"", "UNDER WEIGHT", "You are under weight.\nTake care of your body.", "13.1"}};
        for (String[] c : cases) {
            ((SeekBar) calc.findViewById(R.id.seekBar)).setProgress(Integer.parseInt(c[0]));
            assertEquals(c[1], text(calc.findViewById(R.id.heightText), R.id.heightText));
            tap(calc, "Calculate");
            BmiResultActivity result = follow(calc);
            View screen = result.getWindow().getDecorView();
            assertEquals(c[2], text(screen, R.id.status));
            assertEquals(c[3], text(screen, R.id.range));
            assertTrue(text(screen, R.id.result), text(screen, R.id.result).startsWith(c[4]));
            tap(result, "Save");
            // Waiting for the result screen to finish lets the save complete before the next case
            // starts.
            waitFor(result::isFinishing);
        }

        drawer(home, "BMI history");
        BmiHistoryActivity history = follow(home);
        final ListView list = history.findViewById(R.id.bmi_list);
        // The list fills asynchronously, so the test waits for all three rows before reading them.
        waitFor(() -> list.getChildCount() == 3);
        int red = history.getResources().getColor(R.color.red), green = history.getResources().getColor(R.color.green_dark);
        // Rows come in save order: only the first, the NORMAL case, is green; both other statuses
        // are red. Every value starts with a space.
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(" " + cases[i][2], text(row, R.id.bmi_history_status));
            assertEquals(i == 0 ? green : red, color(row, R.id.bmi_history_status));
            assertTrue(text(row, R.id.bmi_history_result).startsWith(" " + cases[i][4]));
            assertEquals(" 25", text(row, R.id.bmi_history_age));
            assertEquals(" 60kg", text(row, R.id.bmi_history_weight));
        }
        // Only the first row's date and height are checked; its 68 in shows as 1.72... m.
        assertEquals(" " + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()), text(list.getChildAt(0), R.id.bmi_history_date));
        String height = text(list.getChildAt(0), R.id.bmi_history_height);
        assertTrue(height, height.startsWith(" 1.72") && height.endsWith("m"));
    }

    @Test
    public void calculatorHighlightsChoicesAndRefusesBadInput() {
        BmiCalculatorActivity calc = open(BmiCalculatorActivity.class);
        View male = calc.findViewById(R.id.maleCardView), female = calc.findViewById(R.id.femaleCardView);
        // Before any tap the female card is dimmed to 0.3; tapping a card brings it to full alpha
        // and dims the other.
        assertEquals(0.3f, female.getAlpha(), 0.01f);
        tap(calc, "Female");
        assertEquals(1f, female.getAlpha(), 0.01f);
        assertEquals(0.3f, male.getAlpha(), 0.01f);
        tap(calc, "Male");
        assertEquals(1f, male.getAlpha(), 0.01f);
        assertEquals(0.3f, female.getAlpha(), 0.01f);

        // With no age chosen, Calculate only shows a toast and starts nothing.
        tap(calc, "Calculate");
        waitToast("Please select your age.");
        assertNull(shadowOf(calc).getNextStartedActivity());

        LinearLayout ages = calc.findViewById(R.id.ageView);
        // One chip per age from 1 to 99, so age n sits at child n - 1; the chosen chip turns white
        // and the one chosen before falls back to semi_trans.
        assertEquals(99, ages.getChildCount());
        assertEquals("1", text(ages.getChildAt(0), R.id.text_age));
        assertEquals("99", text(ages.getChildAt(98), R.id.text_age));
        int white = calc.getResources().getColor(R.color.white);
        tap(calc, "30");
        assertEquals(white, color(ages.getChildAt(29), R.id.text_age));
        tap(calc, "40");
        assertEquals(white, color(ages.getChildAt(39), R.id.text_age));
        assertEquals(calc.getResources().getColor(R.color.semi_trans), color(ages.getChildAt(29), R.id.text_age));

        ((SeekBar) calc.findViewById(R.id.seekBar)).setProgress(14);
        // Progress 14 is 62 inches, shown as 5' 2".
        assertEquals("5' 2\"", text(calc.findViewById(R.id.heightText), R.id.heightText));
        tap(calc, "Plus");
        assertEquals("61", text(calc.findViewById(R.id.weightText), R.id.weightText));
        // From 61, sixty-one Minus taps reach exactly 0; one more is refused with a toast and the
        // value stays 0.
        for (int i = 0; i < 61; i++) tap(calc, "Minus");
        assertEquals("0", text(calc.findViewById(R.id.weightText), R.id.weightText));
        tap(calc, "Minus");
        waitToast("Weight can not be negative number.");
        assertEquals("0", text(calc.findViewById(R.id.weightText), R.id.weightText));

        // A zero weight is still accepted once an age is set; the result opens and Recalculate
        // just closes it, so no add_bmi request goes out.
        tap(calc, "Calculate");
        BmiResultActivity result = follow(calc);
        tap(result, "Recalculate");
        assertTrue(result.isFinishing());
        assertEquals(0, sent("add_bmi").size());
    }
}
