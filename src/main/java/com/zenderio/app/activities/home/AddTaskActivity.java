/*
 * Collects a task's title, description, start and end date-times and a remind flag, then sends
 * them with the stored session id as an 'addTask' request. When the server reports status 1 it
 * returns RESULT_OK to the caller. Picking runs as a chain: startDate or endDate sets isStart,
 * forDate shows a date picker, and its result opens forTime's time picker for the same side.
 * isStart, sDate and the start hour and minute are shared across these dialogs, so the start must
 * be picked before the end. A rejected or cancelled time clears that side through clearPicked.
 */
package com.zenderio.app.activities.home;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;
import com.zenderio.app.common.RequestModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddTaskActivity extends AppCompatActivity implements Api.OnLoadingListener, Api.OnErrorListener, Api.OnSuccessListener {

    private LoadingDialog loadingDialog;
    /**
     * Which side the open pickers fill, true for start and false for end; it stays set from the
     * button press until the time picker closes.
     */
    private boolean isStart;
    /**
     * Holds the picked day plus the clock time at the moment of picking, not the chosen time.
     */
    private Date sDate;
    private Date eDate;
    /**
     * The chosen 24-hour start and end times, compared when the end falls on the start's day.
     */
    private int sHour;
    private int sMin;
    private int eHour;
    private int eMin;
    /**
     * Empty until a side's date is chosen; onNext refuses to send while either is empty. Once the
     * time is picked, each holds 'yyyy-MM-dd  H:m', the form sent to the API.
     */
    private String startDateAndTime = "", endDateAndTime = "";
    /**
     * Scratch value holding the last formatted date, overwritten on each pick.
     */
    private String dateForApi = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task);

        loadingDialog = new LoadingDialog(this, false);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Checks run in order: connectivity, non-empty title, non-empty description, then both
     * date-times; the request is sent only when all pass, and its outcome reaches onLoading,
     * onError and onSuccess.
     */
    public void onNext(View view) {

        if (!C.isInternetAvailable(this)) {

            H.showMessage(this, "Check your internet connection.");
            return;
        }

        String title = ((EditText) findViewById(R.id.taskTitle)).getText().toString();

        if (title.isEmpty()) {

            H.showMessage(this, "Please enter task title.");
            findViewById(R.id.taskTitle).requestFocus();
            return;
        }

        String description = ((EditText) findViewById(R.id.taskDescription)).getText().toString();

        if (description.isEmpty()) {

            H.showMessage(this, "Please enter description.");
            findViewById(R.id.taskDescription).requestFocus();
            return;
        }

        if (startDateAndTime.isEmpty()) {

            H.showMessage(this, "Please select start date.");
            return;
        }

        if (endDateAndTime.isEmpty()) {

            H.showMessage(this, "Please select end date.");
            return;
        }

        Json json = new Json();
        // The session id that LoginActivity saved identifies the user to the server.
        json.addString(P.session_id, Session.newInstance(this).getString(P.session_id));
        json.addString(P.title, title);
        json.addString(P.description, description);
        json.addString(P.start_date, startDateAndTime);
        json.addString(P.end_date, endDateAndTime);

        // The checkbox state is sent as the string '1' or '0'.
        if (((CheckBox)findViewById(R.id.remind_me)).isChecked()) {

            json.addString(P.remind_me, "1");
        } else {

            json.addString(P.remind_me, "0");
        }

        RequestModel requestModel = RequestModel.newRequestModel("addTask");
        requestModel.addJSON(P.data, json);

        Api.newApi(this, "https://api.example/app/web_services/api")
                .addJson(requestModel)
                .onLoading(this)
                .onError(this)
                .onSuccess(this)
                .run("add task activity");
    }

    public void onBack(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void startDate(View view) {
        isStart = true;
        forDate();
    }

    public void endDate(View view) {
        isStart = false;
        forDate();
    }

    /**
     * The listener builds a calendar for the chosen day from the current moment, so it keeps
     * today's clock time. It formats the day as dd/MM/yyyy into the matching side's string, then
     * opens the time picker with that calendar.
     */
    public void forDate() {
        final Calendar c = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener date =
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",
                                Locale.US);
                        // Storing the date alone makes the side non-empty before a time exists;
                        // cancelling or rejecting the time empties it again through clearPicked.
                        if (isStart) {
                            startDateAndTime = sdf.format(calendar.getTime()).toString();

                            dateForApi = sdf.format(calendar.getTime()).toString();
                            forTime(calendar);
                        }

                        if (!isStart) {
                            dateForApi = sdf.format(calendar.getTime()).toString();
                            endDateAndTime = sdf.format(calendar.getTime()).toString();
                            forTime(calendar);
                        }
                    }

                };
        DatePickerDialog dialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth, date, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The picker holds the day at midnight: a minimum later than that throws, so today starts at 00:00.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        dialog.getDatePicker().setMinDate(c.getTimeInMillis());
        // The transparent window background leaves only the Holo-styled picker visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Records the picked day in sDate or eDate, then opens a 12-hour time picker.
     */
    public void forTime(final Calendar c) {

        if (isStart) {
            sDate = c.getTime();
        } else {
            eDate = c.getTime();
        }


        final Date selectedTime = c.getTime();
        // The calendar kept the clock time of the pick, so hour and min are the current hour and
        // minute; they seed the picker and set the earliest time allowed for today.
        final int hour = selectedTime.getHours();
        final int min = selectedTime.getMinutes();

        final int selectedDate = selectedTime.getDate();
        // getMonth is zero-based and getYear counts from 1900; these values are only logged.
        int selectedMonth = selectedTime.getMonth();
        int selectedYear = selectedTime.getYear();

        Log.e("selectedTimeIs", hour + "\t" + min);
        Log.e("selectedDateIs", "" + selectedDate);
        Log.e("selectedMonthIs", "" + selectedMonth);
        Log.e("selectedYearIs", "" + selectedYear);


        TimePickerDialog mTimePicker = new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                if (isStart) {
                    sHour = selectedHour;
                    sMin = selectedMinute;
                } else {
                    eHour = selectedHour;
                    eMin = selectedMinute;

                    // An end time picked before any start date is refused, and the end side is
                    // cleared.
                    if (sDate == null) {
                        H.showMessage(AddTaskActivity.this, "Enter start date and time first");
                        clearPicked();
                        return;
                    }

                    // On the start's day the end must not come before the start: with start 14:30,
                    // an end of 14:10 is rejected and 14:30 is accepted.
                    if (sDate.getDate() == eDate.getDate() && sDate.getMonth() == eDate.getMonth() && sDate.getYear() == eDate.getYear()) {
                        if (sHour > eHour || (sHour == eHour && sMin > eMin)) {
                            H.showMessage(AddTaskActivity.this, "Please select right end time");
                            clearPicked();
                            return;
                        }
                    }
                }

                Date systemTime = new Date();

                Log.e("asdf", systemTime.getDate() + " " + systemTime.getMonth() + " " + systemTime.getYear());

                // A time earlier than now is not allowed for today's date
                if (systemTime.getYear() == selectedTime.getYear() && systemTime.getMonth() == selectedTime.getMonth() && systemTime.getDate() == selectedTime.getDate()) {
                    // At 10:20 today, 9:50 fails on the hour and 10:15 on the minute, while 10:20
                    // and later pass; other days accept any time.
                    if (selectedHour < hour) {
                        H.showMessage(AddTaskActivity.this, "Please select right time");
                        clearPicked();
                        return;
                    } else if (selectedHour == hour && selectedMinute < min) {
                        H.showMessage(AddTaskActivity.this, "Please select right time");
                        clearPicked();
                        return;

                    }
                }

                String timeIs = "";
                int displayHour = selectedHour;
                // 12 stays 12 and 13 to 23 drop by 12, so 14:30 reads '2:30PM' and 9:30 reads
                // '9:30AM'; minutes are not zero-padded.
                if (selectedHour >= 12) {

                    if (selectedHour > 12) {
                        displayHour = selectedHour - 12;
                    }
                    timeIs = displayHour + ":" + selectedMinute + "PM";
                } else {
                    timeIs = selectedHour + ":" + selectedMinute + "AM";
                }


                if (isStart) {

                    // The 12-hour time is appended to the dd/MM/yyyy text and shown in the start
                    // field before the string is rebuilt in yyyy-MM-dd form.
                    startDateAndTime += ("   " + timeIs);
                    ((EditText) findViewById(R.id.startDate)).setText(startDateAndTime);


                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                            Locale.US);

                    dateForApi = sdf.format(c.getTime()).toString();

                    // The field shows the 12-hour time; the value sent to the API uses 24-hour time
                    startDateAndTime = dateForApi + "  " + selectedHour + ":" + selectedMinute;
                }

                if (!isStart) {

                    if (sDate == null) {
                        H.showMessage(AddTaskActivity.this, "Enter start date and time first");
                        return;
                    }

                    // Both dates carry the clock time of their picks, so this rejects an end day
                    // earlier than the start day.
                    if (sDate.after(eDate)) {
                        H.showMessage(AddTaskActivity.this, "Enter valid date");
                        clearPicked();
                        return;
                    }

                    // Same two steps as the start: display text first, then the yyyy-MM-dd string
                    // that onNext sends.
                    endDateAndTime += ("   " + timeIs);
                    ((EditText) findViewById(R.id.endDate)).setText(endDateAndTime);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                            Locale.US);

                    dateForApi = sdf.format(c.getTime()).toString();

                    endDateAndTime = dateForApi + "  " + selectedHour + ":" + selectedMinute;
                }


            }
        }, hour, min, false);
        // Cancelling empties the side's string and field, so onNext asks for that date again.
        mTimePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearPicked();
            }
        });
        mTimePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mTimePicker.show();
    }

    /**
     * Forgets the date and time being picked, so that no date without its time is sent.
     */
    private void clearPicked() {
        // Only the side named by isStart is cleared; sDate, eDate and the stored hours keep their
        // values.
        if (isStart) {
            startDateAndTime = "";
            ((EditText) findViewById(R.id.startDate)).setText("");
        } else {
            endDateAndTime = "";
            ((EditText) findViewById(R.id.endDate)).setText("");
        }
    }

    @Override
    public void onError() {
        H.showMessage(this, "Failed to add new task");
    }

    @Override
    public void onLoading(boolean isLoading) {
        // true shows 'Adding new task...' and false dismisses it.
        if (isLoading) {

            loadingDialog.show("Adding new task...");
        } else {

            loadingDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(Json response) {

        // Runs on every response, before the status check.
        C.checkErrors(this, response);

        // Status 1 returns RESULT_OK to the opening activity; any other status shows the server's
        // message and keeps the form filled for another try.
        if (response.getInt(P.status) == 1) {

            H.showMessage(this, "New task added successfully.");
            setResult(RESULT_OK);
            finish();


        } else {

            H.showMessage(this, response.getString(P.msg));
        }
    }
}
