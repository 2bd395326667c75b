package com.alritec.mobile;

import static com.alritec.mobile.Host.assertStatus;
import static com.alritec.mobile.Host.button;
import static com.alritec.mobile.Host.click;
import static com.alritec.mobile.Host.document;
import static com.alritec.mobile.Host.pick;
import static com.alritec.mobile.Host.savedNote;
import static com.alritec.mobile.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import notesserver.NotesServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AI summary through the notes service stand-in, and the PPTX export of a summary. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {
    @Before
    public void startService() throws Exception {
        NotesServer.start();
    }

    @Test
    public void summaryHasSectionsAndTurnsOnPptxExport() throws Exception {
        MainActivity activity = Host.workspace();
        pick(activity, "导入音视频／文本", document(activity, "例会.txt",
                "今天讨论新版本。预算定为 30 万元。谁负责验收？界面改为绿色。".getBytes(StandardCharsets.UTF_8)));
        assertFalse(button(activity, "导出 PPTX").isEnabled());
        click(activity, "生成 AI 总结");
        settle(activity);
        assertStatus(activity, "总结已保存。");
        assertEquals("今天讨论新版本。\n\n关键要点\n• 预算定为 30 万元。\n• 界面改为绿色。"
                        + "\n\n数字与日期\n• 预算定为 30 万元。\n\n待确认事项\n• 谁负责验收？",
                savedNote(activity).getString("summary"));
        assertTrue(button(activity, "导出 PPTX").isEnabled());
    }

    @Test
    public void longTranscriptGoesInChunksAndBlankTranscriptIsRefused() throws Exception {
        char[] filler = new char[5_999];
        Arrays.fill(filler, '字');
        String first = "第一块开头。" + new String(filler, 6, filler.length - 6) + "\n";
        String second = "第二块开头。" + new String(filler, 0, 5_000);
        String summary = NotesTools.summarize(first + second, Host.KEY);
        assertTrue(summary.startsWith("第一块开头。\n\n"));
        assertTrue(summary.contains("\n\n第二块开头。\n\n"));

        try {
            NotesTools.summarize(" \n\t ", "no key");
            fail();
        } catch (IOException expected) {
            assertEquals("请先录音、导入音视频或输入转写文字。", expected.getMessage());
        }
    }

    @Test
    public void exportsSummaryAsPptxWithOneSlidePerSection() throws Exception {
        MainActivity activity = Host.start();
        String title = "A&B <草稿> \"终版\"";
        File dir = Host.writeNote(activity, 1_700_000_000_000L, title, "原文",
                "会议确定了预算。\n\n关键要点\n• 预算 30 万元\n• 5 月 1 日发布\n\n待确认事项\n• 谁负责\u0001测试？",
                0, null);
        Host.openNote(activity, dir);
        File target = new File(Host.Documents.folder(activity), "导出.pptx");
        pick(activity, "导出 PPTX", document(activity, target.getName(), new byte[0]));
        assertStatus(activity, "已导出可编辑的 PPTX。");

        List<List<String>> slides = slides(target);
        assertEquals(Arrays.asList(
                Arrays.asList(title),
                Arrays.asList(title, "会议确定了预算。"),
                Arrays.asList("关键要点", "• 预算 30 万元", "• 5 月 1 日发布"),
                Arrays.asList("待确认事项", "• 谁负责测试？")), slides);
    }

    /** Each slide's paragraphs' text, in slide order. */
    private static List<List<String>> slides(File pptx) throws Exception {
        TreeMap<Integer, List<String>> slides = new TreeMap<>();
        Pattern text = Pattern.compile("<a:t>(.*?)</a:t>");
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pptx))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Matcher name = Pattern.compile("ppt/slides/slide(\\d+)\\.xml").matcher(entry.getName());
                if (!name.matches()) continue;
                List<String> paragraphs = new ArrayList<>();
                Matcher found = text.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                while (found.find()) {
                    paragraphs.add(found.group(1).replace("&lt;", "<").replace("&gt;", ">")
                            .replace("&quot;", "\"").replace("&amp;", "&"));
                }
                slides.put(Integer.parseInt(name.group(1)), paragraphs);
            }
        }
        return new ArrayList<>(slides.values());
    }
}
