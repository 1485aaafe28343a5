/*
 * Adds, lists and deletes reminder tasks through AddTaskActivity and the reminder tab, and checks
 * the dashboard's entry for today. Dates are relative to the current day through day, and expected
 * text is formatted in the US locale from the same calendars. Each date field is answered by a
 * date picker and then by the time picker that follows it. addTask passes the OK result back to
 * Home by hand so Home sees the new task. The form's refusals are checked in the order the form
 * tests them.
 */
package com.zenderio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.ListView;

import com.zenderio.app.activities.home.AddTaskActivity;
import com.zenderio.app.activities.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reminder tab, AddTaskActivity and today's tasks on the dashboard. */
public class ReminderTest extends Steps {

    /**
     * The current moment moved by plus days; the time of day is kept, and the month or year rolls
     * over as needed.
     */
    private static Calendar day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plus);
        return c;
    }

    private static String format(String pattern, Calendar c) {
        // A fixed US locale keeps digits and AM/PM markers the same whatever the device locale.
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    /** Taps a date field and answers its date picker; returns the time picker that follows. */
    private static TimePickerDialog pickDate(Activity add, int field, Calendar day) {
        add.findViewById(field).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as the picker expects, so they pass unchanged.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the date raises the time picker, which is now the latest dialog.
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the date, then answers the time picker (hour < 0 keeps the offered time). */
    private static void pick(Activity add, int field, Calendar day, int hour) {
        TimePickerDialog time = pickDate(add, field, day);
        // The minute is always 5, so hour 10 gives 10:05 and hour 16 gives 4:05 PM.
        if (hour >= 0) time.updateTime(hour, 5);
        time.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void addTask(HomeActivity home, String title, Calendar start, Calendar end, int hour) {
        tap(home, "Add task");
        AddTaskActivity add = follow(home);
        type(add, R.id.taskTitle, title);
        type(add, R.id.taskDescription, title + " notes");
        pick(add, R.id.startDate, start, hour);
        pick(add, R.id.endDate, end, hour);
        // Taps the form's own Add task button, not the one on Home.
        tap((View) add.findViewById(R.id.taskTitle).getParent(), "Add task");
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Passes the OK result back to Home with the add screen's intent, then lets Home handle
        // it.
        shadowOf(home).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void addTwoTasksSeeBothAndDeleteOne() {
        HomeActivity home = signedIn();
        tap(home, "Reminder");
        Calendar d1 = day(1), d2 = day(2), d3 = day(3);
        addTask(home, "Dentist", d1, d2, 10);
        addTask(home, "Blood test", d2, d3, 16);
        // The date is followed by two spaces, then hour and minute unpadded: hour 10 and minute 5
        // are sent as "10:5".
        assertEquals(format("yyyy-MM-dd", d1) + "  10:5", sent("addTask").get(0).optString("start_date"));
        assertEquals(format("yyyy-MM-dd", d2) + "  10:5", sent("addTask").get(0).optString("end_date"));

        final ListView list = home.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        // Row 1 is the second task added.
        View row = list.getChildAt(1);
        assertEquals("Blood test", text(row, R.id.task_title));
        assertEquals("Blood test notes", text(row, R.id.description));
        assertEquals(format("dd/MM/yyyy", d2), text(row, R.id.dashDate));
        // Hour 16 with minute 5 shows as "4:05 PM".
        assertEquals("4:05 PM", text(row, R.id.viewTimeStart));
        assertEquals(format("dd/MM/yyyy", d3), text(row, R.id.dash_date));
        assertEquals("4:05 PM", text(row, R.id.viewTimeEnd));

        // The first Delete belongs to Dentist's row, so Blood test is the task that remains.
        tap(list, "Delete");
        assertEquals("Do you really want to delete ?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        answer(false);
        // Declining the confirmation sends no delete request.
        assertTrue(sent("delete_task").isEmpty());
        tap(list, "Delete");
        answer(true);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Blood test", text(list.getChildAt(0), R.id.task_title));
        assertEquals(1, sent("delete_task").size());
    }

    @Test
    public void addTaskRefusesMissingFieldsAndAnEndBeforeTheStart() {
        // Every refusal here is local, so nothing is sent.
        AddTaskActivity add = open(AddTaskActivity.class);
        View form = (View) add.findViewById(R.id.taskTitle).getParent();
        tap(form, "Add task");
        waitToast("Please enter task title.");
        type(add, R.id.taskTitle, "Dentist");
        tap(form, "Add task");
        waitToast("Please enter description.");
        type(add, R.id.taskDescription, "Check-up");
        tap(form, "Add task");
        waitToast("Please select start date.");
        pick(add, R.id.startDate, day(2), 10);
        tap(form, "Add task");
        waitToast("Please select end date.");

        // End on day 1 falls before the start on day 2: refused, and the end field is cleared.
        pick(add, R.id.endDate, day(1), 11);
        waitToast("Enter valid date");
        assertEquals("", text(add.getWindow().getDecorView(), R.id.endDate));
        // Same day as the start, but 9:05 is before 10:05: refused on the time, the end is cleared
        // and the start is kept.
        pick(add, R.id.endDate, day(2), 9);
        waitToast("Please select right end time");
        assertEquals("", text(add.getWindow().getDecorView(), R.id.endDate));
        assertFalse(text(add.getWindow().getDecorView(), R.id.startDate).isEmpty());
        tap(form, "Add task");
        waitToast("Please select end date.");

        // Cancelling the time picker after choosing a new start date clears the start date too.
        pickDate(add, R.id.startDate, day(3)).cancel();
        idle();
        assertEquals("", text(add.getWindow().getDecorView(), R.id.startDate));
        tap(form, "Add task");
        waitToast("Please select start date.");
        assertTrue(sent("addTask").isEmpty());
        assertFalse(add.isFinishing());
    }

    @Test
    public void aTaskOnTodayShowsOnTheDashboard() {
        HomeActivity home = signedIn();
        final View top = home.findViewById(R.id.topTitle);
        // The dashboard first shows that there is no task for today.
        waitFor(() -> "No appointment for today.".equals(text(top, R.id.topTitle)));
        tap(home, "Reminder");
        // Hour -1 keeps the offered time, so the task starts today.
        addTask(home, "Pharmacy", day(0), day(1), -1);
        tap(home, "Dashboard");
        waitFor(() -> "Pharmacy".equals(text(top, R.id.topTitle)));
        assertEquals("Pharmacy notes", text(home.findViewById(R.id.frame), R.id.topDescription));
    }
}
