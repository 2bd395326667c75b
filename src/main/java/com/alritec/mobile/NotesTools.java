/*
 * Sends transcript text to a remote notes service, turns its structured JSON replies into plain
 * bulleted notes, checks activation keys and hands PPTX export to PptxWriter. summarize splits
 * long text into chunks. summarizePart posts each chunk through request and makes one more request
 * when a reply is truncated, malformed or empty. formatNotes and appendSection flatten each reply
 * into text. request is the only network path: it checks the key format locally first, maps HTTP
 * and connection failures to IOExceptions with user-facing messages, and raises ActivationDenied
 * for keys that are rejected.
 */
package com.alritec.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cloud summaries through the notes service and PPTX export. */
final class NotesTools {
    private static final String API = "https://api.notes.example/v1/notes/";
    /**
     * Accepted key format: a fixed prefix followed by exactly 43 characters from the URL-safe
     * base64 alphabet; request and ActivationStore.read both rely on this check.
     */
    private static final Pattern KEY = Pattern.compile("sk-tingji-[A-Za-z0-9_-]{43}");
    /**
     * Maximum characters per summary request; a chunk may end earlier at a newline or before a
     * surrogate pair.
     */
    private static final int CHUNK_LENGTH = 9_000;

    private NotesTools() {
    }

    static boolean validKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    static String summarize(String transcript, String apiKey) throws Exception {
        if (transcript == null || transcript.trim().isEmpty()) {
            throw new IOException("请先录音、导入音视频或输入转写文字。");
        }
        List<String> parts = new ArrayList<>();
        for (int start = 0; start < transcript.length(); ) {
            int end = Math.min(start + CHUNK_LENGTH, transcript.length());
            // Only inner cuts are adjusted; the last chunk always runs to the end of the text.
            if (end < transcript.length()) {
                int newline = transcript.lastIndexOf('\n', end - 1);
                // A newline in the second half of the window is preferred. For example, in 20,000
                // characters with a newline at index 7,000, the first chunk ends at 7,001. With no
                // newline past index 4,500 the cut stays at 9,000, so every chunk advances by at
                // least half the limit.
                if (newline >= start + CHUNK_LENGTH / 2) {
                    end = newline + 1;
                } else if (Character.isHighSurrogate(transcript.charAt(end - 1))
                        && Character.isLowSurrogate(transcript.charAt(end))) {
                    // Do not split a surrogate pair.
                    end--;
                }
            }
            String part = transcript.substring(start, end);
            // Whitespace-only chunks are not sent; the summaries are joined with blank lines in
            // chunk order.
            if (!part.trim().isEmpty()) parts.add(summarizePart(part, apiKey));
            start = end;
        }
        return String.join("\n\n", parts);
    }

    private static String summarizePart(String transcript, String apiKey) throws Exception {
        JSONObject body = new JSONObject()
                .put("transcript", transcript)
                .put("mode", "trade");
        // At most two requests are made per chunk. Exceptions thrown by request itself, such as
        // HTTP or network errors, propagate at once without a second attempt.
        for (int attempt = 0; attempt < 2; attempt++) {
            JSONObject response = request("summary", apiKey, body);
            JSONObject choice;
            try {
                choice = response.getJSONArray("choices").getJSONObject(0);
                // A finish_reason of "length" marks output cut off at a token limit, so the reply
                // is discarded and the request is repeated.
                if ("length".equals(choice.optString("finish_reason"))) {
                    continue;
                }
                // Strips an optional leading ``` or ```json fence and a trailing ``` fence so that
                // fenced JSON still parses.
                String content = choice.getJSONObject("message").getString("content").trim()
                        .replaceFirst("(?i)^\\x60{3}(?:json)?\\s*", "")
                        .replaceFirst("\\s*\\x60{3}$", "");
                String formatted = formatNotes(new JSONObject(content));
                // An empty result, meaning no usable summary field, also falls through to the
                // second attempt.
                if (!formatted.isEmpty()) return formatted;
            } catch (JSONException ignored) {
                // Retry a token-limit or malformed structured response.
            }
        }
        // Reached only after both attempts were truncated, malformed or empty.
        throw new IOException("AI 总结格式不完整。原始文字仍可导出，请重试。");
    }

    private static String formatNotes(JSONObject payload) {
        Object summary = payload.opt("summary");
        // A missing, non-string or blank summary yields an empty string, which summarizePart
        // treats as a failure even when other sections have content.
        if (!(summary instanceof String) || ((String) summary).trim().isEmpty()) return "";
        StringBuilder formatted = new StringBuilder(((String) summary).trim());
        // Sections appear in this fixed order; only outline and terms pass field names, so only
        // they accept object items.
        appendSection(formatted, payload, "outline", "沟通议题", "heading", "detail");
        appendSection(formatted, payload, "key_points", "关键要点", null, null);
        appendSection(formatted, payload, "numbers_dates", "数字与日期", null, null);
        appendSection(formatted, payload, "open_questions", "待确认事项", null, null);
        appendSection(formatted, payload, "terms", "原文术语", "term", "meaning");
        return formatted.toString();
    }

    private static void appendSection(StringBuilder output, JSONObject payload, String key,
                                      String title, String firstField, String secondField) {
        // A missing key or a non-array value adds nothing.
        JSONArray values = payload.optJSONArray(key);
        if (values == null) return;
        boolean started = false;
        for (int index = 0; index < values.length(); index++) {
            Object value = values.opt(index);
            String item;
            if (value instanceof String) {
                item = ((String) value).trim();
            } else if (value instanceof JSONObject && firstField != null) {
                JSONObject object = (JSONObject) value;
                String first = object.optString(firstField).trim();
                String second = object.optString(secondField).trim();
                if (first.isEmpty()) item = second;
                else item = second.isEmpty() ? first : first + " · " + second;
            } else continue;
            if (item.isEmpty()) continue;
            // The title is written only on the first non-empty item, so a section whose items are
            // all blank or skipped leaves no heading.
            if (!started) {
                output.append("\n\n").append(title);
                started = true;
            }
            output.append("\n• ").append(item);
        }
    }

    static void checkKey(String apiKey) throws Exception {
        // Only a JSON boolean true in "active" counts; a missing field or the string "true" is
        // rejected.
        if (!Boolean.TRUE.equals(request("activation", apiKey, null).opt("active"))) {
            throw new ActivationDenied("听记 AI 密钥验证未通过，请联系提供者。");
        }
    }

    private static JSONObject request(String path, String apiKey, JSONObject body) throws Exception {
        // Null becomes empty and surrounding spaces are trimmed, so a pasted key with padding
        // still passes; an invalid key fails before any connection is opened.
        if (apiKey == null) apiKey = "";
        else apiKey = apiKey.trim();
        if (!validKey(apiKey)) {
            throw new ActivationDenied("请输入提供者签发的完整听记 AI 密钥。");
        }
        byte[] data = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(API + path).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply lands in the non-200 branch below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            // A null body means the default GET with a 15 s read timeout; summary POSTs are given
            // 200 s.
            connection.setReadTimeout(body == null ? 15_000 : 200_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            connection.setRequestProperty("User-Agent", "AlriTec-Android/1.1");
            if (data != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Fixed-length streaming sends the byte count up front instead of buffering the
                // whole body in the connection.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                String message = statusMessage(status);
                // 401 and 403 become ActivationDenied so callers can tell a rejected key apart;
                // every other non-200 status becomes a plain IOException.
                if (status == 401 || status == 403) throw new ActivationDenied(message);
                throw new IOException(message);
            }
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(readResponse(input));
            }
        } catch (UnknownHostException | ConnectException | SocketTimeoutException | SSLException e) {
            // Connection-level failures collapse into one network message; ActivationDenied and
            // other IOExceptions pass through unchanged.
            throw new IOException("无法连接听记 AI 服务，请检查网络后重试。");
        } catch (JSONException e) {
            throw new IOException("听记 AI 服务返回了无法读取的响应。");
        } finally {
            connection.disconnect();
        }
    }

    private static String readResponse(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The cap is 2,097,152 bytes and is checked before each write, so a body of exactly
            // that size is accepted and one byte more fails.
            if (output.size() + read > 2 * 1024 * 1024) {
                throw new IOException("听记 AI 服务响应过大。");
            }
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String statusMessage(int status) {
        switch (status) {
            case 401:
            case 403:
                return "听记 AI 密钥无效、已停用或额度已用尽，请联系提供者。";
            case 402:
                return "总结服务余额不足，请联系提供者。";
            case 429:
                return "密钥剩余额度不足或请求过于频繁，请稍后重试。";
            case 413:
                return "转写片段过长，请分段整理。";
            case 400:
            case 404:
            case 422:
                return "听记 AI 服务无法处理本次内容。";
            default:
                return "听记 AI 服务暂不可用，请稍后重试或联系提供者。";
        }
    }

    static void writePptx(OutputStream output, String title, String content) throws Exception {
        PptxWriter.write(output, title, content);
    }

    /**
     * IOException subtype for a malformed or rejected key, so callers can handle activation
     * problems apart from network or service errors.
     */
    static final class ActivationDenied extends IOException {
        ActivationDenied(String message) {
            super(message);
        }
    }
}
