/*
 * Builds a minimal PresentationML package from strings and streams it as a ZIP. write splits the
 * text into slide XML through slide, textBox, fit and escape, then emits the content-types list,
 * the package and presentation relationships, one master, one blank layout, one theme and each
 * slide with its own relationship file. Part names, relationship ids and content-type overrides
 * come from the same slide count in two loops, so slide n is always ppt/slides/slide n.xml, rId
 * n+2 and slide id 255+n. No state is kept between calls, and every helper returns a new string.
 */
package com.alritec.mobile;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the summary as an editable Office Open XML presentation, one slide per section. */
final class PptxWriter {
    /**
     * Spliced into each root element that uses the a:, r: and p: prefixes (presentation, master,
     * layout, slides); the theme declares only a: itself.
     */
    private static final String NS = " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
            + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
            + " xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"";
    /**
     * Relationship type URIs are this prefix plus a short kind such as slide, theme or
     * slideLayout, joined in relation.
     */
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
    /**
     * Content types are this prefix plus the part kind, e.g. presentationml.slide+xml.
     */
    private static final String TYPE = "application/vnd.openxmlformats-officedocument.";
    /**
     * Group-shape header that opens every shape tree; it takes shape id 1, so text boxes on a
     * slide are numbered from 2.
     */
    private static final String EMPTY_TREE = "<p:nvGrpSpPr><p:cNvPr id=\"1\" name=\"\"/><p:cNvGrpSpPr/>"
            + "<p:nvPr/></p:nvGrpSpPr><p:grpSpPr/>";
    /** 16:9 slides, 13.33 by 7.5 inches; 12700 EMU are one point. */
    private static final int WIDTH = 12_192_000, HEIGHT = 6_858_000, POINT = 12_700;

    private PptxWriter() {
    }

    /** The caller owns the stream: it is finished as a ZIP but not closed. */
    static void write(OutputStream output, String title, String content) throws Exception {
        // Slide 1 is always the title alone at up to 40 pt, and each non-empty block adds one
        // more, so empty or blank content still gives a one-slide deck. content must not be null,
        // since trim is called on it.
        List<String> slides = new ArrayList<>();
        slides.add(slide(title, 40, null, 0));
        // Blocks are split at a newline, optional whitespace (which may hold further newlines) and
        // another newline, so "a\n  \nb" gives two blocks.
        for (String block : content.trim().split("\\n\\s*\\n")) {
            List<String> lines = new ArrayList<>();
            // Lines are trimmed and blank ones dropped, so a block of only whitespace lines is
            // skipped below.
            for (String line : block.split("\\n")) if (!line.trim().isEmpty()) lines.add(line.trim());
            if (lines.isEmpty()) continue;
            // A section is a heading line followed by "• " items; any other block goes under the
            // note title.
            boolean section = lines.size() > 1 && !lines.get(0).startsWith("• ")
                    && lines.get(1).startsWith("• ");
            // Example: "关键要点\n• a\n• b" becomes a slide headed 关键要点 with two paragraphs that keep
            // their "• " text, while a lone paragraph becomes a slide headed by the note title; no
            // list formatting is applied.
            slides.add(section
                    ? slide(lines.get(0), 32, lines.subList(1, lines.size()), 24)
                    : slide(title, 32, lines, 24));
        }

        // Entry names are encoded as UTF-8; every name written here is an ASCII path.
        ZipOutputStream zip = new ZipOutputStream(output, StandardCharsets.UTF_8);
        // The Defaults cover every .rels and .xml part, the Overrides give the fixed parts their
        // PresentationML types, and slides get theirs in the loop below.
        StringBuilder types = new StringBuilder("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                + "<Default Extension=\"rels\" ContentType=\"" + TYPE + "package.relationships+xml\"/>"
                + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                + "<Override PartName=\"/ppt/presentation.xml\" ContentType=\"" + TYPE + "presentationml.presentation.main+xml\"/>"
                + "<Override PartName=\"/ppt/slideMasters/slideMaster1.xml\" ContentType=\"" + TYPE + "presentationml.slideMaster+xml\"/>"
                + "<Override PartName=\"/ppt/slideLayouts/slideLayout1.xml\" ContentType=\"" + TYPE + "presentationml.slideLayout+xml\"/>"
                + "<Override PartName=\"/ppt/theme/theme1.xml\" ContentType=\"" + TYPE + "theme+xml\"/>");
        // sldId elements for presentation.xml, in list order, which is the order the deck shows
        // the slides.
        StringBuilder ids = new StringBuilder();
        // rId1 and rId2 are taken by the master and theme, which is why slide relationships start
        // at rId3.
        StringBuilder links = new StringBuilder(relation(1, "slideMaster", "slideMasters/slideMaster1.xml")
                + relation(2, "theme", "theme/theme1.xml"));
        for (int index = 1; index <= slides.size(); index++) {
            types.append("<Override PartName=\"/ppt/slides/slide").append(index)
                    .append(".xml\" ContentType=\"").append(TYPE).append("presentationml.slide+xml\"/>");
            // Example: the third slide gets id 258 and r:id rId5, and the next line binds rId5 to
            // slides/slide3.xml; the two numbers must stay in step.
            ids.append("<p:sldId id=\"").append(255 + index).append("\" r:id=\"rId").append(index + 2).append("\"/>");
            links.append(relation(index + 2, "slide", "slides/slide" + index + ".xml"));
        }
        // Written only after the loop, because the Override list needs every slide.
        entry(zip, "[Content_Types].xml", types + "</Types>");
        entry(zip, "_rels/.rels", relations(relation(1, "officeDocument", "ppt/presentation.xml")));
        // The master is reached through rId1 of presentation.xml.rels; the slide size is WIDTH by
        // HEIGHT, 16:9.
        entry(zip, "ppt/presentation.xml", "<p:presentation" + NS + "><p:sldMasterIdLst>"
                + "<p:sldMasterId id=\"2147483648\" r:id=\"rId1\"/></p:sldMasterIdLst><p:sldIdLst>" + ids
                + "</p:sldIdLst><p:sldSz cx=\"" + WIDTH + "\" cy=\"" + HEIGHT + "\"/>"
                + "<p:notesSz cx=\"6858000\" cy=\"9144000\"/></p:presentation>");
        entry(zip, "ppt/_rels/presentation.xml.rels", relations(links.toString()));
        // The master holds no shapes; its colour map points each role at the theme colour of the
        // same kind, and its one layout is rId1 in the master's own relationships.
        entry(zip, "ppt/slideMasters/slideMaster1.xml", "<p:sldMaster" + NS + "><p:cSld><p:spTree>"
                + EMPTY_TREE + "</p:spTree></p:cSld><p:clrMap bg1=\"lt1\" tx1=\"dk1\" bg2=\"lt2\" tx2=\"dk2\""
                + " accent1=\"accent1\" accent2=\"accent2\" accent3=\"accent3\" accent4=\"accent4\""
                + " accent5=\"accent5\" accent6=\"accent6\" hlink=\"hlink\" folHlink=\"folHlink\"/>"
                + "<p:sldLayoutIdLst><p:sldLayoutId id=\"2147483649\" r:id=\"rId1\"/></p:sldLayoutIdLst>"
                + "</p:sldMaster>");
        entry(zip, "ppt/slideMasters/_rels/slideMaster1.xml.rels", relations(
                relation(1, "slideLayout", "../slideLayouts/slideLayout1.xml")
                        + relation(2, "theme", "../theme/theme1.xml")));
        // The one blank layout, inheriting the master's colour map; every slide links to it.
        entry(zip, "ppt/slideLayouts/slideLayout1.xml", "<p:sldLayout" + NS + " type=\"blank\">"
                + "<p:cSld name=\"Blank\"><p:spTree>" + EMPTY_TREE + "</p:spTree></p:cSld>"
                + "<p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr></p:sldLayout>");
        entry(zip, "ppt/slideLayouts/_rels/slideLayout1.xml.rels", relations(
                relation(1, "slideMaster", "../slideMasters/slideMaster1.xml")));
        entry(zip, "ppt/theme/theme1.xml", theme());
        // Slides are written in list order, each with a relationship file that names only the
        // layout, as no slide links images or other parts.
        for (int index = 1; index <= slides.size(); index++) {
            entry(zip, "ppt/slides/slide" + index + ".xml", slides.get(index - 1));
            entry(zip, "ppt/slides/_rels/slide" + index + ".xml.rels", relations(
                    relation(1, "slideLayout", "../slideLayouts/slideLayout1.xml")));
        }
        // finish writes the ZIP central directory; without it the stream would hold an archive
        // that cannot be opened.
        zip.finish();
    }

    /** A slide with a title box and, when body is not null, a box holding one paragraph per item. */
    private static String slide(String title, int titleSize, List<String> body, int bodySize) {
        // 609_600 EMU is 48 pt per side, leaving boxes 12_192_000 − 1_219_200 = 10_972_800 EMU
        // (864 pt) wide.
        int margin = 609_600;
        StringBuilder xml = new StringBuilder("<p:sld" + NS + "><p:cSld><p:spTree>" + EMPTY_TREE);
        // Title-only slide: the box starts at y 2_286_000 and is 2_286_000 high, the middle third
        // of the 6_858_000 EMU slide.
        if (body == null) {
            xml.append(textBox(2, "标题", margin, 2_286_000, WIDTH - 2 * margin, 2_286_000,
                    Arrays.asList(title), titleSize, true));
        } else {
            // With a body the title spans y 457_200 to 1_600_200 (90 pt high) and the body box
            // below runs from 1_752_600 to 6_400_800, leaving 457_200 EMU at the bottom; shape ids
            // 2 and 3 follow the group's id 1.
            xml.append(textBox(2, "标题", margin, 457_200, WIDTH - 2 * margin, 1_143_000,
                    Arrays.asList(title), titleSize, true));
            xml.append(textBox(3, "正文", margin, 1_752_600, WIDTH - 2 * margin, 4_648_200,
                    body, bodySize, false));
        }
        return xml.append("</p:spTree></p:cSld><p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr></p:sld>")
                .toString();
    }

    private static String textBox(int id, String name, int x, int y, int width, int height,
                                  List<String> paragraphs, int largest, boolean bold) {
        // Box size is turned from EMU into whole points for fit; the body box, for instance, is
        // 864 by 366 pt.
        int size = fit(paragraphs, largest, width / POINT, height / POINT);
        // Titles (bold) are centred vertically and bodies anchored at the top; normAutofit lets
        // the viewing application shrink text further where fit's estimate falls short.
        StringBuilder xml = new StringBuilder("<p:sp><p:nvSpPr><p:cNvPr id=\"" + id + "\" name=\"" + name
                + "\"/><p:cNvSpPr txBox=\"1\"/><p:nvPr/></p:nvSpPr><p:spPr><a:xfrm><a:off x=\"" + x
                + "\" y=\"" + y + "\"/><a:ext cx=\"" + width + "\" cy=\"" + height + "\"/></a:xfrm>"
                + "<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></p:spPr><p:txBody>"
                + "<a:bodyPr wrap=\"square\" anchor=\"" + (bold ? "ctr" : "t") + "\"><a:normAutofit/></a:bodyPr>"
                + "<a:lstStyle/>");
        for (String paragraph : paragraphs) {
            // Sizes are in hundredths of a point: size 24 gives sz 2400 and, for body paragraphs,
            // spcPts 720, the 0.3 em that fit counts before each paragraph. Every run is tagged
            // zh-CN.
            xml.append("<a:p><a:pPr><a:spcBef><a:spcPts val=\"").append(bold ? 0 : size * 30)
                    .append("\"/></a:spcBef></a:pPr><a:r><a:rPr lang=\"zh-CN\" sz=\"").append(size * 100)
                    .append(bold ? "\" b=\"1\"/>" : "\"/>").append("<a:t>").append(escape(paragraph))
                    .append("</a:t></a:r></a:p>");
        }
        return xml.append("</p:txBody></p:sp>").toString();
    }

    /**
     * The largest point size, from largest down to 8, at which the paragraphs fit the box, counting
     * each character as one em wide and each line as 1.2 em (plus the space before a paragraph).
     * The box's default insets take 14 pt of its width and 7 pt of its height.
     */
    private static int fit(List<String> paragraphs, int largest, int width, int height) {
        // Sizes are tried from largest down and the first that fits wins; 8 itself is never tested
        // and is returned as the floor even when the text overflows.
        for (int size = largest; size > 8; size--) {
            double used = 0;
            // Characters per line after the 14 pt inset, at least 1: at 24 pt in an 864 pt box,
            // (864 − 14) / 24 = 35.
            int perLine = Math.max(1, (width - 14) / size);
            for (String paragraph : paragraphs) {
                // Code points, not chars, so a surrogate pair counts once; an empty paragraph
                // still counts as one line.
                int length = Math.max(1, paragraph.codePointCount(0, paragraph.length()));
                // Whole lines by ceiling division, times 1.2 em, plus 0.3 em before the paragraph:
                // 40 characters at 24 pt with 35 per line take 2 lines, (2 × 1.2 + 0.3) × 24 =
                // 64.8 pt.
                used += ((length + perLine - 1) / perLine * 1.2 + 0.3) * size;
            }
            // The limit is the box height less the 7 pt inset, 359 pt for the body box: five such
            // 64.8 pt paragraphs (324 pt) fit at 24 pt, six (388.8 pt) do not.
            if (used <= height - 7) return size;
        }
        return 8;
    }

    /** Escapes markup and drops characters that XML 1.0 cannot hold, such as lone surrogates. */
    private static String escape(String text) {
        StringBuilder value = new StringBuilder(text.length());
        // Walks by code point, so a valid surrogate pair is kept whole, while a lone surrogate
        // comes back as its own value in 0xD800 to 0xDFFF and matches no branch.
        for (int index = 0; index < text.length(); ) {
            int code = text.codePointAt(index);
            index += Character.charCount(code);
            // Each character is handled once, so an emitted &amp; is never escaped again. Anything
            // outside the allowed ranges is dropped, including control codes such as U+0001 and
            // also newline and carriage return, as only tab is kept below 0x20.
            if (code == '&') value.append("&amp;");
            else if (code == '<') value.append("&lt;");
            else if (code == '>') value.append("&gt;");
            else if (code == '"') value.append("&quot;");
            else if (code == 0x9 || code >= 0x20 && code <= 0xD7FF || code >= 0xE000 && code <= 0xFFFD
                    || code >= 0x10000) value.appendCodePoint(code);
        }
        return value.toString();
    }

    /**
     * Type and target go into the attributes unescaped; every caller passes fixed ASCII paths.
     */
    private static String relation(int id, String type, String target) {
        return "<Relationship Id=\"rId" + id + "\" Type=\"" + REL + type + "\" Target=\"" + target + "\"/>";
    }

    private static String relations(String items) {
        return "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + items + "</Relationships>";
    }

    /**
     * Each part becomes one entry with a UTF-8 XML declaration prepended, so callers pass only the
     * root element; closeEntry ends the entry before the next putNextEntry.
     */
    private static void entry(ZipOutputStream zip, String name, String xml) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + xml)
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** The plainest complete theme: the app's greens as colours, three of each style. */
    private static String theme() {
        // Kept in the fixed sequence the colour scheme uses, dark and light pairs, six accents,
        // then the two hyperlink colours; each pair becomes an element named by its first string
        // holding an srgbClr of its second.
        String[][] colours = {{"dk1", "142823"}, {"lt1", "FFFFFF"}, {"dk2", "164E46"}, {"lt2", "E2F3E9"},
                {"accent1", "164E46"}, {"accent2", "48635A"}, {"accent3", "2E7D6B"}, {"accent4", "8BB8A8"},
                {"accent5", "C7A446"}, {"accent6", "B5523B"}, {"hlink", "1F6FB2"}, {"folHlink", "6B4FA3"}};
        StringBuilder xml = new StringBuilder("<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
                + " name=\"听记\"><a:themeElements><a:clrScheme name=\"听记\">");
        for (String[] colour : colours) {
            xml.append("<a:").append(colour[0]).append("><a:srgbClr val=\"").append(colour[1])
                    .append("\"/></a:").append(colour[0]).append('>');
        }
        // Major and minor fonts are the same: Arial for Latin text, with empty east-Asian and
        // complex-script typefaces.
        String fonts = "<a:latin typeface=\"Arial\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/>";
        String fill = "<a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill>";
        // 9525 EMU is 0.75 pt; phClr takes the colour of whatever uses the style.
        String line = "<a:ln w=\"9525\">" + fill + "</a:ln>";
        String effect = "<a:effectStyle><a:effectLst/></a:effectStyle>";
        // Each style list gets the same entry three times.
        return xml.append("</a:clrScheme><a:fontScheme name=\"听记\"><a:majorFont>").append(fonts)
                .append("</a:majorFont><a:minorFont>").append(fonts).append("</a:minorFont></a:fontScheme>")
                .append("<a:fmtScheme name=\"听记\"><a:fillStyleLst>").append(fill).append(fill).append(fill)
                .append("</a:fillStyleLst><a:lnStyleLst>").append(line).append(line).append(line)
                .append("</a:lnStyleLst><a:effectStyleLst>").append(effect).append(effect).append(effect)
                .append("</a:effectStyleLst><a:bgFillStyleLst>").append(fill).append(fill).append(fill)
                .append("</a:bgFillStyleLst></a:fmtScheme></a:themeElements></a:theme>").toString();
    }
}
