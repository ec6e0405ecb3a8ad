package com.gardavan.namematch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NameMatchActivityTest {
    private NameMatchActivity activity;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(NameMatchActivity.class);
    }

    private void search(String name1, String name2) {
        ((EditText) activity.findViewById(R.id.n1)).setText(name1);
        ((EditText) activity.findViewById(R.id.n2)).setText(name2);
        activity.findViewById(R.id.search).performClick();
    }

    @Test
    public void emptyNamesAreRefusedWithoutARequest() {
        search("", "李四");
        assertEquals("请输入你的名字", ShadowToast.getTextOfLatestToast());
        search("张三", "");
        assertEquals("请输入TA的名字", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.resbox).getVisibility());
    }

    @Test
    public void noNetworkIsReported() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        search("张三", "李四");
        assertEquals("无法连接网络", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private AlertDialog pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void backAsksBeforeExiting() {
        pressBack().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        pressBack().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
