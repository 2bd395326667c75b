package com.alritec.mobile;

import static com.alritec.mobile.Host.assertStatus;
import static com.alritec.mobile.Host.button;
import static com.alritec.mobile.Host.click;
import static com.alritec.mobile.Host.confirm;
import static com.alritec.mobile.Host.document;
import static com.alritec.mobile.Host.pick;
import static com.alritec.mobile.Host.savedNote;
import static com.alritec.mobile.Host.texts;
import static com.alritec.mobile.Host.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The text jobs behind the licence check: import, edit, history, export TXT, key change, reopen. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    @Test
    public void importsTextWithByteOrderMarkAndRefusesEmptyFile() throws Exception {
        MainActivity activity = Host.workspace();
        byte[] text = "\uFEFF第一段会议记录。\n第二段。\n".getBytes(StandardCharsets.UTF_8);
        pick(activity, "导入音视频／文本", document(activity, "会议.txt", text));
        assertStatus(activity, "文本已导入，可以生成总结。");
        assertEquals("第一段会议记录。\n第二段。", savedNote(activity).getString("transcript"));
        assertEquals("会议.txt", view(activity, "noteTitle").getText().toString());
        assertTrue(button(activity, "生成 AI 总结").isEnabled());

        pick(activity, "导入音视频／文本", document(activity, "空.md", new byte[0]));
        assertStatus(activity, "处理未完成：选中的文件没有文字。");
    }

    @Test
    public void editSavesTranscriptAndDropsSummary() throws Exception {
        MainActivity activity = Host.start();
        File dir = Host.writeNote(activity, 1_700_000_000_000L, "旧笔记", "原文", "旧总结", 0, null);
        Host.openNote(activity, dir);
        click(activity, "编辑转写");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  改过的原文 ");
        confirm();
        JSONObject saved = savedNote(activity);
        assertEquals("改过的原文", saved.getString("transcript"));
        assertEquals("", saved.getString("summary"));
        assertStatus(activity, "转写已更新。");
        assertFalse(button(activity, "导出 PPTX").isEnabled());
    }

    @Test
    public void historyListsNewestFirstAndOpensOlderNote() throws Exception {
        MainActivity activity = Host.workspace();
        click(activity, "历史记录");
        assertStatus(activity, "还没有历史笔记。");

        Host.writeNote(activity, 1_700_000_000_000L, "较早", "文字", "总结", 0, null);
        Host.writeNote(activity, 1_700_000_500_000L, "较新", "", "", 0, Host.tone(16_000, 3000));
        click(activity, "历史记录");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertArrayEquals(new String[] {"较新  ·  待转写", "较早  ·  已总结"},
                new String[] {items[0].toString(), items[1].toString()});
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("较早", view(activity, "noteTitle").getText().toString());
        assertStatus(activity, "已打开笔记。");
    }

    @Test
    public void exportsTxtWithTitleAndTranscript() throws Exception {
        MainActivity activity = Host.workspace();
        pick(activity, "导入音视频／文本", document(activity, "访谈.txt",
                "受访者谈到交付计划。".getBytes(StandardCharsets.UTF_8)));
        click(activity, "导出 TXT");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("访谈.txt.txt", request.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = document(activity, "导出.txt", "旧内容旧内容旧内容旧内容旧内容旧内容".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(target));
        Host.settle(activity);
        assertStatus(activity, "已导出 TXT。");
        assertEquals("访谈.txt\n\n【转写】\n受访者谈到交付计划。", new String(Files.readAllBytes(
                new File(Host.Documents.folder(activity), "导出.txt").toPath()), StandardCharsets.UTF_8));

        // The activity is recreated while the picker is open: the result reaches the key screen
        // and is exported once the workspace opens.
        click(activity, "导出 TXT");
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        MainActivity recreated = Host.start();
        recreated.onActivityResult(code, android.app.Activity.RESULT_OK,
                new Intent().setData(document(activity, "重建后.txt", null)));
        assertTrue(texts(recreated).contains("激活听记 AI"));
        Host.open(recreated);
        Host.settle(recreated);
        assertStatus(recreated, "已导出 TXT。");
        assertTrue(new File(Host.Documents.folder(activity), "重建后.txt").exists());
    }

    @Test
    public void changeKeyReturnsToActivationScreen() throws Exception {
        MainActivity activity = Host.workspace();
        click(activity, "更换密钥");
        confirm();
        assertTrue(texts(activity).contains("激活听记 AI"));
        assertTrue(texts(activity).contains("请输入提供者为本机分配的密码。"));
        assertFalse(texts(activity).contains("开始录音"));
    }

    @Test
    public void reopensCurrentNoteOnNextStart() throws Exception {
        MainActivity first = Host.workspace();
        pick(first, "导入音视频／文本", document(first, "周报.md", "本周完成接口联调。".getBytes(StandardCharsets.UTF_8)));
        MainActivity next = Host.workspace();
        assertEquals("周报.md", view(next, "noteTitle").getText().toString());
        assertEquals("本周完成接口联调。", view(next, "transcript").getText().toString());
    }
}
