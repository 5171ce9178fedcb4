/*
 * Keeps two shared static lists, running DownLoad tasks and finished DownLoadInfo records, plus a
 * table of the info of both keyed by url, and paints them on a Panel as a collapsible two-section
 * list or as a detail page for one record. keyPressed drives navigation: arrows move the selected
 * row, fire expands a section or opens details, and the left soft key opens a popup whose entries
 * pause, resume, restart, delete or add downloads. The add and remove methods update the shared
 * lists and repaint the panel only if it is shown. displayPanel is captured on each key press or
 * when the rename box opens, so text-entry screens can return to it.
 */
package CyvoLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * A single instance is built in the static initializer; the list data is static so download code
 * can update it without holding a view.
 */
public class DownLoadView implements CommandListener, ItemCommandListener {
    private int width;
    private int height;
    /**
     * Row index in the flattened list, kept within 0 to rowCount()-1 by the key handling; rowCount
     * describes the numbering.
     */
    private int selected;
    /**
     * Set in setSize to font height plus 4; paint divides by it, so setSize must run before the
     * first paint.
     */
    private int rowHeight;
    /**
     * Left soft-key caption: "Menu" in the list, "Choose " while a popup is open, "Copy " on the
     * detail page.
     */
    private String leftLabel;
    private String title;
    private static Panel displayPanel;
    /**
     * Holds DownLoadInfo records, while active holds DownLoad tasks; both are shared by every
     * caller.
     */
    private static final Vector finished;
    private static final Vector active;
    /**
     * Keyed by url, so a later entry with the same url replaces the earlier mapping.
     */
    private static final Hashtable infos;
    private boolean activeExpanded;
    private boolean finishedExpanded;
    /**
     * Which row of menuItems is open as a popup: -1 none, 0 for a section header, 1 for a running
     * task, 2 for a stopped task, 3 for a finished entry.
     */
    private int menuIndex;
    /**
     * Highlighted position inside the open popup, wrapped within that menu's length.
     */
    private int menuItem;
    private static Command backCommand;
    /**
     * Registers a completed record so it appears under the finished header and in infoElements.
     */
    static void addFinished(DownLoadInfo downLoadInfo) {
        finished.addElement(downLoadInfo);
        infos.put(downLoadInfo.url, downLoadInfo);
        refreshPanel();
    }

    /**
     * Removing by url drops the table mapping for that url.
     */
    private static void removeFinished(DownLoadInfo downLoadInfo) {
        finished.removeElement(downLoadInfo);
        infos.remove(downLoadInfo.url);
        refreshPanel();
    }

    static void addActive(DownLoad downLoad) {
        active.addElement(downLoad);
        infos.put(downLoad.info.url, downLoad.info);
        refreshPanel();
    }

    static void removeActive(DownLoad downLoad) {
        active.removeElement(downLoad);
        infos.remove(downLoad.info.url);
        refreshPanel();
    }

    /**
     * Yields one info per distinct url across both lists, in Hashtable order.
     */
    static Enumeration infoElements() {
        return infos.elements();
    }

    /**
     * Does nothing until a panel has been captured and is on screen, so updates before the view is
     * shown are harmless.
     */
    static void refreshPanel() {
        if (displayPanel != null && displayPanel.isShown())
            displayPanel.repaint();

    }

    /**
     * menuIndex -1 starts with no popup open.
     */
    public DownLoadView() {
        selected = 0;
        menuIndex = -1;
        menuItem = 0;
    }

    /**
     * Stores the task in the static renamingTask and opens a box prefilled with its current name;
     * commandAction recognises this box by its exact title.
     */
    static void showRenameBox(DownLoad downLoad) {
        renamingTask = downLoad;
        TextBox textBox = new TextBox("Save as ", downLoad.info.fileName, 1024, 0);
        textBox.setCommandListener(instance);
        textBox.addCommand(new Command("Confirm", Command.OK, 0));
        // Captures the current screen, assumed to be a Panel, so confirming the rename can return
        // to it.
        if (displayPanel == null)
            displayPanel = (Panel) MIDlet.display.getCurrent();
        MIDlet.display.setCurrent(textBox);
    }

    public void commandAction(Command command, Displayable displayable) {
        // The title must match exactly, trailing space included, or the box is handled as URL
        // input.
        if (displayable.getTitle().equals("Save as ")) {
            String s = ((TextBox) displayable).getString();
            // Empty or null input leaves the box on screen and the task untouched.
            if (s != null && s.length() > 0) {
                renamingTask.info.fileName = s;
                // The name is assigned before the interrupt, so the woken task sees the new name.
                renamingTask.interrupt();
                renamingTask = null;
                MIDlet.display.setCurrent(displayPanel);
            }
        } else {
            // Any other screen here is the URL box; Back skips starting a download.
            if (command != backCommand) {
                String url = ((TextBox) displayable).getString();
                if (url != null && url.length() > 0) {
                    if (!url.startsWith("http"))
                        url = "http://".concat(url);
                    new DownLoad(url).start();
                }
            }
            // Back, empty input and a started download all return to the list panel.
            MIDlet.display.setCurrent(displayPanel);
        }
    }

    /**
     * Assumes the item is a TextField; its text goes to MIDlet.addCut and to the top of
     * TextBox.list, as the detail-page copy does.
     */
    public void commandAction(Command command, Item item) {
        String s = ((TextField) item).getString();
        MIDlet.addCut(s);
        TextBox.list.insert(0, s, null);
    }

    /**
     * Setting detailInfo switches paint and keyPressed into detail mode with the first line
     * highlighted; the left soft key then copies the highlighted line.
     */
    private void showDetails(DownLoadInfo downLoadInfo) {
        title = "Download details ";
        detailInfo = downLoadInfo;
        leftLabel = "Copy ";
        detailIndex = 0;
    }

    /**
     * Closes any popup and opens an empty URL box; its commands reach the else branch of
     * commandAction.
     */
    private void showUrlInput() {
        menuIndex = -1;
        TextBox textBox = new TextBox("Input download URL ", "", 1024, 0);
        textBox.setCommandListener(this);
        textBox.addCommand(backCommand);
        textBox.addCommand(new Command("Download", Command.SCREEN, 1));
        MIDlet.display.setCurrent(textBox);
    }

    /**
     * Also resets the labels to list mode, so calling it again leaves any detail-page title.
     */
    final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        rowHeight = Panel.font.getHeight() + 4;
        leftLabel = "Menu";
        title = "Download  manager";
    }

    /**
     * The fill starts at y and y++ moves the text one pixel down; with y 20 the band starts at 20
     * and the text at 21.
     */
    private void drawRow(Graphics g, int y, int color, String str) {
        g.setColor(color);
        g.fillRect(1, y++, width - 2, rowHeight - 1);
        g.setColor(0);
        g.drawString(str, 3, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Returns the y for the next line. Short text takes one band; longer text is drawn character
     * by character, starting a new band whenever the next character would pass the right edge.
     * With rowHeight 16 and text needing three bands from y 17, bands start at 17, 32 and 47, and
     * 63 is returned.
     */
    private int drawWrappedText(Graphics g, int y, int row, String txt) {
        // The line matching detailIndex gets the highlight colour, so up and down keys show which
        // line will be copied.
        int color = row == detailIndex ? 0xddaaaa : 0xaaddaa;
        if (Panel.font.stringWidth(txt) < width - 3) {
            g.setColor(color);
            g.fillRect(1, y, width - 2, rowHeight - 1);
            g.setColor(0);
            g.drawString(txt, 3, y + 1, Graphics.LEFT | Graphics.TOP);
            y += rowHeight;
        } else {
            int x = 3;
            int lnBrk = 0;
            // Each pass fills a fresh band; the loop ends only once every character has been
            // drawn.
            do {
                if (lnBrk >= txt.length())
                    break;
                g.setColor(color);
                g.fillRect(1, y, width - 2, rowHeight - 1);
                g.setColor(0);
                for (; lnBrk < txt.length(); lnBrk++) {
                    char ch = txt.charAt(lnBrk);
                    int chWidth = Panel.font.charWidth(ch);
                    // The character that does not fit is not consumed, since lnBrk is not
                    // advanced, so it opens the next band.
                    if (x + chWidth > width) {
                        x = 3;
                        y += rowHeight - 1;
                        break;
                    }
                    g.drawChar(ch, x, y + 1, Graphics.LEFT | Graphics.TOP);
                    x += chWidth;
                }

            } while (true);
            y += rowHeight;
        }
        return y;
    }

    /**
     * Gives the bare value of each detail line, in the order paint draws them, without the label,
     * for copying; an index outside 0 to 7 yields "".
     */
    private String detailString(int index) {
        String s = "";
        switch (index) {
            case 0:
                s = detailInfo.fileName;
                break;
            case 1:
                s = detailInfo.url;
                break;
            case 2:
                s = detailInfo.folder;
                break;
            case 3:
                // A size of zero or below is shown as unknown.
                s = detailInfo.totalSize > 0 ? String.valueOf(detailInfo.totalSize) : "Unknown ";
                break;
            case 4:
                s = String.valueOf(detailInfo.downloaded);
                break;
            case 5:
                s = (detailInfo.resumable ? "" : "No ") + "Support";
                break;
            case 6:
                s = detailInfo.message;
                break;
            case 7:
                s = "Finish " + detailInfo.finished;
                break;
        }
        return s;
    }

    /**
     * The list is drawn shifted by scrollOffset, then the popup and the top and bottom bars are
     * painted unshifted so they cover the scrolled rows.
     */
    protected void paint(Graphics g) {
        // Rows that fit between the bars; with height 320 and rowHeight 16 this is 20 - 2 = 18.
        int maxRows = height / rowHeight - 2;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(Panel.font);
        // scroll the list so the selected row stays visible
        scrollOffset = 0;
        // Scrolls only in list mode once the selection reaches maxRows. If fewer than maxRows rows
        // remain from the selection on, the list end is pinned: maxRows 18, rowCount 25, selected
        // 20 gives (18-25)*16 = -112. Otherwise the selected row moves to the top: rowCount 50,
        // selected 20 gives -320.
        if (detailInfo == null && selected >= maxRows)
            if (rowCount() - selected < maxRows)
                scrollOffset = (maxRows - rowCount()) * rowHeight;
            else
                scrollOffset = -selected * rowHeight;
        // Bottom limit in shifted coordinates; list drawing stops once y passes it.
        int bottom = height - rowHeight - scrollOffset;
        // Undone by the opposite translate after the list, before the popup and bars.
        g.translate(0, scrollOffset);
        int y = rowHeight + 1;
        // The label lets the task loop leave the whole list block, skipping the finished section
        // as well.
        rows:
        if (detailInfo == null) {
            int row = 0;
            // Row 0 shows the task count even while collapsed.
            drawRow(g, y, selected == row ? 0xddaaaa : 0xaaddaa, "Downloading(" + active.size() + ")");
            row++;
            if (activeExpanded) {
                y += rowHeight;
                for (int i = 0; i < active.size(); i++) {
                    DownLoad dt = (DownLoad) active.elementAt(i);
                    boolean isSelected = selected == row++;
                    DownLoadInfo info = dt.info;
                    // Bar width in pixels: empty before any bytes, half width when the total is
                    // unknown, else proportional in long arithmetic; width 240, 500 of 2000 bytes
                    // gives 238*500/2000 = 59.
                    int progress = 0;
                    if (info.downloaded == 0)
                        progress = 0;
                    else if (info.totalSize <= 0)
                        progress = width / 2 - 1;
                    else
                        progress = (int) ((long) (width - 2) * info.downloaded / info.totalSize);
                    String fileName = info.fileName == null ? "Unknown " : info.fileName;
                    long speed = dt.speed;
                    String speedText;
                    // Below 1024 the speed shows as bytes, below 5242880 in k, else in M, cut to
                    // two decimals: 2000 gives 1.953125, shown as "1.95 k/s".
                    if (speed < 1024L)
                        speedText = speed + " b";
                    else if (speed < 5242880L) {
                        double dlSpeed = speed / 1024D;
                        String speedValue = String.valueOf(dlSpeed);
                        speedText = speedValue.substring(0, Math.min(speedValue
                                                                  .indexOf(".") + 3, speedValue.length())).concat(" k");
                    } else {
                        double dlSpeed = speed / 1048576D;
                        String speedValue = String.valueOf(dlSpeed);
                        speedText = speedValue.substring(0, Math.min(speedValue
                                                                  .indexOf(".") + 3, speedValue.length())).concat(" M");
                    }
                    String speedLabel = speedText + "/s";
                    // An unselected task takes one band; the selected one takes two, with the byte
                    // counts on the second.
                    if (!isSelected) {
                        g.setColor(0xaaaaaa);
                        g.fillRect(1, y, width - 2, rowHeight - 1);
                        g.setColor(0xeeddaa);
                        g.fillRect(1, y++, progress, rowHeight - 1);
                    } else {
                        g.setColor(0xddaaaa);
                        g.fillRect(1, y, width - 2, 2 * rowHeight - 1);
                        g.setColor(0xaaaadd);
                        g.fillRect(1, y++, progress, 2 * rowHeight - 1);
                    }
                    g.setColor(0);
                    g.drawString(speedLabel, width - 1, y, Graphics.RIGHT | Graphics.TOP);
                    int speedWidth = Panel.font.stringWidth(speedLabel);
                    int fileNameWidth = Panel.font.stringWidth(fileName);
                    // A name that fits beside the speed is left-aligned; otherwise it is
                    // right-aligned against the speed so its end stays visible and its start runs
                    // off the left edge.
                    if (fileNameWidth + speedWidth < width - 4)
                        g.drawString(fileName, 2, y, Graphics.LEFT | Graphics.TOP);
                    else
                        g.drawString(fileName, width - 2 - speedWidth, y, Graphics.RIGHT | Graphics.TOP);
                    if (isSelected) {
                        y += rowHeight;
                        g.drawString(info.downloaded + "/" + info.totalSize, width / 2, y, Graphics.HCENTER | Graphics.TOP);
                    }
                    // With the earlier y++ this moves down exactly one rowHeight per band.
                    y += rowHeight - 1;
                    // past the bottom: stop drawing the list altogether
                    if (y > bottom)
                        break rows;
                }

                // Steps back one row because the finished header adds rowHeight before drawing;
                // with no tasks, y returns to rowHeight+1 and the header lands where it does when
                // collapsed.
                y -= rowHeight;
            }
            // row is now 1 + active.size() when expanded, else 1, the same finished-header index
            // keyPressed uses.
            boolean finishedSelected = selected == row++;
            drawRow(g, y += rowHeight, finishedSelected ? 0xddaaaa : 0xaaddaa, "Download already (" + finished.size() + ")");
            if (finishedExpanded) {
                for (int i = 0; i < finished.size(); i++) {
                    DownLoadInfo info = (DownLoadInfo) finished.elementAt(i);
                    y += rowHeight;
                    // Finished entries are numbered straight after the finished header.
                    boolean isSelected = selected == row + i;
                    g.setColor(isSelected ? 0xddaaaa : 0x9999dd);
                    g.fillRect(1, y, width - 2, rowHeight - 1);
                    g.setColor(0);
                    g.drawString(info.fileName == null ? "Unknown " : info.fileName, 2,
                                 y + 1, Graphics.LEFT | Graphics.TOP);
                    g.drawString(String.valueOf(info.totalSize), width - 1, y + 1, Graphics.RIGHT | Graphics.TOP);
                    // Leaves only this loop, the last section drawn.
                    if (y > bottom)
                        break;
                }

            }
        } else {
            // Eight lines whose row numbers match detailIndex and the cases of detailString.
            int row = 0;
            y = drawWrappedText(g, y, row++, "File name：" + detailInfo.fileName);
            y = drawWrappedText(g, y, row++, "Download from URL：" + detailInfo.url);
            y = drawWrappedText(g, y, row++, "save to(Path)：" + detailInfo.folder);
            y = drawWrappedText(g, y, row++, "Detail："
                                + (detailInfo.totalSize > 0 ? String.valueOf(detailInfo.totalSize) : "Unknown "));
            y = drawWrappedText(g, y, row++, "Downloading：" + String.valueOf(detailInfo.downloaded));
            y = drawWrappedText(g, y, row++, "Reget：" + (detailInfo.resumable ? "" : "No ") + "Support");
            y = drawWrappedText(g, y, row++, "Status：" + detailInfo.message);
            y = drawWrappedText(g, y, row++, "Finish " + detailInfo.finished);
        }
        g.translate(0, -scrollOffset);
        // The popup is as wide as its longest caption and sits just above the bottom bar; with
        // rowHeight 16 and five entries, menuHeight is 5*14+3 = 73.
        if (menuIndex >= 0) {
            int menuWidth = Panel.font.stringWidth("Download details ") + 4;
            int menuHeight = menuItems[menuIndex].length * (rowHeight - 2) + 1 + 2;
            int menuTop = height - rowHeight - menuHeight - 1;
            g.setColor(0xffffff);
            g.drawRect(0, menuTop, menuWidth, menuHeight);
            g.setColor(0xfbfbff);
            g.fillRect(1, menuTop + 1, menuWidth - 1, menuHeight - 1);
            g.setColor(0);
            for (int i = 0; i < menuItems[menuIndex].length; i++)
                g.drawString(menuItems[menuIndex][i], 2, menuTop + 2 + (rowHeight - 2) * i, Graphics.LEFT | Graphics.TOP);

            // Redraws the highlighted entry inverted, over the plain list.
            g.setColor(0);
            g.fillRect(1, menuTop + 1 + (rowHeight - 2) * menuItem, menuWidth - 1, rowHeight - 1);
            g.setColor(0xfbfbff);
            g.drawString(menuItems[menuIndex][menuItem], 2, menuTop + 2
                         + (rowHeight - 2) * menuItem, Graphics.LEFT | Graphics.TOP);
        }
        int color = 0;
        int step = 170 / rowHeight + 1;
        int cInc = step | step << 8 | step << 16;
        for (int i = rowHeight; i >= 0; i--) {
            color += cInc;
            g.setColor(color);
            g.drawLine(0, i, width, i);
        }

        color = 0;
        // The bottom bar brightens downward, mirroring the top one.
        for (int i = height - rowHeight; i <= height; i++) {
            color += cInc;
            g.setColor(color);
            g.drawLine(0, i, width, i);
        }

        g.setColor(0xfbfb33);
        // Title and both soft-key captions go on last, over the bars.
        g.drawString(title, width >> 1, 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString(leftLabel, 2, height - rowHeight + 2, Graphics.LEFT | Graphics.TOP);
        g.drawString(BACK, width - 2, height - rowHeight + 2, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Two headers plus the rows of expanded sections: 3 tasks expanded and 4 finished collapsed
     * give 5.
     */
    public int rowCount() {
        return 2 + (activeExpanded ? active.size() : 0) + (finishedExpanded ? finished.size() : 0);
    }

    /**
     * Handles three modes: list with no popup, popup open, and detail page; every path ends with a
     * repaint.
     */
    protected void keyPressed(int keyCode, Panel panel) {
        displayPanel = panel;
        if (detailInfo == null) {
            if (menuIndex < 0)
                switch (keyCode) {
                default:
                    break;
                // Up and down wrap around the list; left and right jump four rows and clamp at the
                // ends.
                case -1: // up
                    selected--;
                    if (selected < 0)
                        selected = rowCount() - 1;
                    break;
                case -2: // down
                    selected++;
                    if (selected > rowCount() - 1)
                        selected = 0;
                    break;
                case -3: // left
                    selected -= 4;
                    if (selected < 0)
                        selected = 0;
                    break;
                case -4: // right
                    selected += 4;
                    if (selected > rowCount() - 1)
                        selected = rowCount() - 1;
                    break;
                case -7: // right soft key
                    panel.downLoadMode = false;
                    break;
                case -5: // fire
                    // With tasks expanded, row 0 is the task header, rows 1 to active.size() are
                    // tasks, the next is the finished header and the rest are finished entries;
                    // with 2 tasks, row 3 is the finished header.
                    if (selected == 0)
                        activeExpanded = !activeExpanded;
                    else if (selected == (activeExpanded ? 1 + active.size() : 1))
                        finishedExpanded = !finishedExpanded;
                    else if (activeExpanded && selected <= active.size())
                        showDetails(selectedActive().info);
                    else
                        showDetails(selectedFinished());
                    break;
                case -6: // left soft key
                    // Either header opens menu 0; a task opens 1 when running or 2 when stopped; a
                    // finished entry opens 3.
                    if (selected == 0 || selected == (activeExpanded ? 1 + active.size() : 1))
                        menuIndex = 0;
                    else if (activeExpanded && selected <= active.size())
                        menuIndex = !((DownLoad) active.elementAt(selected - 1)).running ? 2 : 1;
                    else
                        menuIndex = 3;
                    menuItem = 0;
                    leftLabel = "Choose ";
                    break;
                }
            else {
                // Up and down wrap within the open menu; fire or left soft runs the entry; right
                // soft closes it.
                switch (keyCode) {
                case -1:
                    menuItem--;
                    if (menuItem < 0)
                        menuItem = menuItems[menuIndex].length - 1;
                    break;
                case -2:
                    menuItem++;
                    if (menuItem >= menuItems[menuIndex].length)
                        menuItem = 0;
                    break;
                case -6:
                case -5:
                    leftLabel = "Menu";
                    // Dispatches on position first, because menus 1 to 3 share meanings from
                    // position 1 on: details, again, delete task, new download; menu 0 has only
                    // two entries.
                    switch (menuItem) {
                    case 0:
                        switch (menuIndex) {
                        case 0:
                            showUrlInput();
                            break;
                        case 3:
                            // Removes the downloaded file but keeps the entry in the list.
                            DownLoad.deleteFile(selectedFinished());
                            break;
                        case 1:
                            DownLoad dt = selectedActive();
                            // Pausing only clears the running flag for the task to notice.
                            dt.running = false;
                            break;
                        case 2:
                            // Starts the thread if it is not alive; otherwise sets running and
                            // interrupts it to wake it.
                            dt = selectedActive();
                            if (!dt.isAlive())
                                dt.start();
                            else {
                                dt.running = true;
                                dt.interrupt();
                            }
                            break;
                        }
                        break;
                    case 1:
                        if (menuIndex == 0) {
                            // Row 0 cancels every task; the finished header clears the finished
                            // list. Both go from the end so removals do not shift entries still to
                            // be visited.
                            if (selected == 0) {
                                for (int i = active.size() - 1; i >= 0; i--)
                                    ((DownLoad) active.elementAt(i)).cancel();

                            } else {
                                for (int i = finished.size() - 1; i >= 0; i--)
                                    removeFinished((DownLoadInfo) finished.elementAt(i));

                            }
                            break;
                        }
                        if (menuIndex == 3)
                            showDetails(selectedFinished());
                        else
                            showDetails(selectedActive().info);
                        break;
                    // For a finished entry: delete the file, drop the entry and start a fresh
                    // download of the same url; for a task, set its stop and restart flags.
                    case 2: {
                        if (menuIndex == 3) {
                            DownLoadInfo info = selectedFinished();
                            DownLoad.deleteFile(info);
                            removeFinished(info);
                            new DownLoad(info.url).start();
                            break;
                        }
                        DownLoad dt = selectedActive();
                        dt.stopRequested = true;
                        dt.restartRequested = true;
                        break;
                    }
                    case 3:
                        // A finished entry is removed and the download list saved; a task is
                        // cancelled.
                        if (menuIndex == 3) {
                            removeFinished(selectedFinished());
                            MIDlet.saveDownloads();
                        } else {
                            DownLoad dt = selectedActive();
                            dt.cancel();
                        }
                        break;
                    case 4:
                        showUrlInput();
                        break;
                    }
                    // Every chosen entry closes the popup; choosing details has already switched
                    // to detail mode.
                    menuIndex = -1;
                    break;
                case -7:
                    leftLabel = "Menu";
                    menuIndex = -1;
                    break;
                }
            }
        } else
            switch (keyCode) {
            case -1:
                detailIndex--;
                if (detailIndex < 0)
                    detailIndex = 7;
                break;

            case -2:
                detailIndex++;
                if (detailIndex > 7)
                    detailIndex = 0;
                break;
            case -6:
                String info = detailString(detailIndex);
                MIDlet.addCut(info);
                TextBox.list.insert(0, info, null);
                break;
            case -7:
                detailInfo = null;
                leftLabel = "Menu";
                title = "Download  manager";
                break;
            }
        panel.repaint();
    }

    /**
     * Task rows are 1 to active.size(), so selected 2 maps to element 1; valid only while tasks
     * are expanded and a task row is selected.
     */
    private DownLoad selectedActive() {
        return (DownLoad) active.elementAt(selected - 1);
    }

    private DownLoadInfo selectedFinished() {
        // Skips the two headers and any expanded task rows: 3 tasks expanded and selected 6 give
        // element 6-2-3 = 1.
        return (DownLoadInfo) finished.elementAt((selected - 2) - (activeExpanded ? active.size() : 0));
    }

    /**
     * Zero or negative shift, recomputed on every paint.
     */
    private int scrollOffset;
    /**
     * Non-null means the detail page is showing.
     */
    private DownLoadInfo detailInfo;
    private int detailIndex;
    /**
     * Rows are indexed by menuIndex, positions by menuItem; keyPressed gives each position its
     * action.
     */
    private String menuItems[][] = {
            {
                    "New download", "Delete all "
            }, {
                    "Pause ", "Download details ", "Download again ", "Delete the task ", "New download"
            }, {
                    "Continue download", "Download details ", "Download again ", "Delete the task ", "New download"
            }, {
                    "Delete the file ", "Download details ", "Download again ", "Delete the task ", "New download"
            }
    };
    private static final String BACK = "back";
    /**
     * Static, so only one rename can be pending at a time.
     */
    private static DownLoad renamingTask;
    /**
     * Used as listener for the rename box.
     */
    static DownLoadView instance;

    static {
        finished = new Vector();
        active = new Vector();
        infos = new Hashtable();
        // Shared Back command; commandAction compares it by identity.
        backCommand = new Command(BACK, Command.EXIT, 1);
        instance = new DownLoadView();
    }
}
