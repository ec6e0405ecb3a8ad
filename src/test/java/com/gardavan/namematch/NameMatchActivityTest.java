/*
 * Robolectric tests drive NameMatchActivity through its two name fields and search button,
 * checking toasts, dialogs and the result views. The empty-name and no-network cases are refused
 * before any progress dialog appears, and the back key brings up an exit confirmation. Two tests
 * send a real request by pointing the JVM's HTTP proxy properties at a local port: either a
 * FortuneServer that answers, or a port with no listener. Each test gets a freshly started
 * activity, and the proxy properties are cleared after each test.
 */
package com.gardavan.namematch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.FortuneServer;

@RunWith(RobolectricTestRunner.class)
public class NameMatchActivityTest {
    private NameMatchActivity activity;

    @Before
    public void start() {
        // setupActivity takes the activity through create, start and resume, so its views exist
        // before any test looks them up.
        activity = Robolectric.setupActivity(NameMatchActivity.class);
    }

    @After
    public void dropProxy() {
        // The proxy properties are JVM-wide, so clearing both stops a port set by one test from
        // carrying over into later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * The id must name a TextView or subclass, such as the EditText inputs; any other view type
     * throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void search(String name1, String name2) {
        ((EditText) activity.findViewById(R.id.n1)).setText(name1);
        ((EditText) activity.findViewById(R.id.n2)).setText(name2);
        // The click runs synchronously on the main thread, so the tests can check toasts and
        // dialogs immediately after this call.
        activity.findViewById(R.id.search).performClick();
    }

    @Test
    public void emptyNamesAreRefusedWithoutARequest() {
        search("", "李四");
        assertEquals("请输入你的名字", ShadowToast.getTextOfLatestToast());
        // The second toast replaces the first as the latest one, so each empty side is asserted
        // right after its own search.
        search("张三", "");
        assertEquals("请输入TA的名字", ShadowToast.getTextOfLatestToast());
        // With no dialog shown at all, no progress dialog was opened and so no request was
        // started.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.resbox).getVisibility());
    }

    @Test
    public void noNetworkIsReported() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands in for being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        search("张三", "李四");
        assertEquals("无法连接网络", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private AlertDialog pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title confirms that the dialog is the app's own exit prompt and not some
        // other alert.
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void backAsksBeforeExiting() {
        pressBack().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the button click posted, so isFinishing reflects the choice made.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        pressBack().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Waits for the worker thread's message, running the main looper meanwhile, then for the worker to end. */
    private void awaitAnswer() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        // This polls at most 100 times at 100 ms each, about 10 seconds, and idles the looper each
        // round so the worker's message can be handled and close the dialog.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads whose class is nested in NameMatchActivity are taken to be its workers, and
            // each is joined so that none outlives the test.
            if (thread.getClass().getEnclosingClass() == NameMatchActivity.class) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void searchShowsTheServersReply() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back through getAddress.
        HttpServer server = FortuneServer.start(0);
        try {
            proxyTo(server.getAddress().getPort());
            search("张三", "李四");
            awaitAnswer();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.resbox).getVisibility());
            String reply = FortuneServer.reply("张三", "李四");
            // The reply looks like "yuanfen=[张三和李四]缘分指数:…", so the text after the first '=' is
            // what the result view should show.
            assertEquals(reply.substring(reply.indexOf('=') + 1), text(R.id.result));
            assertEquals("你的名字:张三", text(R.id.yname));
            assertEquals("TA的名字:李四", text(R.id.tname));
            // The concatenation is empty only if both inputs were cleared.
            assertEquals("", text(R.id.n1) + text(R.id.n2));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedRequestIsReportedAndKeepsTheNames() throws Exception {
        int closedPort;
        // The socket is closed at once, so nothing from this test is listening on that port when
        // the request is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        proxyTo(closedPort);
        search("张三", "李四");
        awaitAnswer();
        assertEquals("查询失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.resbox).getVisibility());
        assertEquals("张三李四", text(R.id.n1) + text(R.id.n2));
    }
}
