/*
 * Drives MainActivity through Host's helpers to check the activation screen: its prompts, its
 * handling of an empty, a short and a full key, and that an unreadable stored activation is
 * removed from preferences on start.
 */
package com.alritec.mobile;

import static com.alritec.mobile.Host.button;
import static com.alritec.mobile.Host.click;
import static com.alritec.mobile.Host.settle;
import static com.alritec.mobile.Host.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.List;

import notesserver.NotesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence check on start: the notes service stand-in refuses every key. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Test
    public void startShowsActivationAndEveryKeyIsRefused() throws Exception {
        // Started before the activity is built, so it is running by the time the full key is
        // checked below.
        NotesServer.start();
        MainActivity activity = Host.start();
        assertTrue(texts(activity).contains("请输入提供者为本机分配的密码。"));
        assertTrue(texts(activity).contains("激活听记 AI"));

        // With an empty field the prompt stays in place even after the worker has settled.
        click(activity, "验证并打开");
        settle(activity);
        assertTrue(texts(activity).contains("请输入提供者为本机分配的密码。"));

        EditText key = Host.views(activity, EditText.class).get(0);
        key.setText("sk-tingji-short");
        click(activity, "验证并打开");
        // Refused at once, before any request: the button stays enabled.
        assertTrue(texts(activity).contains("请输入提供者签发的完整听记 AI 密钥。"));
        assertTrue(button(activity, "验证并打开").isEnabled());

        // Host.KEY passes the local check, so settle is needed before the refusal appears; the
        // record button must still be absent afterwards.
        key.setText(Host.KEY);
        click(activity, "验证并打开");
        settle(activity);
        List<String> shown = texts(activity);
        assertTrue(shown.toString(), shown.contains("听记 AI 密钥验证未通过，请联系提供者。"));
        assertTrue(shown.contains("验证并打开"));
        assertFalse(shown.contains("开始录音"));
    }

    @Test
    public void undecryptableStoredKeyIsClearedOnStart() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("tingji", 0);
        // Written into the same preference file and key the app reads on start; the test expects
        // the app to fail to decrypt it, remove it and stay on the activation screen.
        prefs.edit().putString("scoped_activation_v1", "AAAAAAAAAAAAAAAA.AAAAAAAAAAAAAAAAAAAAAA==").commit();
        MainActivity activity = Host.start();
        assertFalse(prefs.contains("scoped_activation_v1"));
        assertTrue(texts(activity).contains("请输入提供者为本机分配的密码。"));
        assertFalse(texts(activity).contains("开始录音"));
    }
}
