/*
 * Builds and draws the game's dialog panels on a 176 by 208 screen: paged text boxes, a unit info
 * card, a round summary, two record lists and a timed toast banner. Every show method fills the
 * same static fields (state, font, body, panel, and the text block's position and size). For text,
 * it also runs wrapLines, which stores line ends in breakIndices. render then dispatches on state,
 * and drawPagedText walks those line ends to draw the body. nextPage and previousPage move
 * pageIndex within 0..lastPage for the paged states, and reset clears the dialog; because
 * everything is static, only one dialog and one toast exist at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class PagedDialog {
    /**
     * Five separator characters; isSeparator scans exactly this many characters of the same
     * string.
     */
    private static final int separatorLength = " -.,\n".length();
    /**
     * Line end positions from wrapLines: entry i is the index of the character that ends line i,
     * and the entry after the last line holds the text length. The 61 slots fit the 60-break limit
     * plus that final marker.
     */
    private static int[] breakIndices = new int[60 + 1];
    private static int blockHeight;
    private static int blockWidth;
    private static int textX, textY;
    /**
     * Counts down once per renderToast call; the toast is dropped when it reaches zero or below.
     */
    private static int toastTimer;
    /**
     * Number of wrapped lines, one more than the break count wrapLines returns.
     */
    private static int lineCount;
    private static int pageIndex;
    private static int lastPage;
    private static boolean paged;
    private static boolean newRecord;
    private static int linesPerPage;
    private static String body;
    private static Panel font;
    private static Panel panel;
    /**
     * 0 means no dialog; 2 is paged text, 3 unit info, 4 summary, 5 level records, 6 records list,
     * and 7 and 8 the text screen with and without hasBack.
     */
    private static int state;
    private static int unitIndex;
    private static String kindName;
    private static Panel smallFont = ResourceLoader.bitmapFonts[1];
    private static Panel toast;
    private static String toastText;
    private static int toastX, toastY;
    private static int infoBoxX, descriptionBoxY, statsBoxY, infoBoxWidth, descriptionBoxHeight, statsBoxHeight;
    private static byte[] recordBytes;
    private static int recordsLevel;
    private static String footerText;
    /**
     * Scratch buffer shared by every draw; Panel.formatInt rewrites it for each number.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Lets a second number be formatted and appended to textBuffer without overwriting the first.
     */
    private static StringBuffer tailBuffer = new StringBuffer();
    /**
     * Set from keepOpen in showPagedText; while true, render adds the "s37" footer label.
     */
    public static boolean active;

    private PagedDialog() {
    }

    // Short-lived banner message, shown for 40 frames.
    public static void showToast(String text) {
        toastText = text;
        toastTimer = 40;
        // Centres the text across the 174-pixel toast width; for example, a 60-pixel string starts
        // at x 57.
        toastX = (174 - smallFont.stringWidth(toastText)) / 2;
        toastY = 182;
        // The geometry is the same either way; only the sixth argument depends on whether a
        // session is running.
        toast = GameCore.inSession() ? new Panel(1, 178, 174, 30, null, 1, -1) : new Panel(1, 178, 174, 30, null, -1, -1);
    }

    // Multi-line message box; titled by the text key "h" + (speaker + 5).
    public static void showPagedText(String text, int speaker, boolean keepOpen) {
        state = 2;
        font = ResourceLoader.bitmapFonts[1];
        body = text;
        active = keepOpen;
        blockWidth = 158;
        textX = 9;
        // Wrapping comes first because everything below depends on lineCount.
        lineCount = wrapLines(body, blockWidth) + 1;
        // With a line height of 9 this gives 174 / 12 = 14 lines per page.
        linesPerPage = 174 / (font.lineHeight() + 3);
        int visibleLines;
        // Unpaged only when every line fits with room to spare; exactly linesPerPage lines still
        // counts as paged, with lastPage 0.
        if (linesPerPage > lineCount) {
            paged = false;
            visibleLines = lineCount;
        } else {
            paged = true;
            visibleLines = linesPerPage;
        }
        // Example: three lines at height 9 give 3 * 12 + 3 = 39; the panel adds 38 for title and
        // margins, 77 in all, so panelY is 208 - 77 = 131 and the text starts at 153. The panel's
        // bottom edge is always at y 208.
        blockHeight = visibleLines * (font.lineHeight() + 3) + 3;
        int panelHeight = blockHeight + 10 + 12 + 16;
        int panelY = 208 - panelHeight;
        textY = panelY + 16 + 6;
        pageIndex = 0;
        // Integer division: 10 lines at 7 per page gives lastPage 1, and so do exactly 14 lines.
        lastPage = (lineCount - 1) / linesPerPage;
        // formatInt rewrites textBuffer, so the "h" prefix must be inserted after it.
        Panel.formatInt(speaker + 5, textBuffer);
        textBuffer.insert(0, "h");
        panel = new Panel(2, panelY, 172, panelHeight, Panel.translate(textBuffer.toString()), 1, speaker);
    }

    // Unit detail: description text plus a row of icons with their values.
    public static void showUnitInfo(int index) {
        state = 3;
        font = ResourceLoader.bitmapFonts[1];
        unitIndex = index;
        body = Panel.translate("d" + index);
        kindName = Panel.translate("u" + Panel.get(unitIndex).kind);
        paged = false;
        statsBoxHeight = 38;
        infoBoxWidth = 125;
        infoBoxX = 25;
        blockWidth = infoBoxWidth - 8;
        textX = infoBoxX + 6;
        // blockWidth is the box width less 8, so wrapped text stays inside the description box.
        lineCount = wrapLines(body, blockWidth) + 1;
        // The extra bitmapFonts[0] line leaves room for the kind name drawn above the
        // description.
        blockHeight = lineCount * (font.lineHeight() + 3) + ResourceLoader.bitmapFonts[0].lineHeight() + 3;
        // Everything is shown at once, so a single page holds all lines.
        linesPerPage = lineCount;
        // descriptionBoxHeight is the height of the description box, used both for drawLabeledBox
        // and for placing the stats box below it.
        descriptionBoxHeight = blockHeight + 9 + ResourceLoader.sprites[11].getFrameHeight(7) * 2;
        // Sum of both boxes, the title area, two frame heights of sprite 0, two font line heights
        // and 9 pixels of margin.
        int panelHeight = descriptionBoxHeight + statsBoxHeight + 12 + 16 + ResourceLoader.sprites[11].getFrameHeight(0) * 2 + font.lineHeight() * 2 + 9;
        int panelY = 208 - panelHeight;
        descriptionBoxY = panelY + 16 + ResourceLoader.sprites[11].getFrameHeight(0);
        // Text starts below the box's top line, its frame and the kind-name line that render
        // draws.
        textY = descriptionBoxY + font.lineHeight() + ResourceLoader.sprites[11].getFrameHeight(7) + ResourceLoader.bitmapFonts[0].lineHeight() + 9;
        // The stats box sits below the description box, offset by its full height.
        statsBoxY = panelY + descriptionBoxHeight + 16 + 6 + ResourceLoader.sprites[11].getFrameHeight(0) + ResourceLoader.bitmapFonts[1].lineHeight();
        panel = new Panel(10, panelY, 155, panelHeight, Panel.translate("s19"), 1, Panel.get(index).kind);
    }

    // Full-screen dialog with a title and body text, paged when the text
    // is longer than 170 / (line height + 3) lines.
    public static void showTextScreen(String text, String title, int fontIndex, boolean hasBack) {
        // 7 when hasBack is set; render adds the "s38" label for both 7 and 8.
        state = hasBack ? 7 : 8;
        font = ResourceLoader.bitmapFonts[fontIndex];
        body = text;
        textX = 6;
        blockWidth = 162;
        lineCount = wrapLines(body, blockWidth) + 1;
        // Four pixels less than the 174 in showPagedText; for example, 170 / 12 = 14 lines at line
        // height 9.
        linesPerPage = 170 / (font.lineHeight() + 3);
        int visibleLines;
        if (linesPerPage > lineCount) {
            paged = false;
            visibleLines = lineCount;
        } else {
            paged = true;
            visibleLines = linesPerPage;
        }
        // No trailing 3 pixels here, unlike showPagedText.
        blockHeight = visibleLines * (font.lineHeight() + 3);
        textY = 22;
        pageIndex = 0;
        // An exact fit has no page past the text.
        lastPage = (lineCount - 1) / linesPerPage;
        panel = GameCore.inSession() ? new Panel(0, 0, 176, 208, title, 1, -1) : new Panel(0, 0, 176, 208, title, -1, -1);
    }

    // Results summary; variant 1 (a new record) adds the new-record row.
    public static void showSummary(int variant) {
        state = 4;
        font = ResourceLoader.bitmapFonts[0];
        body = null;
        paged = false;
        newRecord = variant == 1;
        // Six rows when the new-record row is needed.
        int lines = variant == 1 ? 6 : 5;
        blockWidth = 158;
        textX = 9;
        blockHeight = lines * (font.lineHeight() + 3);
        int panelHeight = blockHeight + 12 + 12 + 16;
        int panelY = 208 - panelHeight;
        textY = panelY + 16 + 6;
        // Bottom-aligned at y 208 like the other partial panels.
        panel = new Panel(2, panelY, 172, panelHeight, Panel.translate("h0"), 1, -1);
    }

    // Nine-row list with one value per row.
    public static void showLevelRecords() {
        state = 5;
        font = ResourceLoader.bitmapFonts[0];
        body = null;
        paged = false;
        blockWidth = 148;
        textX = 14;
        // Nine rows, matching the nine entries render reads from GameCore.levelRecords.
        blockHeight = 9 * (font.lineHeight() + 3);
        int panelHeight = blockHeight + 18 + 12 + 16;
        int panelY = 208 - panelHeight;
        textY = panelY + 16 + 10;
        panel = new Panel(0, panelY, 176, panelHeight, Panel.translate("h9"), -1, -1);
    }

    // Records list read from serialized data; level 0 is the overall list.
    public static void showRecords(byte[] data, int list, int level) {
        state = 6;
        font = ResourceLoader.bitmapFonts[0];
        body = null;
        paged = false;
        blockWidth = 148;
        textX = 14;
        // Eleven rows: the header line plus the record rows below it.
        blockHeight = 11 * (font.lineHeight() + 3);
        int panelHeight = blockHeight + 12 + 16 + 18;
        int panelY = 208 - panelHeight;
        // Kept unparsed; render re-reads these bytes on every call.
        recordBytes = data;
        recordsLevel = level;
        textY = panelY + 16 + 10;
        String titleKey = null;
        // Any list other than 1 or 2 leaves the key null.
        if (list == 1) {
            titleKey = "h10";
        }
        if (list == 2) {
            titleKey = "h11";
        }
        panel = GameCore.inSession() ? new Panel(0, panelY, 176, panelHeight, Panel.translate(titleKey), 1, -1) : new Panel(0, panelY, 176, panelHeight,
                Panel.translate(titleKey), -1, -1);
    }

    /**
     * Full-screen panel with an empty title; state is left unchanged, so render shows it only
     * while some dialog state is set.
     */
    public static void showBlank() {
        panel = new Panel(0, 0, 176, 208, "", 1, -1);
    }

    public static int getState() {
        return state;
    }

    public static void nextPage() {
        // Only the three text-paged states (2, 7 and 8) respond; the other dialogs have nothing to
        // page.
        if (((state == 2 ? 1 : 0) | (state == 7 ? 1 : 0) | (state == 8 ? 1 : 0)) != 0) {
            pageIndex++;
            // Repaint is requested even when the clamp below leaves the page unchanged.
            GameCanvas.needsRepaint = true;
            // Clamped after the increment, so on the last page the index stays at lastPage.
            if (pageIndex > lastPage) {
                pageIndex = lastPage;
            }
        }
    }

    public static void previousPage() {
        if (((state == 2 ? 1 : 0) | (state == 7 ? 1 : 0) | (state == 8 ? 1 : 0)) != 0) {
            pageIndex--;
            GameCanvas.needsRepaint = true;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
        }
    }

    /**
     * The toast object stays; with toastTimer at 0, the next renderToast draws it once more, drops
     * the timer to -1 and then clears it.
     */
    public static void reset() {
        active = false;
        toastTimer = 0;
        state = 0;
        body = null;
        panel = null;
    }

    /**
     * Keeps requesting repaints while a toast exists, so the countdown keeps running until the
     * toast expires.
     */
    public static void renderToast(Graphics graphics) {
        if (toast != null) {
            toastTimer--;
            toast.drawWindow(graphics);
            GameCanvas.needsRepaint = true;
            if (toastText != null) {
                smallFont.drawString(graphics, toastX, toastY, toastText);
            }
            if (toastTimer <= 0) {
                toast = null;
                toastText = null;
            }
        }
    }

    /**
     * Draw order is: panel window, scroll bar, footer labels, the state's own content, and finally
     * the wrapped body on top.
     */
    public static void render(Graphics graphics) {
        if (state == 0) {
            return;
        }
        if (panel != null) {
            panel.drawWindow(graphics);
        }
        if (paged) {
            graphics.setColor(0);
            // The thumb is one page's share of the track; with blockHeight 171 and lastPage 1, it
            // is 85 pixels tall and sits 85 pixels down on page 1.
            int barHeight = blockHeight / (lastPage + 1);
            graphics.drawRect(panel.windowX + panel.capacity - 8, textY, 3, blockHeight - 1);
            graphics.fillRect(panel.windowX + panel.capacity - 8, textY + pageIndex * blockHeight / (lastPage + 1), 3, barHeight);
        }
        // Every dialog state gets the "s2" label at the bottom, centred on x 150, or on x 155
        // during a session.
        if (((state == 2 ? 1 : 0) | (state == 3 ? 1 : 0) | (state == 4 ? 1 : 0) | (state == 5 ? 1 : 0) | (state == 6 ? 1 : 0) | (state == 7 ? 1
                : 0) | (state == 8 ? 1 : 0)) != 0) {
            footerText = Panel.translate("s2");
            int footerX = 150;
            if (GameCore.inSession()) {
                footerX = 155;
            }
            ResourceLoader.bitmapFonts[1].drawString(graphics, footerX - ResourceLoader.bitmapFonts[1].stringWidth(footerText) / 2, 199, footerText);
            if (active) {
                ResourceLoader.bitmapFonts[1].drawString(graphics, 39 - ResourceLoader.bitmapFonts[1].stringWidth(Panel.translate("s37")) / 2, 199, Panel.translate("s37"));
            }
            // Drawn centred on x 39, the same spot used for the "s37" label.
            if (((state == 7 ? 1 : 0) | (state == 8 ? 1 : 0)) != 0) {
                ResourceLoader.bitmapFonts[1].drawString(graphics, 39 - ResourceLoader.bitmapFonts[1].stringWidth(Panel.translate("s38")) / 2, 199, Panel.translate("s38"));
            }
        }
        if (state == 3) {
            panel.drawLabeledBox(graphics, 13283987, infoBoxX, descriptionBoxY, infoBoxWidth, descriptionBoxHeight, "s31");
            panel.drawLabeledBox(graphics, 13283987, infoBoxX, statsBoxY, infoBoxWidth, statsBoxHeight, "s20");

            // row of five icons, each followed by its value
            int cellWidth = ResourceLoader.sprites[5].getFrameWidth(8) + 9;
            int baseOffset = ResourceLoader.sprites[5].getFrameHeight(8) + 2;
            // Centres five icon cells in the info box width; the 12 makes up for the spacing after
            // the last cell.
            int startX = infoBoxX + (infoBoxWidth - cellWidth * 5 + 12) / 2;
            int rowY = statsBoxY + font.lineHeight() + 6 + ResourceLoader.sprites[11].getFrameWidth(7);

            ResourceLoader.sprites[5].drawFrame(graphics, 11, startX, rowY);
            // The first and last values are drawn 2 pixels right of their icon's left edge; the
            // middle three are centred on the cell's left edge plus 7.
            Panel.formatInt(Panel.get(unitIndex).clipWidth, textBuffer);
            font.drawString(graphics, startX + 2, rowY + baseOffset, textBuffer);

            ResourceLoader.sprites[5].drawFrame(graphics, 17, startX + cellWidth, rowY);
            // Shown as "current:base"; the base value goes into tailBuffer because formatting it
            // into textBuffer would overwrite the current value.
            Panel.formatInt(Panel.get(unitIndex).health, textBuffer);
            textBuffer.append(":");
            Panel.formatInt(Panel.getBaseHealth(Panel.get(unitIndex).kind), tailBuffer);
            textBuffer.append(tailBuffer);
            font.drawString(graphics, startX + cellWidth - font.stringWidth(textBuffer) / 2 + 7, rowY + baseOffset, textBuffer);

            ResourceLoader.sprites[5].drawFrame(graphics, 13, startX + 2 * cellWidth, rowY);
            // The carried weight is scaled by 8 and is divided back down before showing.
            Panel.formatInt(Panel.getTotalWeight(unitIndex) / 8, textBuffer);
            textBuffer.append(":");
            Panel.formatInt(Panel.get(unitIndex).flags, tailBuffer);
            textBuffer.append(tailBuffer);
            font.drawString(graphics, startX + 2 * cellWidth - font.stringWidth(textBuffer) / 2 + 7, rowY + baseOffset, textBuffer);

            ResourceLoader.sprites[5].drawFrame(graphics, 8, startX + 3 * cellWidth, rowY);
            Panel.formatInt(Panel.get(unitIndex).clipY, textBuffer);
            textBuffer.append(":");
            Panel.formatInt(Panel.getBaseTimeUnits(Panel.get(unitIndex).kind), tailBuffer);
            textBuffer.append(tailBuffer);
            font.drawString(graphics, startX + 3 * cellWidth - font.stringWidth(textBuffer) / 2 + 7, rowY + baseOffset, textBuffer);

            ResourceLoader.sprites[5].drawFrame(graphics, 14, startX + 4 * cellWidth, rowY);
            Panel.formatInt(Panel.get(unitIndex).charWidth, textBuffer);
            font.drawString(graphics, startX + 4 * cellWidth + 2, rowY + baseOffset, textBuffer);
            // The kind name is drawn in the other font, one line plus 6 pixels above the
            // description text.
            ResourceLoader.bitmapFonts[0].drawString(graphics, textX, textY - font.lineHeight() - 3 - 3, kindName);
            font.drawString(graphics, 39 - font.stringWidth(Panel.translate("s8")) / 2, 199, Panel.translate("s8"));
        }
        if (state == 5) {
            int rowH = font.lineHeight() + 3;
            int rowY = textY;
            // Stripes start one pixel above the first row, so the text sits inside them.
            drawStripes(graphics, textX, rowY - 1, blockWidth, 9, rowH);
            int row = 0;
            while (row < 9) {
                Panel.formatInt(row + 1, textBuffer);
                textBuffer.insert(0, " ");
                textBuffer.insert(0, Panel.translate("s15"));
                font.drawString(graphics, textX + 10, rowY, textBuffer);
                // Reads every fourth entry, offsets 3, 7, ..., 35, one per row.
                Panel.formatInt(GameCore.levelRecords[row * 4 + 3], textBuffer);
                font.drawString(graphics, textX + blockWidth - font.stringWidth(textBuffer) - 10, rowY, textBuffer);
                rowY += rowH;
                row++;
            }
            footerText = Panel.translate("s35");
            ResourceLoader.bitmapFonts[1].drawString(graphics, 38 - ResourceLoader.bitmapFonts[1].stringWidth(footerText) / 2, 199, footerText);
        }
        if (state == 6) {
            int rowH = font.lineHeight() + 3;
            // The first row holds the header, so records start one row further down.
            int rowY = textY + rowH;
            drawStripes(graphics, textX, textY - 1, blockWidth, 11, rowH);
            // For level 0 the overall title replaces the level header.
            if (recordsLevel == 0) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(Panel.translate("m69"));
            } else {
                Panel.formatInt(recordsLevel, textBuffer);
                textBuffer.insert(0, " ");
                textBuffer.insert(0, Panel.translate("s15"));
            }
            font.drawString(graphics, (176 - font.stringWidth(textBuffer)) / 2, textY, textBuffer);
            try {
                // Layout: an int count, then for each record an int rank, a UTF name, an int
                // score, an int length and that many bytes, which are read but not shown.
                DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(recordBytes));
                int count = dataStream.readInt();
                for (int row = 0; row < count; row++) {
                    int rank = dataStream.readInt();
                    String name = dataStream.readUTF();
                    int score = dataStream.readInt();
                    int extraLength = dataStream.readInt();
                    byte[] extraBytes = new byte[extraLength];
                    // These bytes are read only to move the stream on to the next record.
                    dataStream.read(extraBytes, 0, extraBytes.length);
                    // The player's own row gets a highlight fill before its text is drawn.
                    if (name.equals(GameCore.playerName)) {
                        graphics.setColor(9479867);
                        graphics.fillRect(textX, rowY - 1, blockWidth, rowH);
                    }
                    Panel.formatInt(rank, textBuffer);
                    textBuffer.append(".");
                    font.drawString(graphics, textX + 10, rowY, textBuffer);
                    font.drawString(graphics, textX + 30, rowY, name);
                    Panel.formatInt(score, textBuffer);
                    font.drawString(graphics, textX + blockWidth - font.stringWidth(textBuffer) - 10, rowY, textBuffer);
                    rowY += rowH;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (state == 4) {
            int rowH = font.lineHeight() + 3;
            // The header sits at textY; data rows start one pixel lower, each one row below the
            // last.
            int firstRowY = textY + 1;
            // Only five stripes are drawn, so the new-record row, the sixth, sits off the striped
            // area.
            drawStripes(graphics, textX, firstRowY - 1, blockWidth, 5, rowH);
            font.drawString(graphics, textX + (blockWidth - font.stringWidth(Panel.translate("s25"))) / 2, textY, Panel.translate("s25"));
            int row1 = firstRowY + rowH;
            font.drawString(graphics, textX + 10, row1, Panel.translate("s26"));
            Panel.formatInt(GameCore.roundScore, textBuffer);
            font.drawString(graphics, textX + blockWidth - font.stringWidth(textBuffer) - 10, row1, textBuffer);
            int row2 = row1 + rowH;
            font.drawString(graphics, textX + 10, row2, Panel.translate("s27"));
            Panel.formatInt(GameCore.roundBonus, textBuffer);
            font.drawString(graphics, textX + blockWidth - font.stringWidth(textBuffer) - 10, row2, textBuffer);
            int row3 = row2 + rowH;
            font.drawString(graphics, textX + 10, row3, Panel.translate("s28"));
            Panel.formatInt(GameCore.roundTime, textBuffer);
            font.drawString(graphics, textX + blockWidth - font.stringWidth(textBuffer) - 10, row3, textBuffer);
            int row4 = row3 + rowH;
            font.drawString(graphics, textX + 10, row4, Panel.translate("s29"));
            // The total comes from Panel.calcTotal, using the same three values shown in the rows
            // above.
            Panel.formatInt(Panel.calcTotal(GameCore.roundScore, GameCore.roundTime, GameCore.roundBonus), textBuffer);
            font.drawString(graphics, textX + blockWidth - font.stringWidth(textBuffer) - 10, row4, textBuffer);
            int row5 = row4 + rowH;
            if (newRecord) {
                font.drawString(graphics, textX + (blockWidth - font.stringWidth(Panel.translate("s30"))) / 2, row5, Panel.translate("s30"));
                footerText = Panel.translate("s35");
                ResourceLoader.bitmapFonts[1].drawString(graphics, 39 - ResourceLoader.bitmapFonts[1].stringWidth(footerText) / 2, 199, footerText);
            }
        }
        // body is null for states 4, 5 and 6, so only the text dialogs reach drawPagedText.
        if (body != null) {
            drawPagedText(graphics, textX, textY, blockWidth, body);
        }
    }

    // A line starting with "/#" is centred; when paged, only the current page's lines are drawn.
    private static void drawPagedText(Graphics graphics, int x, int y, int width, String text) {
        int endIdx;
        int line;
        int start;
        if (paged) {
            // The page's last line is the smaller of the page end and lineCount; with 7 lines per
            // page and 10 lines, page 1 ends at breakIndices[9].
            endIdx = breakIndices[(linesPerPage * (pageIndex + 1) > lineCount ? lineCount : linesPerPage * (pageIndex + 1)) - 1];
            line = pageIndex * linesPerPage;
            if (pageIndex == 0) {
                start = 0;
            } else {
                // Resumes just after the previous page's last break character, e.g.
                // breakIndices[6] + 1 for page 1.
                start = breakIndices[line - 1] + 1;
            }
        } else {
            // Unpaged text is drawn until start passes the final character.
            endIdx = text.length() - 1;
            start = 0;
            line = 0;
        }
        int curX = x;
        int curY = y;
        // A do-while loop, so at least one line is drawn even for an empty string, where
        // breakIndices[0] is 0.
        do {
            int breakEnd = breakIndices[line++];
            int lineX;
            // The marker's two characters are skipped, and the line is centred using the width of
            // the rest.
            if (text.startsWith("/#", start)) {
                start += 2;
                int lineWidth = font.stringWidth(text.substring(start, breakEnd));
                lineX = curX + (width - lineWidth) / 2;
            } else {
                lineX = curX;
            }
            font.drawSubstring(graphics, lineX, curY, text, start, breakEnd);
            // The next line begins after the break character, so a space or newline at a break is
            // never the first character of the next line.
            start = breakEnd + 1;
            curY += font.lineHeight() + 3;
        } while (start <= endIdx);
    }

    // Striped background for a list of rows; alternates the two panel colours.
    private static void drawStripes(Graphics graphics, int x, int y, int width, int count, int rowHeight) {
        // The first stripe uses the first colour, and the colours then alternate.
        int stripe = 1;
        for (int row = 0; row < count; row++) {
            graphics.setColor(stripe != 0 ? 13545576 : 14861954);
            graphics.fillRect(x, y + row * rowHeight, width, rowHeight);
            stripe = stripe == 0 ? 1 : 0;
        }
    }

    // Greedy word-wrap. Separators in " -.,\n" mark possible line breaks.
    // "\n" forces an early wrap by padding the accumulated width.
    private static int wrapLines(String text, int maxWidth) {
        int lineWidth = 0;
        int breakCount = 0;
        int lastIndex = text.length() - 1;
        int pos = 0;
        // Each separator overwrites breakIndices[breakCount], so the slot ends up holding the last
        // separator before the width runs over.
        while (pos <= lastIndex) {
            lineWidth += font.charWidth(text.charAt(pos));
            if (isSeparator(text.charAt(pos))) {
                breakIndices[breakCount] = pos;
            }
            // A newline has just been recorded as a separator, so pushing the width past the limit
            // makes the wrap fall right after it.
            if (isNewline(text.charAt(pos))) {
                lineWidth = maxWidth + 1;
            }
            pos++;
            if (lineWidth <= maxWidth) {
                continue;
            }
            lineWidth = 0;
            // Moves back to the character after the last separator and starts measuring the next
            // line. Example with 5-pixel characters and a 12-pixel limit: "ab cd" reaches 15 at
            // the space (index 2), so the line ends there and measuring restarts at "c". "cd" then
            // fits, the final marker is 5 and the result is 1, for two lines.
            pos = breakIndices[breakCount] + 1;
            // Stops at 60 breaks so the final marker still fits in the 61-entry array; the rest of
            // the text then forms one last line.
            if (++breakCount == 60) {
                break;
            }
        }
        // The last line always ends just past the final character, so that it is drawn; the count
        // returned is one less than the number of lines, hence the "+ 1" at every caller.
        breakIndices[breakCount] = lastIndex + 1;
        return breakCount;
    }

    private static final boolean isSeparator(char ch) {
        int idx = 0;
        // Linear scan of the five separators; newline is one of them, so forced breaks are also
        // recorded as break positions.
        while (idx < separatorLength) {
            if (ch == " -.,\n".charAt(idx++)) {
                return true;
            }
        }
        return false;
    }

    private static final boolean isNewline(char ch) {
        if (ch == '\n') {
            return true;
        }
        return false;
    }
}
