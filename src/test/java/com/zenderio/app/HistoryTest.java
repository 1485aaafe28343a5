/*
 * Exercises health records end to end: adding a record through the add screen and its checkup
 * screen with images, the history list that reloads once Home receives the add screen's result,
 * the detail screen with image deletion, viewing and pull to refresh, the zoom screen's drag and
 * pinch, and the validation toasts of both forms. The private helpers build on each other in
 * order: addScreen picks the Other type, fill completes the record form, checkup adds a date,
 * remark and images, and record saves the checkup and returns to Home.
 */
package com.zenderio.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.disease.AddCheckUpActivity;
import com.zenderio.app.activities.home.disease.AddDiseaseActivity;
import com.zenderio.app.activities.home.disease.DiseaseDetailActivity;
import com.zenderio.app.common.P;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History, health records, checkups and zoom. */
public class HistoryTest extends Steps {

    @Test
    public void aRecordWithCheckupImagesIsAddedAndTheHistoryReloads() {
        HomeActivity home = signedIn();
        tap(home, "History");
        AddDiseaseActivity add = fill(home, "Flu");
        AddCheckUpActivity check = checkup(add, 3);
        LinearLayout docs = check.findViewById(R.id.list_docs);
        // Each picked image's view carries its uploaded name as a tag; the checkup should send the
        // first and third names as a JSON array once the second is removed.
        String kept = "[\"" + docs.getChildAt(0).findViewById(R.id.image).getTag() + "\",\"" + docs.getChildAt(2).findViewById(R.id.image).getTag() + "\"]";
        tap(docs.getChildAt(1), "Remove");
        // The doc list holds one more child than it has images, so three images make four children
        // and one removal leaves three.
        assertEquals(3, docs.getChildCount());
        tap(check, "Save");
        waitFor(check::isFinishing);
        // The checkup is tied to its record through the id extra the add screen put in the checkup
        // screen's intent.
        assertEquals(check.getIntent().getStringExtra(P.id), sent("addCheckUp").get(0).optString("disease_id"));
        assertEquals(kept, sent("addCheckUp").get(0).optJSONArray("images").toString());
        assertStored(Color.BLUE, sent("addCheckUp").get(0).optJSONArray("images").optString(1));
        List<JSONObject> uploads = sent("uploadImage");
        // Every picked image is uploaded, the removed one too, so three uploads go out; the last
        // carries image_type 4.
        assertEquals("3 4", uploads.size() + " " + uploads.get(uploads.size() - 1).optString("image_type"));

        ListView list = home.findViewById(R.id.list);
        // The list stays empty until Home receives the add screen's result.
        assertEquals(0, list.getChildCount());
        back(home, add);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Flu", text(list.getChildAt(0), R.id.title));
    }

    @Test
    public void theHistoryOpensARecordWhoseImagesAreDeletedAndViewed() throws Exception {
        HomeActivity home = signedIn();
        tap(home, "History");
        // Two records: Cold with no images and Flu with two, both saved through the full add flow.
        record(home, "Cold", 0);
        record(home, "Flu", 2);
        ListView list = home.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        // The first row uses the green button background, the second the blue one.
        assertTrue(background(list.getChildAt(0), R.drawable.btn_history_green));
        assertTrue(background(list.getChildAt(1), R.drawable.btn_history_blue));
        tap(list.getChildAt(1), "Add checkup");
        Intent intent = started(home);
        // Add checkup on the second row opens AddCheckUpActivity with that record's id, the same
        // disease_id its own checkup was saved under.
        assertEquals(AddCheckUpActivity.class.getName() + sent("addCheckUp").get(1).optString("disease_id"),
                intent.getComponent().getClassName() + intent.getStringExtra(P.id));

        tap(list.getChildAt(1), "Flu");
        DiseaseDetailActivity detail = follow(home);
        waitFor(() -> docs(detail).getChildCount() == 2);
        View d = detail.getWindow().getDecorView(), row = (View) docs(detail).getParent().getParent();
        // date() passes month indexes 2 and 3; picker months start at zero, so they show as 03 and
        // 04. The type reads other with the typed name in brackets.
        assertEquals("Flu|other (Migraine)|2024-03-05|Since spring|2024-04-05|Better", text(d, R.id.diseaseName) + "|" + text(d, R.id.diseaseType)
                + "|" + text(d, R.id.diseaseDate) + "|" + text(d, R.id.diseaseDescription) + "|" + text(row, R.id.checkUpDate) + "|" + text(row, R.id.checkUpRemark));
        // The first Delete is answered No and nothing is sent; only the second, answered Yes,
        // removes an image.
        tap(docs(detail).getChildAt(0), "Delete");
        answer(false);
        tap(docs(detail).getChildAt(0), "Delete");
        assertTrue(sent("deleteCheckUpImage").isEmpty());
        answer(true);
        waitFor(() -> docs(detail).getChildCount() == 1);
        tap(docs(detail).getChildAt(0), "View");
        // The image left is the second one saved, and View opens it by its server address under
        // /images/.
        assertEquals(server.base() + "/images/" + sent("addCheckUp").get(1).optJSONArray("images").optString(1), started(detail).getStringExtra("url"));

        // Counting detail loads first means the refresh must add exactly one more.
        int loads = sent("diseaseDetails").size();
        refresh(detail.findViewById(R.id.refresher));
        waitFor(() -> sent("diseaseDetails").size() == loads + 1);
    }

    @Test
    public void zoomLoadsTheImageAndPinchesAndPansIt() {
        HomeActivity home = signedIn();
        tap(home, "History");
        record(home, "Flu", 1);
        ListView list = home.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        tap(list.getChildAt(0), "Flu");
        DiseaseDetailActivity detail = follow(home);
        waitFor(() -> docs(detail).getChildCount() == 1);
        tap(docs(detail).getChildAt(0), "View");
        ImageView image = follow(detail).findViewById(R.id.zoom_image);
        // Not the 16-px placeholder; Picasso hands images over 200 ms after loading.
        waitAdvancing(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 16);

        // The expected matrix starts from the fitted image and receives the same translate and
        // scale the gestures should apply.
        Matrix expected = new Matrix(image.getImageMatrix());
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 130, 150);
        touch(image, MotionEvent.ACTION_UP, 130, 150);
        // A one-finger drag from (100,100) to (130,150) moves the image by (30,50).
        expected.postTranslate(30, 50);
        assertArrayEquals(values(expected), values(image.getImageMatrix()), 0.001f);
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // Adds pointer index 1 at (150,100): two fingers 50 px apart around (125,100). Moving them
        // to 75 and 175 spreads them to 100 px, a scale of 2 about that midpoint.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100);
        touch(image, MotionEvent.ACTION_MOVE, 75, 100, 175, 100);
        expected.postScale(2, 2, 125, 100);
        assertArrayEquals(values(expected), values(image.getImageMatrix()), 0.001f);
    }

    @Test
    public void addRecordRefusesAMissingOtherNameNameDateOrDescription() {
        HomeActivity home = signedIn();
        tap(home, "History");
        AddDiseaseActivity add = addScreen(home);
        assertEquals(View.VISIBLE, add.findViewById(R.id.otherDiseaseName).getVisibility());
        // Missing fields are refused one at a time in form order: other name, then record name,
        // date and description.
        refused(add, "Next", "Please type other health issue name.");
        type(add, R.id.otherDiseaseName, "Migraine");
        refused(add, "Next", "Please enter health record.");
        type(add, R.id.diseaseName, "Flu");
        refused(add, "Next", "Please enter date.");
        date(add, R.id.editDate, 2);
        refused(add, "Next", "Please enter description.");
        assertTrue(sent("addDisease").isEmpty());
        ((Spinner) add.findViewById(R.id.diseaseSpinner)).setSelection(0);
        idle();
        assertEquals(View.GONE, add.findViewById(R.id.otherDiseaseName).getVisibility());
    }

    @Test
    public void addCheckupRefusesAMissingDateOrRemark() {
        HomeActivity home = signedIn();
        tap(home, "History");
        AddCheckUpActivity check = follow(fill(home, "Flu"));
        // The date is checked before the remark.
        refused(check, "Save", "Please select date.");
        date(check, R.id.checkUpDate, 3);
        refused(check, "Save", "Please enter remark.");
        assertTrue(sent("addCheckUp").isEmpty());
    }

    /** The add screen with the "Other" type picked. */
    private static AddDiseaseActivity addScreen(HomeActivity home) {
        tap(home, "Add record");
        AddDiseaseActivity add = follow(home);
        Spinner types = add.findViewById(R.id.diseaseSpinner);
        // Waits until the spinner holds its four types, then picks index 3, the one that shows the
        // other-name field.
        waitFor(() -> types.getCount() == 4);
        types.setSelection(3);
        idle();
        return add;
    }

    private static AddDiseaseActivity fill(HomeActivity home, String name) {
        AddDiseaseActivity add = addScreen(home);
        type(add, R.id.otherDiseaseName, "Migraine");
        type(add, R.id.diseaseName, name);
        date(add, R.id.editDate, 2);
        type(add, R.id.diseaseDescription, "Since spring");
        tap(add, "Next");
        return add;
    }

    private AddCheckUpActivity checkup(AddDiseaseActivity add, int images) {
        AddCheckUpActivity check = follow(add);
        date(check, R.id.checkUpDate, 3);
        type(check, R.id.remark, "Better");
        LinearLayout docs = check.findViewById(R.id.list_docs);
        for (int i = 0; i < images; i++) {
            // Moves the clock one second before each pick, so the picks happen at distinct times.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            tap(check, "Add image");
            pickImage(check, Color.BLUE);
            // After image i + 1 the list holds i + 2 children; n is a final copy the lambda can
            // capture.
            int n = i + 2;
            waitFor(() -> docs.getChildCount() == n);
        }
        return check;
    }

    private void record(HomeActivity home, String name, int images) {
        AddDiseaseActivity add = fill(home, name);
        AddCheckUpActivity check = checkup(add, images);
        tap(check, "Save");
        waitFor(check::isFinishing);
        // Returns to Home with the add screen's result, so the history list reloads before the
        // next record.
        back(home, add);
    }

    /** Leaves the add screen; the host hands its result to Home. */
    private static void back(HomeActivity home, AddDiseaseActivity add) {
        tap(add, "Back");
        shadowOf(home).receiveResult(new Intent(home, AddDiseaseActivity.class), shadowOf(add).getResultCode(), null);
        idle();
    }

    private static void date(Activity activity, int id, int month) {
        activity.findViewById(id).performClick();
        idle();
        // The click opens a DatePickerDialog; the newest dialog is set to day 5 of the given month
        // and confirmed with its positive button.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, month, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static LinearLayout docs(DiseaseDetailActivity detail) {
        View row = ((LinearLayout) detail.findViewById(R.id.listCheckup)).getChildAt(0);
        // Until a checkup row exists, returns an empty detached layout so waiting predicates read
        // zero children instead of failing on null.
        return row == null ? new LinearLayout(detail) : row.findViewById(R.id.doc_list);
    }

    private static boolean background(View row, int drawable) {
        // Drawables from separate loads are different objects, so their constant states are
        // compared instead.
        return row.getResources().getDrawable(drawable, null).getConstantState().equals(row.findViewById(R.id.btn_disease).getBackground().getConstantState());
    }

    private static float[] values(Matrix matrix) {
        // The 3x3 matrix flattens into nine floats, compared within a small tolerance.
        float[] v = new float[9];
        matrix.getValues(v);
        return v;
    }

    /** Ends a pull to refresh as the layout does after its animation (no frames here). */
    private static void refresh(SwipeRefreshLayout layout) throws Exception {
        // Reads the private listener field by reflection and calls onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static void touch(View view, int action, float... xy) {
        // Coordinates come as x,y pairs, one per pointer; each pointer id equals its index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (props[i] = new MotionEvent.PointerProperties()).id = i;
            (coords[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state, flags and source are zero and precision is 1, so only action, pointer
        // count and coordinates vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }
}
