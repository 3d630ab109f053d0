package com.daltetra.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Renders a CI job log (raw text, with or without prefixed timestamps) into an embeddable
    HTML fragment: xterm colors, GitLab collapsible sections, timestamp and per-section
    duration columns, carriage-return resolution, and line numbers. */
public final class JobLog {
    private JobLog() {}

    private static final String LOG_GREY = "#89888d", BAR_DIVIDER = "#3a383f",
        BAR_TEXT = "#bfbfc3", BAR_ICON = "#ececef",
        BAR_DISABLED = "#626168", BAR_BACKGROUND = "#1f1e24", BAR_LINK = "#63a6e9",
        FIELD_BACKGROUND = "rgba(5,5,6,0.4)", HIGHLIGHT = "rgba(255,255,255,0.08)",
        HIGHLIGHT_CURRENT = "rgba(255,255,255,0.16)";
    private static final int BAR_MD = 768, INNER_RADIUS = 3;
    /** Dark log background. */
    public static final String LOG_BACKGROUND = "#111";

    public static final String BOX_BORDER = "#737278";

    private static final Pattern SECTION = Pattern.compile(
        "section_(start|end):(\\d+):([A-Za-z0-9_.\\-]+)(\\[[^\\]]*\\])?\\r?(?:\\u001b\\[0?K)?");
    private static final Pattern ESCAPE = Pattern.compile(
        "\\u001b\\[([0-9;?]*)([A-Za-z])|\\u001b\\][^\\u0007\\u001b]*(?:\\u0007|\\u001b\\\\)?"
            + "|\\u001b.?");

    /** Matches the prefix of a timestamped log line: a 27-char ISO-8601 timestamp, a space,
        a two-digit hex stream id, an E/O stream flag and a '+' or space. */
    private static final Pattern TIMESTAMP_HEADER = Pattern.compile(
        "\\d{4}-[01][0-9]-[0-3][0-9]T[0-2][0-9]:[0-5][0-9]:[0-5][0-9]\\.[0-9]{6}Z [0-9a-f]{2}[EO][+ ]");
    private static final int TIMESTAMP_LENGTH = 27, TIMESTAMP_HEADER_LENGTH = 32;

    /** Returns true if the log looks like the CI timestamps format. */
    public static boolean hasTimestamps(String log) {
        int newline = log.indexOf('\n');
        String firstLine = newline < 0 ? log : log.substring(0, newline);
        return TIMESTAMP_HEADER.matcher(firstLine).lookingAt();
    }

    /** Terminal color names with their normal and bright values. */
    private static final String[] COLORS =
        { "black", "red", "green", "yellow", "blue", "magenta", "cyan", "white" };
    private static final String[] NORMAL =
        { "#000", "#df6d6d", "#4bb349", "#b2b215", "#4193e4", "#f330f3", "#1aa2a2", "#ccc" };
    private static final String[] BRIGHT =
        { "#918e95", "#ff6161", "#5cf759", "#cdcd1a", "#5797ff", "#ea4fea", "#00bdbd", "#fff" };

    /** The log as lines, with the timestamp prefix removed and continuation lines joined
        back into one logical line. */
    static final class Lines {
        final String[] text;
        /** Short display times, or null when the log has no timestamps. */
        final String[] times;
        final int count;

        Lines(String[] text, String[] times, int count) {
            this.text = text;
            this.times = times;
            this.count = count;
        }
    }

    /** Splits the log into lines, strips the timestamp prefix and appends continuation lines
        (flagged '+') without their prefix to the line they continue. */
    static Lines readLines(String log) {
        String[] raw = log.split("\n", -1);
        int count = raw.length;
        if (count > 0 && raw[count - 1].isEmpty()) count--;
        if (!hasTimestamps(log)) return new Lines(raw, null, count);

        String[] text = new String[count];
        String[] times = new String[count];
        int out = 0;
        for (int i = 0; i < count; i++) {
            String line = raw[i];
            String time = null;
            if (hasTimestampPrefix(line)) {
                time = shortTime(line.substring(0, TIMESTAMP_LENGTH));
                line = line.substring(TIMESTAMP_HEADER_LENGTH);
            }
            if (i + 1 < count && isContinuation(raw[i + 1])) {
                StringBuilder merged = new StringBuilder(line);
                while (i + 1 < count && isContinuation(raw[i + 1])) {
                    merged.append(raw[++i], TIMESTAMP_HEADER_LENGTH, raw[i].length());
                }
                line = merged.toString();
            }
            text[out] = line;
            times[out++] = time;
        }
        return new Lines(text, times, out);
    }

    private static boolean hasTimestampPrefix(String line) {
        return line.length() >= TIMESTAMP_HEADER_LENGTH && line.charAt(26) == 'Z'
            && line.charAt(4) == '-' && line.charAt(7) == '-'
            && line.charAt(10) == 'T' && line.charAt(13) == ':';
    }

    private static boolean isContinuation(String line) {
        return hasTimestampPrefix(line) && line.charAt(31) == '+';
    }

    /** A GitLab `section_start`/`section_end` pair with its name and duration. */
    private static final class Section {
        final String name;
        final long start;
        long seconds = -1;
        Section(String name, long start) { this.name = name; this.start = start; }
    }

    /** Builds the collapsible HTML fragment, numbering rows from {@code startLine}. */
    public static String toHtml(String log, int startLine) {
        Lines lines = readLines(log);
        String[] list = lines.text;
        int count = lines.count;
        List<Section> sections = pairSections(list, count);

        // Names of the sections still open, innermost first.
        Deque<String> open = new ArrayDeque<>();
        StringBuilder out = new StringBuilder(log.length() + log.length() / 2);
        out.append("<div class='log'>");
        Style style = new Style();
        int number = startLine, next = 0;
        for (int i = 0; i < count; i++) {
            String text = list[i];
            String time = lines.times != null ? lines.times[i] : null;
            Matcher marker = SECTION.matcher(text);
            StringBuilder plain = new StringBuilder();
            int cursor = 0;
            boolean carrying = false, collapsed = false;
            // Closes that follow a start marker on this line wait until its summary row is written.
            int deferred = 0;
            String duration = null;
            while (marker.find()) {
                plain.append(text, cursor, marker.start());
                cursor = marker.end();
                if ("end".equals(marker.group(1))) {
                    if (!open.contains(marker.group(3))) continue;
                    while (!open.isEmpty()) {
                        String closed = open.pop();
                        if (carrying) deferred++;
                        else out.append("</div></details>");
                        if (closed.equals(marker.group(3))) break;
                    }
                    continue;
                }
                Section section = next < sections.size() ? sections.get(next++) : null;
                duration = section == null || section.seconds < 0 ? null
                    : clock(section.seconds, false);
                collapsed = marker.group(4) != null
                    && marker.group(4).contains("collapsed=true");
                carrying = true;
                open.push(marker.group(3));
                if (plain.length() > 0) {
                    if (appendLine(out, "l", number, time, plain.toString(), style, null)) number++;
                    plain.setLength(0);
                }
            }
            plain.append(text.substring(cursor));
            if (carrying) {
                out.append(collapsed ? "<details>" : "<details open>").append("<summary>");
                appendRow(out, "l h", number, time, carriageReturns(plain.toString()), style,
                    duration);
                out.append("</summary><div class='s'>");
                number++;
            } else if (appendLine(out, "l", number, time, plain.toString(), style, null)) {
                number++;
            }
            for (; deferred > 0; deferred--) out.append("</div></details>");
        }
        while (!open.isEmpty()) { open.pop(); out.append("</div></details>"); }
        out.append("</div>");
        return out.toString();
    }

    /** Pairs GitLab `section_start`/`section_end` markers into named spans with their duration,
        independent of line numbering. */
    private static List<Section> pairSections(String[] list, int count) {
        List<Section> sections = new ArrayList<>();
        Deque<Section> open = new ArrayDeque<>();
        for (int i = 0; i < count; i++) {
            if (list[i].indexOf("section_") < 0) continue;
            Matcher marker = SECTION.matcher(list[i]);
            while (marker.find()) {
                long when;
                try { when = Long.parseLong(marker.group(2)); }
                catch (NumberFormatException ignored) { continue; }
                if ("start".equals(marker.group(1))) {
                    Section section = new Section(marker.group(3), when);
                    sections.add(section);
                    open.push(section);
                } else {
                    // A nested inner section may end before the section carrying its name, so
                    // match by name and close any children that were still open inside it.
                    for (Section section : open) {
                        if (section.name.equals(marker.group(3))) {
                            section.seconds = Math.max(0, when - section.start);
                            while (open.pop() != section) {}
                            break;
                        }
                    }
                }
            }
        }
        return sections;
    }

    /** Appends a row unless it carries nothing but escape sequences. */
    private static boolean appendLine(StringBuilder out, String style, int number,
                                      String time, String text, Style state, String duration) {
        String row = carriageReturns(text);
        if (stripEscapes(row).isEmpty()) {
            // The escapes still mutate the SGR state subsequent lines inherit.
            appendText(new StringBuilder(), row, state);
            return false;
        }
        appendRow(out, style, number, time, row, state, duration);
        return true;
    }

    private static void appendRow(StringBuilder out, String style, int number, String time,
                                  String text, Style state, String duration) {
        out.append("<div class='").append(style).append("'>")
            .append("<span class='n'>").append(number).append("</span>");
        if (time != null) {
            out.append("<span class='t'>");
            escape(out, time);
            out.append("</span>");
        }
        out.append("<span class='c'>");
        appendText(out, text, state);
        out.append("</span>");
        if (duration != null) out.append("<span class='d'>").append(duration).append("</span>");
        out.append("</div>");
    }

    /** Keeps only the text after the last carriage return, or the segment before it when
        nothing visible follows. */
    private static String carriageReturns(String text) {
        int cr = text.lastIndexOf('\r');
        if (cr < 0) return text;

        String tail = text.substring(cr + 1);
        if (stripEscapes(tail).isEmpty()) {
            String previous = text.substring(0, cr);
            int previousCr = previous.lastIndexOf('\r');
            return previousCr < 0 ? previous : previous.substring(previousCr + 1);
        }
        return tail;
    }

    /** Walks the text once, emitting escaped text spans and updating the style per SGR code. */
    private static void appendText(StringBuilder out, String text, Style style) {
        Matcher marker = ESCAPE.matcher(text);
        int cursor = 0;
        while (marker.find()) {
            appendStyled(out, text.substring(cursor, marker.start()), style);
            cursor = marker.end();
            if (marker.group(2) != null && "m".equals(marker.group(2))) applySgr(style, marker.group(1));
        }
        appendStyled(out, text.substring(cursor), style);
    }

    private static void appendStyled(StringBuilder out, String text, Style style) {
        if (text.isEmpty()) return;
        if (style.isPlain()) { escape(out, text); return; }
        out.append("<span");
        String classes = style.classes();
        if (!classes.isEmpty()) out.append(" class='").append(classes).append('\'');
        String inline = style.inlineStyle();
        if (!inline.isEmpty()) out.append(" style='").append(inline).append('\'');
        out.append('>');
        escape(out, text);
        out.append("</span>");
    }

    /** Applies every parameter of an SGR sequence to the style. */
    private static void applySgr(Style state, String params) {
        if (params == null || params.isEmpty()) { state.reset(); return; }
        String[] codes = params.split(";", -1);
        for (int i = 0; i < codes.length; i++) {
            int code;
            try { code = codes[i].isEmpty() ? 0 : Integer.parseInt(codes[i]); }
            catch (NumberFormatException ignored) { continue; }
            if (code == 0) state.reset();
            else if (code == 1) state.bold = true;
            else if (code == 3) state.italic = true;
            else if (code == 4) state.underline = true;
            else if (code == 8) state.conceal = true;
            else if (code == 9) state.cross = true;
            else if (code == 21 || code == 22) state.bold = false;
            else if (code == 23) state.italic = false;
            else if (code == 24) state.underline = false;
            else if (code == 28) state.conceal = false;
            else if (code == 29) state.cross = false;
            else if (code >= 30 && code <= 37) { state.fg = "term-fg-" + COLORS[code - 30]; state.fgRgb = null; }
            else if (code == 39) { state.fg = null; state.fgRgb = null; }
            else if (code >= 40 && code <= 47) { state.bg = "term-bg-" + COLORS[code - 40]; state.bgRgb = null; }
            else if (code == 49) { state.bg = null; state.bgRgb = null; }
            else if (code >= 90 && code <= 97) { state.fg = "term-fg-l-" + COLORS[code - 90]; state.fgRgb = null; }
            else if (code >= 100 && code <= 107) { state.bg = "term-bg-l-" + COLORS[code - 100]; state.bgRgb = null; }
            else if ((code == 38 || code == 48) && i + 1 < codes.length) {
                boolean foreground = code == 38;
                if ("5".equals(codes[i + 1]) && i + 2 < codes.length) {
                    int index = parseColor(codes[i + 2]);
                    if (index >= 0) {
                        if (foreground) { state.fg = "xterm-fg-" + index; state.fgRgb = null; }
                        else { state.bg = "xterm-bg-" + index; state.bgRgb = null; }
                    }
                    i += 2;
                } else if ("2".equals(codes[i + 1]) && i + 4 < codes.length) {
                    int red = parseColor(codes[i + 2]);
                    int green = parseColor(codes[i + 3]);
                    int blue = parseColor(codes[i + 4]);
                    if (red >= 0 && green >= 0 && blue >= 0) {
                        String rgb = String.format(Locale.US, "#%02x%02x%02x", red, green, blue);
                        if (foreground) { state.fg = null; state.fgRgb = rgb; }
                        else { state.bg = null; state.bgRgb = rgb; }
                    }
                    i += 4;
                }
            }
        }
    }

    private static int parseColor(String value) {
        try { int index = Integer.parseInt(value); return index >= 0 && index <= 255 ? index : -1; }
        catch (NumberFormatException ignored) { return -1; }
    }

    /** Raw mode: escape sequences and section markers stripped, with inline timestamps when
        the log has them. */
    public static String toRawHtml(String log) {
        StringBuilder out = new StringBuilder(log.length() + 64);
        out.append("<pre class='raw'>");
        if (!hasTimestamps(log)) {
            escape(out, stripEscapes(SECTION.matcher(log).replaceAll("")).replace("\r\n", "\n"));
        } else {
            Lines lines = readLines(log);
            for (int i = 0; i < lines.count; i++) {
                if (lines.times[i] != null) {
                    out.append("<span class='t'>");
                    escape(out, lines.times[i]);
                    out.append("</span>");
                }
                escape(out, stripEscapes(SECTION.matcher(lines.text[i]).replaceAll("")));
                out.append('\n');
            }
        }
        return out.append("</pre>").toString();
    }

    public static String stripEscapes(String text) {
        return ESCAPE.matcher(text).replaceAll("");
    }

    /** HTML-escapes text, dropping carriage returns and control characters other than tabs and
        line feeds. */
    private static void escape(StringBuilder out, String text) {
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\r': break;
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                case '\t': case '\n': out.append(c); break;
                default: if (c >= 0x20) out.append(c); break;
            }
        }
    }

    static String shortTime(String iso) {
        return iso.length() == TIMESTAMP_LENGTH ? iso.substring(11, 19) : iso;
    }

    /** Builds an icon button for the log bar. */
    public static String barButton(String cls, String label, String path, String onClick) {
        return barButton(cls, label, path, onClick, false);
    }

    public static String barButton(String cls, String label, String path, String onClick,
                                   boolean disabled) {
        StringBuilder out = new StringBuilder(path.length() + 256)
            .append("<button type='button' class='logbar-btn ").append(cls)
            .append("' aria-label='");
        escape(out, label);
        out.append("' title='");
        escape(out, label);
        out.append("' onclick='");
        escape(out, onClick);
        out.append('\'');
        if (disabled) out.append(" disabled");
        return out
            .append("><svg viewBox='0 0 16 16' aria-hidden='true'><path fill-rule='evenodd' d='")
            .append(path).append("'/></svg></button>").toString();
    }

    public static final String ICON_SCROLL_DOWN =
        "M10 14a2 2 0 1 1-4 0 2 2 0 0 1 4 0Zm1.78-8.841a.75.75 0 0 0-1.06 0l-1.97 1.97V.75a.75.75 0 0 0-1.5 0v6.379l-1.97-1.97a.75.75 0 0 0-1.06 1.06l3.25 3.25L8 10l.53-.53 3.25-3.25a.75.75 0 0 0 0-1.061Z";
    public static final String ICON_SCROLL_UP =
        "M10 2a2 2 0 1 0-4 0 2 2 0 0 0 4 0Zm1.78 8.841a.75.75 0 0 1-1.06 0l-1.97-1.97v6.379a.75.75 0 0 1-1.5 0V8.871l-1.97 1.97a.75.75 0 1 1-1.06-1.06l3.25-3.25L8 6l.53.53 3.25 3.25a.75.75 0 0 1 0 1.061Z";
    public static final String ICON_SEARCH =
        "M11.5 7a4.5 4.5 0 1 1-9 0 4.5 4.5 0 0 1 9 0Zm-.82 4.74a6 6 0 1 1 1.06-1.06l3.04 3.04a.75.75 0 1 1-1.06 1.06l-3.04-3.04Z";
    public static final String ICON_CHEVRON_UP =
        "M4.22 9.78a.75.75 0 0 0 1.06 0L8 7.06l2.72 2.72a.75.75 0 1 0 1.06-1.06L8.53 5.47a.75.75 0 0 0-1.06 0L4.22 8.72a.75.75 0 0 0 0 1.06Z";
    public static final String ICON_CHEVRON_DOWN =
        "M4.22 6.22a.75.75 0 0 1 1.06 0L8 8.94l2.72-2.72a.75.75 0 1 1 1.06 1.06l-3.25 3.25a.75.75 0 0 1-1.06 0L4.22 7.28a.75.75 0 0 1 0-1.06Z";
    public static final String ICON_DOC_CODE =
        "M12.5 14.5V6H9.75A1.75 1.75 0 0 1 8 4.25V1.5H3.5v13h9Zm-.121-10L9.5 1.621V4.25c0 .138.112.25.25.25h2.629ZM2 1a1 1 0 0 1 1-1h6.586a1 1 0 0 1 .707.293l3.414 3.414a1 1 0 0 1 .293.707V15a1 1 0 0 1-1 1H3a1 1 0 0 1-1-1V1Zm5.75 10.5a.75.75 0 0 0 0 1.5h2.5a.75.75 0 0 0 0-1.5h-2.5ZM6.28 6.22a.75.75 0 0 0-1.06 1.06L6.44 8.5 5.22 9.72a.75.75 0 1 0 1.06 1.06l1.75-1.75.53-.53-.53-.53-1.75-1.75Z";
    public static final String ICON_CLEAR =
        "M8 16A8 8 0 1 0 8 0a8 8 0 0 0 0 16ZM4.22 4.22a.75.75 0 0 1 1.06 0L8 6.94l2.72-2.72a.75.75 0 1 1 1.06 1.06L9.06 8l2.72 2.72a.75.75 0 1 1-1.06 1.06L8 9.06l-2.72 2.72a.75.75 0 0 1-1.06-1.06L6.94 8 4.22 5.28a.75.75 0 0 1 0-1.06Z";
    public static final String ICON_MAXIMIZE =
        "M 15 5.25 a 0.75 0.75 0 0 1 -1.5 0 V 3.56 l -3.22 3.22 a 0.75 0.75 0 1 1 -1.06 -1.06 l 3.22 -3.22 h -1.69 a 0.75 0.75 0 0 1 0 -1.5 H 15 v 4.25 Z M 3.81 13.5 l 2.97 -2.97 a 0.75 0.75 0 1 0 -1.06 -1.06 L 2.5 12.69 v -1.94 a 0.75 0.75 0 0 0 -1.5 0 V 15 h 4.25 a 0.75 0.75 0 0 0 0 -1.5 H 3.81 Z";
    public static final String ICON_MINIMIZE =
        "M 14.78 2.28 a 0.75 0.75 0 0 0 -1.06 -1.06 L 10.5 4.44 V 2.75 a 0.75 0.75 0 0 0 -1.5 0 V 7 h 4.25 a 0.75 0.75 0 0 0 0 -1.5 h -1.69 l 3.22 -3.22 Z M 5.5 11.56 v 1.69 a 0.75 0.75 0 0 0 1.5 0 V 9 H 2.75 a 0.75 0.75 0 0 0 0 1.5 h 1.69 l -3.22 3.22 a 0.75 0.75 0 1 0 1.06 1.06 l 3.22 -3.22 Z";
    public static final String ICON_SOFT_UNWRAP =
        "M 0.75 4.25 a 0.75 0.75 0 0 0 0 1.5 h 14.5 a 0.75 0.75 0 0 0 0 -1.5 H 0.75 Z m 9 6 a 0.75 0.75 0 0 0 0 1.5 h 5.5 a 0.75 0.75 0 0 0 0 -1.5 h -5.5 Z m -4.56 0 -0.97 -0.97 a 0.75 0.75 0 0 1 1.06 -1.06 l 2.25 2.25 0.53 0.53 -0.53 0.53 -2.25 2.25 a 0.75 0.75 0 0 1 -1.06 -1.06 l 0.97 -0.97 H 0.75 a 0.75 0.75 0 0 1 0 -1.5 h 4.44 Z";
    public static final String ICON_SOFT_WRAP =
        "M 0 5 a 0.75 0.75 0 0 1 0.75 -0.75 h 11.5 a 3.75 3.75 0 1 1 0 7.5 H 9.87 l 0.97 0.97 a 0.75 0.75 0 1 1 -1.06 1.06 l -2.25 -2.25 L 7 11 l 0.53 -0.53 2.25 -2.25 a 0.75 0.75 0 1 1 1.06 1.06 l -0.97 0.97 h 2.38 a 2.25 2.25 0 0 0 0 -4.5 H 0.75 A 0.75 0.75 0 0 1 0 5 Z m 6 6 a 0.75 0.75 0 0 0 -0.75 -0.75 H 0.75 a 0.75 0.75 0 0 0 0 1.5 h 4.5 A 0.75 0.75 0 0 0 6 11 Z";

    /** Search field with its clear and search buttons, followed by the previous and next
        match buttons. */
    public static String searchBox(String label, String searchLabel, String clearLabel,
                                   String previousLabel, String nextLabel) {
        StringBuilder html = new StringBuilder(2048);
        html.append("<form class='logbar-search' action='#'><div class='logbar-field'>"
            + "<input type='search' class='logbar-input' enterkeyhint='search' "
            + "autocomplete='off' autocapitalize='off' spellcheck='false' placeholder='");
        escape(html, label);
        html.append("' aria-label='");
        escape(html, label);
        html.append("'>");
        html.append(barButton("logbar-clear", clearLabel, ICON_CLEAR, "jobLog.clear()"));
        html.append(barButton("js-search", searchLabel, ICON_SEARCH, "jobLog.searchButton()"));
        html.append("</div>")
            .append(barButton("js-prev", previousLabel, ICON_CHEVRON_UP, "jobLog.go(-1)", true))
            .append(barButton("js-next", nextLabel, ICON_CHEVRON_DOWN, "jobLog.go(1)", true))
            .append("</form>");
        return html.toString();
    }

    /** Page script: keeps the scroll position anchored across reflows, places the view on
        the configured line (`jobLogCfg`) or at the bottom, and drives the log search. */
    public static String script() {
        return """
(function(){
var d=document,w=window,cfg=w.jobLogCfg||{};
var box=d.querySelector('.logbox');if(!box)return;
var bar=d.querySelector('.logbar'),rows=d.getElementsByClassName('l');
var search=d.querySelector('.logbar-search');
var field=d.querySelector('.logbar-field'),input=d.querySelector('.logbar-input');
var results=[],idx=-1,term='',placed=false,anchor=null,ticking=false,timer=0;
function q(s){return d.querySelector(s);}
function app(){return w.JobLogBar;}
function barH(){return bar&&bar.offsetHeight?bar.offsetHeight:0;}
function y(){return w.pageYOffset||0;}
function maxY(){return Math.max(0,d.documentElement.scrollHeight-w.innerHeight);}
function atTop(){return y()<=0;}
function atBottom(){return y()>=maxY()-1;}
function narrow(){return w.matchMedia&&w.matchMedia('(max-width:767px)').matches;}
function dis(s,v){var b=q(s);if(b)b.disabled=!!v;}
function buttons(){
  dis('.js-top',atTop());dis('.js-bottom',atBottom());
  dis('.js-prev',!(idx>0));dis('.js-next',!(idx+1<results.length));
}
function scrollTo(t){w.scrollTo(w.pageXOffset||0,Math.max(0,Math.min(t,maxY())));}
function openTo(el){
  for(var p=el.parentNode;p&&p!==box;p=p.parentNode){
    var h=p.firstElementChild;
    if(p.tagName==='DETAILS'&&!(h&&h.contains(el)))p.open=true;
  }
}
function toRow(el){openTo(el);scrollTo(el.getBoundingClientRect().top+y()-barH());}
function rowAt(){
  var r=box.getBoundingClientRect(),top=barH()+2;
  if(r.top>top)return {y:y()};
  var x=r.left+Math.min(24,r.width/2);
  for(var i=0;i<4;i++){
    var e=d.elementFromPoint(x,top+i*4),l=e&&e.closest?e.closest('.l'):null;
    if(l)return {row:l,off:l.getBoundingClientRect().top};
  }
  return {f:maxY()?y()/maxY():0};
}
function record(){if(placed)anchor=atBottom()&&y()>0?{b:1}:rowAt();}
function restore(){
  var a=anchor;if(!a)return;
  if(a.b)scrollTo(maxY());
  else if(a.row){if(a.row.getClientRects().length)
    scrollTo(y()+a.row.getBoundingClientRect().top-a.off);}
  else if(a.f!=null)scrollTo(a.f*maxY());
  else scrollTo(a.y);
}
function keep(fn){record();fn();restore();record();buttons();}
function place(){
  if(placed||!w.innerHeight)return;
  placed=true;
  var row=cfg.line>0?rows[cfg.line-1]:null;
  if(row){row.classList.add('hash');toRow(row);}
  else if(!cfg.top)scrollTo(maxY());
  record();buttons();
}
function mark(i){
  if(results[idx])results[idx].classList.remove('cur');
  idx=i;results[i].classList.add('cur');toRow(results[i]);record();buttons();
}
function run(t){
  for(var i=0;i<results.length;i++)results[i].classList.remove('hl','cur');
  results=[];idx=-1;term=t;
  if(t){
    var low=t.toLocaleLowerCase();
    for(var j=0;j<rows.length;j++){
      var c=rows[j].getElementsByClassName('c')[0];
      if(c&&c.textContent.toLocaleLowerCase().indexOf(low)>=0){
        rows[j].classList.add('hl');results.push(rows[j]);
      }
    }
    for(var k=0;k<results.length;k++)openTo(results[k]);
    if(results.length)mark(0);
    if(app())app().searched(results.length,t);
  }
  buttons();
}
function enter(){
  var t=input.value;
  if(t&&t===term&&results.length)mark((idx+1)%results.length);else run(t);
}
function setOpen(o){if(search)search.classList.toggle('open',!!o);}
function onScroll(){
  if(!ticking){
    ticking=true;w.requestAnimationFrame(function(){ticking=false;buttons();});
  }
  clearTimeout(timer);timer=setTimeout(record,150);
}
w.addEventListener('scroll',onScroll,{passive:true});
w.addEventListener('resize',function(){
  clearTimeout(timer);if(!placed)place();else{restore();record();}buttons();
});
box.addEventListener('toggle',function(){buttons();},true);
if(input){
  input.addEventListener('input',function(){
    field.classList.toggle('has-value',!!input.value);
  });
  input.addEventListener('keydown',function(e){
    if(e.key==='Enter'||e.keyCode===13){e.preventDefault();enter();}
  });
  // A keyboard whose Enter comes as no key (229) still submits the form
  search.addEventListener('submit',function(e){e.preventDefault();enter();});
}
w.jobLog={
  place:place,keep:keep,
  top:function(){scrollTo(0);record();buttons();},
  bottom:function(){scrollTo(maxY());record();buttons();},
  go:function(s){var i=idx+s;if(i>=0&&i<results.length)mark(i);},
  searchButton:function(){
    if(narrow()&&!search.classList.contains('open')){
      setOpen(true);input.focus();return;
    }
    if(!input.value&&narrow()){run('');setOpen(false);input.blur();return;}
    run(input.value);
  },
  clear:function(){
    input.value='';field.classList.remove('has-value');run('');
    if(narrow()){setOpen(false);input.blur();}else input.focus();
  }
};
place();
})();
""";
    }

    public static String css() {
        StringBuilder css = new StringBuilder(
            ".log{font-family:monospace;font-size:13px;line-height:1.5;background:"
                + LOG_BACKGROUND + ";color:#fff;padding:8px 0;display:inline-block;"
                + "min-width:100%;box-sizing:border-box}"
                + ".logbox{margin:8px -12px;background:" + LOG_BACKGROUND + ";border:1px solid "
                + BOX_BORDER + ";border-radius:4px}"
                + ".logscroll{overflow-x:auto;border-radius:0 0 " + INNER_RADIUS + "px " + INNER_RADIUS + "px}"
                + ".logbar{position:-webkit-sticky;position:sticky;top:0;z-index:1;"
                + "display:flex;flex-wrap:wrap;align-items:center;gap:4px 8px;min-height:40px;"
                + "padding:2px 2px 2px 12px;background:" + BAR_BACKGROUND + ";"
                + "border-bottom:1px solid " + BAR_DIVIDER + ";"
                + "border-radius:" + INNER_RADIUS + "px " + INNER_RADIUS + "px 0 0;color:" + BAR_TEXT + ";font-size:13px}"
                // The page note only shows on wide screens.
                + ".logbar-note{display:none;flex:1 1 0;min-width:0;padding:4px 0;"
                + "white-space:nowrap;overflow:hidden;text-overflow:ellipsis}"
                + "@media (min-width:" + BAR_MD + "px){.logbar-note{display:block}}"
                + ".logbar-note a{color:" + BAR_LINK + "}"
                // The UTC label only shows when timestamps are shown.
                + ".logbar .utc{display:none}.ts .logbar .utc{display:inline}"
                + ".logbar-tools{display:flex;flex-wrap:wrap;align-items:center;"
                + "justify-content:flex-end;gap:4px 8px;flex:1 1 auto;min-width:0}"
                + "@media (min-width:" + BAR_MD + "px){.logbar-tools{flex:0 1 auto}}"
                + ".logbar-btns{display:flex;align-items:center}"
                + ".logbar-btn{display:flex;align-items:center;justify-content:center;"
                + "flex-shrink:0;width:40px;height:40px;margin:0;padding:0;border:0;"
                + "border-radius:4px;background:none;color:" + BAR_ICON
                + ";-webkit-tap-highlight-color:transparent}"
                + ".logbar-btn:active{background:" + BAR_DIVIDER + "}"
                + ".logbar-btn:disabled{color:" + BAR_DISABLED + ";background:none}"
                + ".logbar-btn svg{width:16px;height:16px;fill:currentColor}"
                // 40px field; the buttons inside it are 38px to fit within its 1px border.
                + ".logbar-search{display:flex;align-items:center;flex:1 1 240px;min-width:0;"
                + "margin:0}"
                + ".logbar-field{display:flex;align-items:center;flex:1 1 auto;min-width:0;"
                + "height:40px;box-sizing:border-box;border:1px solid " + BOX_BORDER + ";"
                + "border-radius:4px;background:" + FIELD_BACKGROUND + "}"
                + ".logbar-field:focus-within{border-color:" + BAR_ICON + "}"
                + ".logbar-input{flex:1 1 auto;min-width:0;height:100%;margin:0;"
                + "padding:0 4px 0 8px;border:0;outline:none;background:none;"
                + "color:" + BAR_ICON + ";font:inherit;font-size:14px;"
                // Drop the platform's own search field styling.
                + "-webkit-appearance:none;appearance:none}"
                + ".logbar-input::placeholder{color:" + LOG_GREY + "}"
                + ".logbar-input::-webkit-search-cancel-button{display:none}"
                // Hidden until the field has a value.
                + ".logbar-field .logbar-clear{display:none;width:36px;height:38px;"
                + "color:" + BAR_TEXT + "}"
                + ".logbar-field.has-value .logbar-clear{display:flex}"
                + ".logbar-field .logbar-btn.js-search{height:38px}"
                // Narrow: the search collapses to its button, the field shows once opened.
                + "@media (max-width:" + (BAR_MD - 1) + "px){"
                + ".logbar-search:not(.open){flex:0 0 auto}"
                + ".logbar-search:not(.open) .logbar-field{border-color:transparent;"
                + "background:none}"
                + ".logbar-search:not(.open) .logbar-input,"
                + ".logbar-search:not(.open) .logbar-clear,"
                + ".logbar-search:not(.open) .js-prev,"
                + ".logbar-search:not(.open) .js-next{display:none!important}"
                + ".logbar-search.open{flex:1 1 100%}}"
                + ".l.hl,.l.hash{border-left:2px solid currentColor;"
                + "border-right:2px solid currentColor;padding-left:6px;padding-right:6px;"
                + "background:" + HIGHLIGHT + "}"
                + ".l.cur{background:" + HIGHLIGHT_CURRENT + "}"
                // Bar buttons shown only in or out of the wrapped and full states.
                + ".logbar .if-wrap,.logbar .if-full{display:none}"
                + ".wrap .logbar .if-wrap,.full .logbar .if-full{display:flex}"
                + ".wrap .logbar .if-nowrap,.full .logbar .if-notfull{display:none}"
                + ".l{display:flex;padding:1px 4px}"
                + ".n{color:" + LOG_GREY + ";min-width:3ch;padding-right:4px;margin-right:6px;"
                + "text-align:right;flex-shrink:0;user-select:none;-webkit-user-select:none}"
                + ".t{display:none;color:" + LOG_GREY + ";padding-right:8px;margin-right:8px;"
                + "flex-shrink:0;user-select:none;-webkit-user-select:none}"
                + ".raw .t{padding-right:0}"
                + ".ts .t{display:inline}"
                + ".c{flex-grow:1;white-space:pre}"
                + ".wrap .c{white-space:pre-wrap;word-break:break-all;min-width:0}"
                + ".wrap .log{display:block}"
                + "summary{list-style:none;cursor:pointer}summary::-webkit-details-marker{display:none}"
                + ".h{position:relative}"
                + ".h .n::before{content:'\\25B8';position:absolute;left:4px}"
                + "details[open]>summary .h .n::before{content:'\\25BE'}"
                + ".d{margin-left:8px;padding:0 6px;border-radius:8px;font-size:11px;"
                + "background:#333;align-self:flex-start;flex-shrink:0}"
                + ".raw{font-family:monospace;font-size:13px;white-space:pre;margin:0}"
                + ".wrap .raw{white-space:pre-wrap;word-break:break-all}"
                + ".term-bold{font-weight:bold}"
                + ".term-italic{font-style:italic}"
                + ".term-conceal{visibility:hidden}"
                + ".term-underline{text-decoration:underline}"
                + ".term-cross{text-decoration:line-through}");

        for (int i = 0; i < COLORS.length; i++) {
            String c = COLORS[i];
            css.append(".term-fg-").append(c).append("{color:").append(NORMAL[i]).append('}')
                .append(".term-bold.term-fg-").append(c).append("{color:").append(BRIGHT[i])
                .append('}')
                .append(".term-bg-").append(c).append("{background-color:").append(NORMAL[i])
                .append('}')
                .append(".term-fg-l-").append(c).append("{color:").append(BRIGHT[i]).append('}')
                .append(".term-bg-l-").append(c).append("{background-color:").append(BRIGHT[i])
                .append('}');
        }
        for (int i = 0; i < 256; i++) {
            String c = xterm(i);
            css.append(".xterm-fg-").append(i).append("{color:").append(c).append('}')
                .append(".xterm-bg-").append(i).append("{background-color:").append(c).append('}');
        }
        return css.toString();
    }

    /** Print styles: no bar or scrolling, a white page with wrapped lines, and white text
        recolored to black. */
    public static String printCss() {
        return ".logbox{background:#fff;border-color:#dcdcde}"
            + ".logbar{display:none}.logscroll{overflow:visible}"
            + ".log{display:block;background:#fff;color:#000;"
            + "-webkit-print-color-adjust:exact;print-color-adjust:exact}"
            + ".c,.raw{white-space:pre-wrap;word-break:break-all;min-width:0}.n,.t{color:#737278}"
            + ".d{background:#ececef}.l{break-inside:avoid}"
            + ".term-fg-white,.term-fg-l-white,.term-bold.term-fg-white,"
            + ".xterm-fg-7,.xterm-fg-15,.xterm-fg-231,.xterm-fg-255{color:#000}";
    }

    /** Formats seconds as minutes and seconds, plus hours when there are any or when
        {@code full} is set. */
    public static String clock(long seconds, boolean full) {
        long value = Math.abs(seconds);
        long hours = value / 3600;
        long minutes = (value % 3600) / 60;
        long rest = value % 60;
        if (full || hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, rest);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, rest);
    }

    static String xterm(int index) {
        if (index < 8) return NORMAL[index];
        if (index < 16) return BRIGHT[index - 8];
        if (index < 232) {
            index -= 16;
            int[] intensity = { 0, 95, 135, 175, 215, 255 };
            return String.format(Locale.US, "#%02x%02x%02x",
                intensity[index / 36], intensity[(index / 6) % 6], intensity[index % 6]);
        }
        int gray = 8 + 10 * (index - 232);
        return String.format(Locale.US, "#%02x%02x%02x", gray, gray, gray);
    }

    private static final class Style {
        String fg;
        String bg;
        String fgRgb;
        String bgRgb;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean conceal;
        boolean cross;

        void reset() {
            fg = null;
            bg = null;
            fgRgb = null;
            bgRgb = null;
            bold = false;
            italic = false;
            underline = false;
            conceal = false;
            cross = false;
        }

        boolean isPlain() {
            return fg == null && bg == null && fgRgb == null && bgRgb == null
                && !bold && !italic && !underline && !conceal && !cross;
        }

        String classes() {
            StringBuilder classes = new StringBuilder();
            if (fg != null) classes.append(fg).append(' ');
            if (bg != null) classes.append(bg).append(' ');
            if (bold) classes.append("term-bold ");
            if (italic) classes.append("term-italic ");
            if (underline) classes.append("term-underline ");
            if (conceal) classes.append("term-conceal ");
            if (cross) classes.append("term-cross ");
            return classes.toString().trim();
        }

        String inlineStyle() {
            StringBuilder inline = new StringBuilder();
            if (fgRgb != null) inline.append("color:").append(fgRgb).append(';');
            if (bgRgb != null) inline.append("background-color:").append(bgRgb).append(';');
            return inline.toString();
        }
    }
}
