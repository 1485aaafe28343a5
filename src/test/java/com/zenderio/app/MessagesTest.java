/*
 * Drives the support chat: the unread badge after sign-in, the message list, sending text, an
 * image or both, the poll that picks up new support messages, and the refusal of empty sends. Rows
 * are built straight from the list's adapter, so checks don't depend on layout, and the main
 * looper's clock is moved on so delayed polls run.
 */
package com.zenderio.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.MessageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages with the support side: the list, polling, sending text and images, the refusal and removing an attachment. */
public class MessagesTest extends Steps {

    private static View row(MessageActivity chat, int position) {
        ListView list = chat.findViewById(R.id.list);
        // Passing no convertView makes the adapter inflate a fresh row for that position.
        return list.getAdapter().getView(position, null, list);
    }

    private static int rows(MessageActivity chat) {
        return ((ListView) chat.findViewById(R.id.list)).getAdapter().getCount();
    }

    private static boolean shown(View row, int id) {
        // Only the view's own visibility counts here, not that of its parents.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Lets the clock run on, as the poll's delays need. */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void supportMessageShowsAndTheUserSendsTextAndImage() {
        server.addUser(NAME, EMAIL, PHONE, PASSWORD);
        server.supportMessage(EMAIL, "1", "Hello from support", null);
        HomeActivity home = signIn(EMAIL, PASSWORD);
        waitFor(() -> "1".equals(text(home.getWindow().getDecorView(), R.id.messageCount)) && home.findViewById(R.id.messageCount).isShown());

        tap(home, "Messages");
        MessageActivity chat = follow(home);
        // The result is set when the chat opens, before any message is read.
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        waitFor(() -> rows(chat) == 1);
        View support = row(chat, 0);
        assertTrue(shown(support, R.id.received) && !shown(support, R.id.sent));
        assertEquals("Hello from support", text(support, R.id.text_rec));

        type(chat, R.id.msg, "I need help");
        tap(chat, "Send");
        waitFor(() -> rows(chat) == 2);
        // Text alone goes out as msg_type 1, and the input is cleared afterwards.
        assertEquals("1", sent("send_message").get(0).optString("msg_type"));
        View mine = row(chat, 1);
        assertTrue(shown(mine, R.id.sent) && !shown(mine, R.id.received));
        assertEquals("I need help", text(mine, R.id.text_sent));
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.msg));

        tap(chat, "Attach");
        pickImage(chat, Color.RED);
        waitFor(() -> chat.findViewById(R.id.sending_image).isShown());
        // A picked image is uploaded at once with image_type 5 and previewed before anything is
        // sent.
        assertEquals("5", sent("uploadImage").get(0).optString("image_type"));
        tap(chat, "Send");
        waitFor(() -> rows(chat) == 3);
        JSONObject image = sent("send_message").get(1);
        // An image alone goes as msg_type 2, and its name points to the red image stored by the
        // upload.
        assertEquals("2", image.optString("msg_type"));
        assertStored(Color.RED, image.optString("image"));
        assertFalse(chat.findViewById(R.id.sending_status).isShown());
        View picture = row(chat, 2);
        assertTrue(shown(picture, R.id.image_sent) && !shown(picture, R.id.text_sent));
        waitAdvancing(() -> ((ImageView) picture.findViewById(R.id.image_sent)).getDrawable() != null);

        server.supportMessage(EMAIL, "3", "Sent you a form", new byte[]{1, 2, 3});
        // After five seconds the poll fetches the new support message, which carries an image.
        later(5000);
        waitFor(() -> rows(chat) == 4);
        View form = row(chat, 3);
        assertTrue(shown(form, R.id.received) && shown(form, R.id.image_rec));
        assertEquals("Sent you a form", text(form, R.id.text_rec));

        tap(home, "Reminder");
        // The badge is gone once the user returns to Dashboard after a second on Reminder.
        later(1000);
        tap(home, "Dashboard");
        waitFor(() -> !home.findViewById(R.id.messageCount).isShown());
    }

    @Test
    public void emptySendIsRefusedAndRemovedImageIsNotSent() {
        signedIn();
        MessageActivity chat = open(MessageActivity.class);
        // Opening the chat loads the list once.
        waitFor(() -> sent("messages").size() == 1);

        tap(chat, "Send");
        assertEquals("Please enter text message or add image.", ShadowToast.getTextOfLatestToast());

        tap(chat, "Attach");
        pickImage(chat, Color.BLUE);
        waitFor(() -> chat.findViewById(R.id.sending_image).isShown());
        // Removing the attachment hides the preview, so a send then counts as empty.
        tap(chat, "Remove");
        assertFalse(chat.findViewById(R.id.sending_status).isShown());
        ShadowToast.reset();
        tap(chat, "Send");
        assertEquals("Please enter text message or add image.", ShadowToast.getTextOfLatestToast());
        assertTrue(sent("send_message").isEmpty());

        tap(chat, "Attach");
        pickImage(chat, Color.GREEN);
        // The removed image was uploaded too, so the new one is the second upload.
        waitFor(() -> sent("uploadImage").size() == 2 && chat.findViewById(R.id.sending_image).isShown());
        type(chat, R.id.msg, "Both");
        tap(chat, "Send");
        waitFor(() -> rows(chat) == 1);
        JSONObject both = sent("send_message").get(0);
        // Text and image together go as msg_type 3 and appear in a single row.
        assertEquals("3", both.optString("msg_type"));
        assertFalse(both.optString("image").isEmpty());
        View row = row(chat, 0);
        assertTrue(shown(row, R.id.text_sent) && shown(row, R.id.image_sent));
        assertEquals("Both", text(row, R.id.text_sent));
    }
}
