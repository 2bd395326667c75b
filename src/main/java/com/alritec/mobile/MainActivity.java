/*
 * Gates a note-taking workspace behind a key check, then records or imports audio, transcribes it
 * offline window by window and asks a remote service for summaries. Slow work goes through runTask
 * onto one single-thread worker: runTask sets busy, and its returned string comes back to the UI
 * thread, where controls() re-derives every button's state from busy, recording and the current
 * Note. Each note is a directory under files/notes holding audio.pcm and note.json. Its frames
 * counter records how many 16-bit samples are already transcribed, so transcription can resume.
 * Picker results that arrive before activation are parked and replayed by openWorkspace.
 */
package com.alritec.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request codes that tell the microphone permission request and the three document pickers
     * apart in onRequestPermissionsResult and onActivityResult.
     */
    private static final int MIC = 20, IMPORT = 21, SAVE_TEXT = 22, SAVE_PPT = 23;
    private static final int MINT = 0xFFE2F3E9, DARK = 0xFF142823, GREEN = 0xFF164E46, MUTED = 0xFF48635A;
    // WINDOW: 24 seconds of 16 kHz mono samples per recognition pass
    private static final int SURFACE = 0xFFF4F8F4, WINDOW = 24 * PcmInput.RATE;
    /**
     * MIME type handed to ACTION_CREATE_DOCUMENT for PPTX exports; TXT exports use text/plain.
     */
    private static final String PPT_MIME =
            "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    /**
     * One thread means key checks, recording, imports, transcription, exports and summaries never
     * overlap and run in submission order; it is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Shared by the UI thread and the worker: the recorder is given recording::get as its
     * keep-going test, so clearing the flag ends a recording, and progress updates are posted only
     * while it is set.
     */
    private final AtomicBoolean recording = new AtomicBoolean();
    /**
     * Both are touched only on the UI thread; destroyed stops posted callbacks from touching a
     * finished activity, and busy stays true from runTask until its result has been posted back.
     */
    private boolean destroyed, busy;
    private SharedPreferences prefs;
    /**
     * Holds the saved key; verifyActivation reads and saves it, and both verifyActivation and
     * runTask clear it when the key is denied.
     */
    private ActivationStore activation;
    /**
     * Set in openWorkspace, so history and newNote must not run before activation succeeds.
     */
    private File history;
    /**
     * Note on screen; null until one is created, read back or picked from history.
     */
    private Note note;

    private TextView status, noteTitle, transcript, summary;
    private Button importFile, exportTxt, exportPpt, mic, summarize;
    private Button retryAsr, edit, openHistory, settings;
    /**
     * Empty while the key screen is showing, which onActivityResult and onRequestPermissionsResult
     * take to mean the workspace is not open; it is also sent with summaries and masked out of
     * error text.
     */
    private String activeKey = "";
    // A picker result that reaches the key screen (the activity was recreated while the picker
    // was open) waits here until openWorkspace.
    private int pendingRequest;
    private Intent pendingResult;

    /**
     * Every launch starts on the key screen and checks the saved key at once, so the workspace
     * never opens without a verification.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(GREEN);
        getWindow().setNavigationBarColor(0xFF112E28);
        prefs = getSharedPreferences("tingji", MODE_PRIVATE);
        activation = new ActivationStore(prefs);
        // Entries under these two names are removed on every launch before anything reads
        // preferences.
        prefs.edit().remove("key").remove("model").apply();
        showActivation("请输入提供者为本机分配的密码。", true);
    }

    /**
     * Runs only after a key has passed; it builds the workspace, reopens the last note and then
     * handles any parked picker result.
     */
    private void openWorkspace(String key) {
        activeKey = key;
        history = new File(getFilesDir(), "notes");
        history.mkdirs();
        String current = prefs.getString("current", "");
        // Only a name in the form newNote creates (13 digits, a hyphen, 8 hex digits) is opened,
        // so the stored value can name nothing else inside the notes directory.
        if (current.matches("[0-9]{13}-[0-9a-f]{8}")) {
            // An unreadable note leaves note null, so the empty new-note view is shown instead.
            try { note = Note.read(new File(history, current)); } catch (Exception ignored) {}
        }
        buildView();
        showNote();
        setStatus("就绪 · 转写在本机完成");
        // Replayed only after buildView, because import and export update the workspace views; the
        // field is cleared before the call so the replay cannot park itself again.
        if (pendingResult != null) {
            Intent data = pendingResult;
            pendingResult = null;
            onActivityResult(pendingRequest, RESULT_OK, data);
        }
    }

    /**
     * Swaps the whole content for the key screen; clearing activeKey marks the workspace closed,
     * and FLAG_SECURE keeps the key out of screenshots and the recents preview until verification
     * succeeds.
     */
    private void showActivation(String result, boolean checkSavedKey) {
        activeKey = "";
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(SURFACE);
        LinearLayout root = column();
        root.setPadding(dp(20), dp(24), dp(20), dp(24));
        scroll.addView(root);

        root.addView(label("示例工作室出品", 13, GREEN));
        TextView heading = label("激活听记 AI", 28, DARK);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setPadding(0, dp(8), 0, dp(8));
        root.addView(heading);
        TextView status = label(result, 15, MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);

        EditText key = new EditText(this);
        key.setSingleLine();
        // Keeps the typed key out of the view's saved instance state.
        key.setSaveEnabled(false);
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        key.setHint("听记 AI 专用密钥");
        key.setContentDescription("听记 AI 专用密钥");
        key.setPadding(dp(12), dp(9), dp(12), dp(9));
        key.setBackground(card(0xFFFFFFFF, 12));
        LinearLayout.LayoutParams keyLp =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        keyLp.setMargins(0, dp(16), 0, dp(8));
        root.addView(key, keyLp);

        Button unlock = action(row(root), "验证并打开", true, null);
        unlock.setOnClickListener(v -> verifyActivation(key, unlock, status, false));
        setContentView(scroll);
        // On launch the stored key is checked straight away, without waiting for input.
        if (checkSavedKey) verifyActivation(key, unlock, status, true);
    }

    /**
     * With savedOnly the field is ignored and the stored key is checked; otherwise a typed key is
     * checked and, if it passes, saved.
     */
    private void verifyActivation(EditText input, Button button, TextView status,
                                  boolean savedOnly) {
        String entered = savedOnly ? "" : input.getText().toString().trim();
        // An empty field falls through to the stored key; a non-empty one must pass the local
        // format check before any network work starts.
        if (!savedOnly && !entered.isEmpty() && !NotesTools.validKey(entered)) {
            status.setText("请输入提供者签发的完整听记 AI 密钥。");
            return;
        }
        // Input stays disabled while the worker runs and is re-enabled only on failure.
        input.setEnabled(false);
        button.setEnabled(false);
        status.setText("正在验证听记 AI 密钥…");
        worker.execute(() -> {
            // The key is read off the UI thread; an empty entry means the stored key is used.
            String stored = entered.isEmpty() ? activation.read() : entered;
            String error;
            if (stored.isEmpty()) {
                error = "请输入提供者为本机分配的密码。";
            } else {
                try {
                    NotesTools.checkKey(stored);
                    // Only a newly typed key is saved; a stored key that passes is left as it is.
                    if (!entered.isEmpty()) {
                        try {
                            activation.save(stored);
                            error = "";
                        } catch (Exception privateStorageUnavailable) {
                            error = "无法保存本机激活信息，请检查手机存储后重试。";
                        }
                    } else {
                        error = "";
                    }
                } catch (NotesTools.ActivationDenied denied) {
                    // A denied stored key is cleared so the next launch does not retry it; a
                    // denied typed key leaves the stored one untouched.
                    if (entered.isEmpty()) activation.clear();
                    error = denied.getMessage();
                } catch (Exception cannotVerify) {
                    // Any other failure, such as no network, keeps the stored key for a later
                    // retry.
                    error = "无法验证密钥。请检查网络后重试，或联系提供者。";
                }
            }
            String openKey = stored;
            String result = error;
            runOnUiThread(() -> {
                // The activity may have finished while the check ran; its views must not be
                // touched then.
                if (destroyed) return;
                if (result.isEmpty()) {
                    // The field is emptied before the workspace replaces the screen.
                    input.setText("");
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    openWorkspace(openKey);
                } else {
                    input.setEnabled(true);
                    button.setEnabled(true);
                    status.setText(result);
                }
            });
        });
    }

    /**
     * Creates the workspace and assigns the view fields that showNote, controls and setStatus use,
     * so it must run before any of them.
     */
    private void buildView() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(SURFACE);
        LinearLayout root = column();
        root.setPadding(dp(16), dp(14), dp(16), dp(24));
        scroll.addView(root);

        LinearLayout hero = column();
        hero.setPadding(dp(16), dp(14), dp(16), dp(14));
        hero.setBackground(card(GREEN, 16));
        hero.addView(label("示例工作室出品", 13, 0xFFDEFFF1));
        TextView title = label("听记 AI", 28, 0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        hero.addView(title);
        hero.addView(label("录音、离线转写与 AI 总结", 15, 0xFFDEFFF1));
        root.addView(hero);

        status = label("", 14, MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(dp(2), dp(10), 0, dp(4));
        root.addView(status);

        LinearLayout inputs = row(root);
        mic = action(inputs, "开始录音", true, this::micClick);
        importFile = action(inputs, "导入音视频／文本", false, this::chooseImport);

        LinearLayout utility = row(root);
        openHistory = action(utility, "历史记录", false, this::showHistory);
        settings = action(utility, "更换密钥", false, this::showSettings);

        noteTitle = label("", 18, DARK);
        noteTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        noteTitle.setPadding(dp(2), dp(16), 0, dp(4));
        root.addView(noteTitle);

        LinearLayout transcriptActions = row(root);
        retryAsr = action(transcriptActions, "继续离线转写", false, this::retryTranscription);
        edit = action(transcriptActions, "编辑转写", false, this::editTranscript);
        transcript = textCard(root, "转写");

        summarize = action(row(root), "生成 AI 总结", true, this::startSummary);
        summary = textCard(root, "AI 总结");

        LinearLayout exports = row(root);
        exportTxt = action(exports, "导出 TXT", false, () -> chooseExport(false));
        exportPpt = action(exports, "导出 PPTX", false, () -> chooseExport(true));

        TextView footnote = label("录音时请保持应用在前台。生成总结时，听记 AI 服务会将转写文字交给 DeepSeek 整理。",
                13, MUTED);
        footnote.setPadding(dp(2), dp(12), dp(2), 0);
        root.addView(footnote);
        setContentView(scroll);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Adds a horizontal row that fills the parent's width; buttons placed in it by action split
     * that width evenly.
     */
    private LinearLayout row(LinearLayout parent) {
        LinearLayout value = new LinearLayout(this);
        value.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(value, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return value;
    }

    private GradientDrawable card(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView label(String text, int size, int color) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextSize(size);
        value.setTextColor(color);
        return value;
    }

    /**
     * Width 0 with weight 1 gives every button in a row an equal share; the two colour lists give
     * disabled buttons a grey look, and a null task leaves the click handler to the caller, as the
     * unlock button does.
     */
    private Button action(LinearLayout parent, String text, boolean primary, Runnable task) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setMinHeight(dp(48));
        button.setPadding(dp(5), 0, dp(5), 0);
        button.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {0xFF58665F, primary ? 0xFFFFFFFF : GREEN}));
        button.setBackgroundTintList(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {0xFFE5EBE6, primary ? GREEN : MINT}));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        parent.addView(button, params);
        if (task != null) button.setOnClickListener(v -> task.run());
        return button;
    }

    /**
     * Returns the body TextView, not the card, so callers fill in text; the body is selectable so
     * users can copy transcripts and summaries.
     */
    private TextView textCard(LinearLayout parent, String heading) {
        LinearLayout card = column();
        card.setBackground(card(0xFFFFFFFF, 13));
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView title = label(heading, 15, GREEN);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(title);
        TextView body = label("", 15, DARK);
        body.setTextIsSelectable(true);
        body.setPadding(0, dp(6), 0, 0);
        card.addView(body);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(7), 0, dp(7));
        parent.addView(card, params);
        return body;
    }

    /**
     * Converts density-independent pixels to pixels, rounded; at density 2.75, dp(16) gives 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Placeholders are shown for a missing note or empty fields, then controls() refreshes the
     * buttons.
     */
    private void showNote() {
        if (note != null) {
            noteTitle.setText(note.title);
            transcript.setText(note.transcript.isEmpty() ? "尚无转写文字。" : note.transcript);
            summary.setText(note.summary.isEmpty() ? "完成转写后可生成总结。" : note.summary);
        } else {
            noteTitle.setText("新笔记");
            transcript.setText("开始录音，或导入已有音频、视频和文字。");
            summary.setText("总结会随笔记保存在本机。");
        }
        controls();
    }

    /**
     * Button states depend only on busy, recording and the current note, so this must be called
     * after any of them changes.
     */
    private void controls() {
        boolean active = recording.get();
        boolean hasTranscript = note != null && !note.transcript.trim().isEmpty();
        boolean hasSummary = note != null && !note.summary.trim().isEmpty();
        mic.setText(active ? "停止并转写" : "开始录音");
        // While recording, busy is true but the mic stays enabled, because it is now the stop
        // button.
        mic.setEnabled(!busy || active);
        importFile.setEnabled(!busy);
        openHistory.setEnabled(!busy);
        settings.setEnabled(!busy);
        // Audio is stored as 2-byte samples, so half the file length is its sample count; a
        // 96000-byte file holds 48000 samples, and retry is offered while frames is below that.
        retryAsr.setEnabled(!busy && note != null && note.frames < note.audio().length() / 2L);
        edit.setEnabled(!busy && hasTranscript);
        summarize.setEnabled(!busy && hasTranscript);
        exportTxt.setEnabled(!busy && (hasTranscript || hasSummary));
        exportPpt.setEnabled(!busy && hasSummary);
    }

    private void setStatus(String text) { status.setText(text); }

    /**
     * Safe to call from the worker; the text is applied on the UI thread, and only while the
     * activity is alive.
     */
    private void progress(String text) {
        runOnUiThread(() -> { if (!destroyed) setStatus(text); });
    }

    /**
     * Marks the screen busy before submitting so no second task can start from a button; the
     * task's returned string becomes the status line.
     */
    private void runTask(String initial, Task task) {
        busy = true;
        setStatus(initial);
        controls();
        worker.execute(() -> {
            String result;
            boolean locked = false;
            try {
                result = task.run();
            } catch (NotesTools.ActivationDenied denied) {
                activation.clear();
                result = denied.getMessage();
                locked = true;
            } catch (Exception | LinkageError failure) {
                String reason = failure.getMessage();
                result = "处理未完成" + (reason == null || reason.isEmpty() ? "。" : "：" + reason);
                // Never show the activation key inside an error message
                String sensitive = activeKey;
                if (!sensitive.isEmpty()) result = result.replace(sensitive, "••••");
            }
            // Cleared after every task, so a recording that ends by failure also leaves the mic
            // showing its start label.
            recording.set(false);
            boolean activationLocked = locked;
            String completed = result;
            runOnUiThread(() -> {
                if (destroyed) return;
                // Undoes the keep-screen-on flag that startRecording adds.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                busy = false;
                if (activationLocked) {
                    showActivation(completed, false);
                } else {
                    showNote();
                    setStatus(completed);
                }
            });
        });
    }

    private void micClick() {
        if (recording.get()) {
            stopRecording();
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MIC);
        } else {
            startRecording();
        }
    }

    /**
     * Ignored when the workspace is not open, for example after the activity was recreated onto
     * the key screen.
     */
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code != MIC || activeKey.isEmpty()) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startRecording();
        else setStatus("未授予麦克风权限。你仍然可以导入音视频。");
    }

    /**
     * A fresh note is created first, so each recording gets its own directory and audio.pcm; if
     * that fails, the previous note stays current.
     */
    private void startRecording() {
        if (busy || destroyed) return;
        try {
            setCurrent(newNote("录音 " + timestamp("MM-dd HH:mm")));
        } catch (Exception unavailable) {
            setStatus("无法创建录音，请检查可用存储空间。");
            return;
        }
        // Captured so the task keeps writing to this note even if the user opens another one
        // meanwhile.
        Note target = note;
        recording.set(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        runTask("正在启动麦克风…", () -> {
            PcmInput.record(target.audio(), recording::get, seconds ->
                    { if (recording.get()) progress("正在录音  " + duration(seconds)); });
            // Fewer than 8000 bytes (4000 samples) counts as too short to transcribe.
            if (target.audio().length() < 8000L) return "录音太短，请重试。";
            return transcribe(target);
        });
    }

    /**
     * getAndSet lets only the first stop update the screen; the recording loop then returns, and
     * the same worker task goes on to transcribe.
     */
    private void stopRecording() {
        if (recording.getAndSet(false)) {
            setStatus("正在结束录音，随后自动离线转写…");
            controls();
        }
    }

    /**
     * Leaving the foreground ends recording, and the task then transcribes what was captured.
     */
    @Override protected void onPause() {
        stopRecording();
        super.onPause();
    }

    /**
     * shutdown lets a running task finish; its posted callbacks see destroyed and do nothing.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        recording.set(false);
        worker.shutdown();
        super.onDestroy();
    }

    private void chooseImport() {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        request.setType("*/*");
        request.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] {"audio/*", "video/*", "text/*"});
        startActivityForResult(request, IMPORT);
    }

    private void chooseExport(boolean powerPoint) {
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        request.setType(powerPoint ? PPT_MIME : "text/plain");
        // Control characters and \ / : * ? " < > | become underscores, so "会议: A/B" is suggested
        // as "会议_ A_B".
        String safeName = note.title.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_");
        request.putExtra(Intent.EXTRA_TITLE,
                safeName + (powerPoint ? ".pptx" : ".txt"));
        startActivityForResult(request, powerPoint ? SAVE_PPT : SAVE_TEXT);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers and results without a URI are ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        // The key screen is showing, so the result waits for openWorkspace.
        if (activeKey.isEmpty()) { pendingRequest = request; pendingResult = data; return; }
        Uri uri = data.getData();
        if (request == IMPORT) importUri(uri);
        if (request == SAVE_TEXT || request == SAVE_PPT) {
            // The note current when the result arrives is exported; with none there is nothing to
            // write.
            Note target = note;
            if (target == null) return;
            runTask("正在导出…", () -> {
                // Mode "wt" truncates the chosen document, so an overwritten file does not keep
                // old trailing bytes.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException("目标文件不可写。");
                    if (request == SAVE_PPT) NotesTools.writePptx(out, target.title, target.summary);
                    else {
                        String text = target.title + "\n\n【转写】\n" + target.transcript
                                + (target.summary.isEmpty() ? "" : "\n\n【AI 总结】\n" + target.summary);
                        out.write(text.getBytes(StandardCharsets.UTF_8));
                    }
                }
                return request == SAVE_PPT ? "已导出可编辑的 PPTX。" : "已导出 TXT。";
            });
        }
    }

    /**
     * A file counts as text by its MIME type or a .txt or .md name and becomes the transcript
     * directly; anything else is decoded to PCM and transcribed.
     */
    private void importUri(Uri uri) {
        String filename = displayName(uri);
        String lower = filename.toLowerCase(Locale.ROOT);
        String type = getContentResolver().getType(uri);
        boolean transcriptImport = (type != null && type.startsWith("text/"))
                || lower.endsWith(".txt") || lower.endsWith(".md");
        try {
            setCurrent(newNote(filename));
        } catch (Exception unavailable) {
            setStatus("无法保存新笔记，请检查可用存储空间。");
            return;
        }
        Note target = note;
        runTask(transcriptImport ? "正在读取文本…" : "正在读取音轨…", () -> {
            if (transcriptImport) {
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("无法读取文件。");
                    // Reading stops with an error past 2 MiB, and surrounding whitespace is
                    // trimmed before the empty check.
                    String imported = readText(input, 2_097_152).trim();
                    if (imported.isEmpty()) throw new IOException("选中的文件没有文字。");
                    target.transcript = imported;
                    target.save();
                }
                return "文本已导入，可以生成总结。";
            }
            // Decoding goes to import.part and is moved into place, so audio.pcm only appears once
            // decoding has finished; a leftover part file is deleted either way.
            File temporary = new File(target.dir, "import.part");
            try {
                PcmInput.decode(getApplicationContext(), uri, temporary, seconds ->
                        progress("正在提取音轨  " + duration(seconds)));
                Files.move(temporary.toPath(), target.audio().toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                if (temporary.exists()) temporary.delete();
            }
            return transcribe(target);
        });
    }

    /**
     * Uses the provider's display name, keeping its last 120 characters so the extension survives;
     * a 150-character name keeps characters 30 to 149. A missing, blank or failing lookup gives a
     * timestamped name.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String name = cursor.getString(0);
                if (!name.trim().isEmpty()) return name.length() > 120
                        ? name.substring(name.length() - 120) : name;
            }
        } catch (Exception ignored) {}
        return "导入 " + timestamp("MM-dd HH:mm");
    }

    private void retryTranscription() {
        Note target = note;
        if (target == null) return;
        runTask("准备继续转写…", () -> transcribe(target));
    }

    /**
     * Continues from the saved frames count in windows of up to WINDOW samples, saving after each
     * window so an interrupted run resumes where it stopped.
     */
    private String transcribe(Note target) throws Exception {
        long totalFrames = target.audio().length() / 2L;
        if (totalFrames <= target.frames) return "没有待转写的音频。";
        progress("正在加载离线语音模型，首次启动会慢一些…");
        try (OfflineAsr engine = new OfflineAsr(getApplicationContext());
             DataInputStream pcm = new DataInputStream(new BufferedInputStream(
                     new FileInputStream(target.audio()), 64 * 1024))) {
            // Resume after the frames that were already transcribed
            long remaining = target.frames * 2L;
            // skip may return less than asked, so it loops; on a zero return, reading one byte
            // forces progress or throws at end of file. With frames 48000, 96000 bytes are
            // skipped.
            while (remaining > 0) {
                long skipped = pcm.skip(remaining);
                if (skipped == 0) { pcm.readByte(); skipped = 1; }
                remaining -= skipped;
            }
            while (target.frames < totalFrames) {
                // The last window is shorter: with 1000 samples left, count is 1000.
                int count = (int) Math.min(WINDOW, totalFrames - target.frames);
                float[] window = new float[count];
                double squares = 0;
                for (int i = 0; i < count; i++) {
                    // Scales signed 16-bit samples into the range -1 to just under 1.
                    float sample = pcm.readShort() / 32768f;
                    window[i] = sample;
                    squares += sample * sample;
                }
                // Times are whole seconds, since both divisions are integer divisions.
                progress("离线转写  " + duration(target.frames / PcmInput.RATE)
                        + " / " + duration(totalFrames / PcmInput.RATE));
                // Skip near-silent windows (RMS below threshold)
                if (Math.sqrt(squares / count) > 0.0015) {
                    String recognized = engine.transcribe(window).trim();
                    if (!recognized.isEmpty()) {
                        // Each recognized window becomes a paragraph separated by a blank line.
                        target.transcript += (target.transcript.isEmpty() ? "" : "\n\n")
                                + recognized;
                    }
                }
                // Silent windows advance frames too, so a retry never revisits them.
                target.frames += count;
                target.save();
            }
        }
        return target.transcript.isEmpty() ? "未识别到清晰语音。" : "转写已保存。可以检查文字或生成总结。";
    }

    /**
     * Reachable only with a transcript, since controls() disables the button otherwise.
     */
    private void editTranscript() {
        Note target = note;
        EditText input = new EditText(this);
        input.setText(target.transcript);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setGravity(Gravity.TOP);
        input.setMinLines(5);
        input.setMaxLines(10);
        new AlertDialog.Builder(this)
                .setTitle("编辑转写")
                .setView(input)
                .setMessage(target.summary.isEmpty() ? null : "保存修改后请重新生成总结。")
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    String edited = input.getText().toString().trim();
                    // Unchanged text keeps the existing summary.
                    if (edited.equals(target.transcript)) return;
                    target.transcript = edited;
                    // The summary came from the old text, so it is dropped; PPTX export stays
                    // disabled until a new one is generated.
                    target.summary = "";
                    try { target.save(); showNote(); setStatus("转写已更新。"); }
                    catch (Exception unavailable) { setStatus("保存失败，请检查存储空间。"); }
                }).show();
    }

    /**
     * The key is copied on the UI thread before the task runs; the summary replaces any earlier
     * one.
     */
    private void startSummary() {
        Note target = note;
        String key = activeKey;
        if (key.isEmpty()) { showSettings(); return; }
        runTask("正在联网生成总结，转写已保存在本机…", () -> {
            target.summary = NotesTools.summarize(target.transcript, key);
            target.save();
            return "总结已保存。";
        });
    }

    /**
     * Confirms first, then shows the key screen without checking the stored key, so a new key has
     * to be typed.
     */
    private void showSettings() {
        new AlertDialog.Builder(this)
                .setTitle("更换听记 AI 密钥")
                .setMessage("准备好提供者为本机分配的新密码后，再重新验证。")
                .setNegativeButton("取消", null)
                .setPositiveButton("更换", (dialog, which) ->
                        showActivation("请输入提供者为本机分配的密码。", false)).show();
    }

    /**
     * Names the directory by millisecond time plus 8 hex digits, matching the pattern
     * openWorkspace accepts; mkdir fails on a name collision. Saving right away writes note.json,
     * so history can list the note before any audio exists.
     */
    private Note newNote(String title) throws Exception {
        File directory = new File(history, System.currentTimeMillis() + "-"
                + UUID.randomUUID().toString().substring(0, 8));
        if (!directory.mkdir()) throw new IOException("无法创建笔记目录。");
        Note value = new Note(directory, title);
        value.save();
        return value;
    }

    /**
     * The directory name is stored so the next launch can reopen this note after activation.
     */
    private void setCurrent(Note value) {
        note = value;
        prefs.edit().putString("current", value.dir.getName()).apply();
        showNote();
    }

    /**
     * Newest first, because names start with 13-digit millisecond times, so descending text order
     * is descending time; directories whose note cannot be read are skipped.
     */
    private void showHistory() {
        File[] directories = history.listFiles(File::isDirectory);
        ArrayList<Note> notes = new ArrayList<>();
        if (directories != null) {
            Arrays.sort(directories, Comparator.comparing(File::getName).reversed());
            for (File directory : directories) {
                try { notes.add(Note.read(directory)); } catch (Exception ignored) {}
            }
        }
        if (notes.isEmpty()) { setStatus("还没有历史笔记。"); return; }
        String[] labels = new String[notes.size()];
        for (int i = 0; i < notes.size(); i++) {
            Note value = notes.get(i);
            // A pending transcription is shown in preference to a summary mark.
            labels[i] = value.title + (value.frames < value.audio().length() / 2L
                    ? "  ·  待转写" : value.summary.isEmpty() ? "" : "  ·  已总结");
        }
        new AlertDialog.Builder(this).setTitle("历史记录")
                .setItems(labels, (dialog, choice) -> {
                    setCurrent(notes.get(choice)); setStatus("已打开笔记。");
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private static String timestamp(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    /**
     * Minutes are not capped: 125 gives "2:05" and 3725 gives "62:05".
     */
    private static String duration(long seconds) {
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Reads the whole stream but throws before buffering more than limit bytes; with a 2,097,152
     * limit, 2,090,000 buffered plus an 8192-byte read fails.
     */
    private static String readText(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) >= 0) {
            if (output.size() + count > limit)
                throw new IOException("文本过大，请拆成较小的文件后导入。");
            output.write(buffer, 0, count);
        }
        byte[] data = output.toByteArray();
        // UTF-16 byte order mark in either endianness
        if (data.length >= 2 && ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe
                || (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff)) {
            // Java's UTF-16 decoder uses the byte order mark to choose endianness and drops it.
            return new String(data, StandardCharsets.UTF_16);
        }
        // Drop a UTF-8 byte order mark
        int offset = data.length >= 3 && (data[0] & 0xff) == 0xef
                && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf ? 3 : 0;
        // Text without a byte order mark is read as UTF-8.
        return new String(data, offset, data.length - offset, StandardCharsets.UTF_8);
    }

    /**
     * Worker job whose returned string is shown as the status when it finishes.
     */
    private interface Task { String run() throws Exception; }

    /**
     * In-memory copy of one note directory; frames counts the 16-bit samples of audio.pcm already
     * transcribed.
     */
    private static final class Note {
        final File dir;
        final String title;
        String transcript = "", summary = "";
        long frames;

        Note(File dir, String title) { this.dir = dir; this.title = title; }
        File audio() { return new File(dir, "audio.pcm"); }

        /**
         * Writes to note.tmp, syncs it to disk, then renames it atomically, so note.json always
         * holds either the previous or the new content and never a partial file.
         */
        void save() throws Exception {
            File temporary = new File(dir, "note.tmp");
            byte[] data = new JSONObject()
                    .put("title", title).put("transcript", transcript)
                    .put("summary", summary).put("frames", frames)
                    .toString().getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(data);
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), new File(dir, "note.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }

        /**
         * A title is required and its absence throws, which history treats as unreadable; missing
         * text fields become empty and a missing frames count becomes 0.
         */
        static Note read(File dir) throws Exception {
            try (InputStream input = new FileInputStream(new File(dir, "note.json"))) {
                JSONObject value = new JSONObject(readText(input, 8 * 1024 * 1024));
                Note note = new Note(dir, value.getString("title"));
                note.transcript = value.optString("transcript");
                note.summary = value.optString("summary");
                note.frames = value.optLong("frames");
                return note;
            }
        }
    }
}
