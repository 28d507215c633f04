package river;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Online hall of fame on the Scores page. It sends the player's best levels and points to the
 * score server named by the JAD property Scores-URL and shows both rankings. The plain text
 * protocol is described at the top of the score server stand-in (stubs/scoreserver).
 */
public final class ScoreBoard implements Runnable {
    private static int headerX;
    private static int headerY;
    private static int headerWidth;
    private static int headerHeight;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static boolean headerPressed = false;
    private static boolean dragging = false;
    private static int lastDragY;
    // one scroll offset and one ranking per tab: 0 levels, 1 points
    private static int[] scrollOffsets = new int[2];
    private static Vector[] rankings = { new Vector(), new Vector() };
    private static int[] playerRanks = new int[2];
    private GameCanvas2 canvas;
    private RRMidlet midlet;
    private String status = "";
    private int lastLevels;
    private int lastPoints;
    private boolean lastAlreadySent;
    private int requestCount = 0;

    public ScoreBoard(GameCanvas2 canvas, RRMidlet midlet) {
        this.canvas = canvas;
        this.midlet = midlet;
    }

    public static void setHeaderArea(int x, int y, int w, int h) {
        headerX = x;
        headerY = y;
        headerWidth = w;
        headerHeight = h;
    }

    /**
     * The canvas frames the list area with a 10 px border, so the rows go inside it.
     */
    public static void setListArea(int x, int y, int w, int h) {
        listX = x + 10;
        listY = y + 10;
        listWidth = w - 20;
        listHeight = h - 20;
    }

    /**
     * Without a login nothing is sent and the header asks for one. Otherwise the request runs on
     * its own thread; the scores go along only when they were not sent yet.
     */
    public final synchronized void submitScore(int levels, int points, boolean alreadySent) {
        lastLevels = levels;
        lastPoints = points;
        lastAlreadySent = alreadySent;
        requestCount++;
        if (Storage.getLogin().length() == 0) {
            status = "Tap here to enter a login";
            return;
        }
        status = "Contacting the score server...";
        new Thread(this).start();
    }

    /**
     * Runs the last submission again, with the login the player has just entered.
     */
    public final void refresh() {
        submitScore(lastLevels, lastPoints, lastAlreadySent);
    }

    public final void run() {
        int request;
        String query;
        boolean sendScores;
        synchronized (this) {
            request = requestCount;
            sendScores = !lastAlreadySent;
            query = "?login=" + Storage.getLogin() + "&tag=" + Storage.getTag();
            if (sendScores) {
                query += "&levels=" + lastLevels + "&points=" + lastPoints;
            }
        }
        String reply = null;
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(midlet.getAppProperty("Scores-URL") + query);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                in = connection.openInputStream();
                StringBuffer text = new StringBuffer();
                for (int c; (c = in.read()) != -1;) {
                    text.append((char) c);
                }
                reply = text.toString();
            }
        } catch (Exception e) {
            reply = null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        synchronized (this) {
            // a newer submission has taken over; its answer is the one to show
            if (request != requestCount) {
                return;
            }
            if (reply == null || !readReply(reply)) {
                status = "The score server could not be reached";
            } else if (sendScores) {
                Storage.setScoresSent(1);
            }
        }
        canvas.requestRedraw();
    }

    /**
     * Takes the lines "tag T", "rank L P", "level NAME VALUE" and "point NAME VALUE" of a reply.
     * Returns false when the reply carries no tag.
     */
    private boolean readReply(String reply) {
        Vector levels = new Vector();
        Vector points = new Vector();
        String tag = null;
        int start = 0;
        while (start < reply.length()) {
            int end = reply.indexOf('\n', start);
            if (end < 0) {
                end = reply.length();
            }
            String line = reply.substring(start, end).trim();
            start = end + 1;
            int space = line.indexOf(' ');
            if (space < 0) {
                continue;
            }
            String key = line.substring(0, space);
            String value = line.substring(space + 1);
            if (key.equals("tag")) {
                tag = value;
            } else if (key.equals("rank")) {
                playerRanks[0] = Integer.parseInt(value.substring(0, value.indexOf(' ')));
                playerRanks[1] = Integer.parseInt(value.substring(value.indexOf(' ') + 1));
            } else if (key.equals("level")) {
                levels.addElement(value);
            } else if (key.equals("point")) {
                points.addElement(value);
            }
        }
        if (tag == null || tag.length() == 0) {
            return false;
        }
        Storage.setTag(tag);
        rankings[0] = levels;
        rankings[1] = points;
        status = "Levels rank: " + (playerRanks[0] > 0 ? "#" + playerRanks[0] : "-")
                + "   Points rank: " + (playerRanks[1] > 0 ? "#" + playerRanks[1] : "-");
        return true;
    }

    /**
     * The header shows the login with the status or the player's ranks, on one line.
     */
    public final void drawFrame(Graphics g) {
        String login = Storage.getLogin();
        g.setColor(6977792);
        g.fillRect(headerX, headerY, headerWidth, headerHeight);
        g.setColor(0);
        g.setFont(GameCanvas2.mediumFont);
        g.drawString(login.length() > 0 ? login + ":  " + status : status, headerX + headerWidth / 2,
                headerY + (headerHeight - GameCanvas2.mediumFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    private static int rowHeight() {
        return GameCanvas2.mediumFontHeight + 8;
    }

    /**
     * Rows of rank, name and value, best first, clipped to the list area and scrolled. The
     * player's own row is marked.
     */
    public final void drawContent(int tab, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(listX, listY, listWidth, listHeight);
        g.setFont(GameCanvas2.mediumFont);
        Vector rows = rankings[tab];
        int rowH = rowHeight();
        for (int i = scrollOffsets[tab] / rowH; i < rows.size() && i * rowH - scrollOffsets[tab] < listHeight; i++) {
            String row = (String) rows.elementAt(i);
            int top = listY + i * rowH - scrollOffsets[tab];
            g.setColor(i + 1 == playerRanks[tab] ? 16638033 : i % 2 == 0 ? 6977792 : 2832384);
            g.fillRect(listX, top, listWidth, rowH);
            g.setColor(0);
            g.drawString((i + 1) + ".", listX + 50, top + 4, Graphics.TOP | Graphics.RIGHT);
            g.drawString(row.substring(0, row.indexOf(' ')), listX + 70, top + 4, Graphics.TOP | Graphics.LEFT);
            g.drawString(row.substring(row.indexOf(' ') + 1), listX + listWidth - 20, top + 4, Graphics.TOP | Graphics.RIGHT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void pressTab(int x, int y) {
        headerPressed = true;
    }

    /**
     * A tap on the header opens the login keyboard; after OK the canvas calls refresh.
     */
    public final void releaseTab(int x, int y) {
        if (headerPressed) {
            headerPressed = false;
            canvas.flagResume();
            canvas.showLoginForm();
        }
    }

    public static void pressList(int x, int y) {
        dragging = true;
        lastDragY = y;
    }

    /**
     * Dragging moves the list with the pointer, within the length of that tab's list.
     */
    public static void dragList(int y, int tab) {
        if (!dragging) {
            return;
        }
        int offset = scrollOffsets[tab] + lastDragY - y;
        int maxOffset = rankings[tab].size() * rowHeight() - listHeight;
        if (offset > maxOffset) {
            offset = maxOffset;
        }
        if (offset < 0) {
            offset = 0;
        }
        scrollOffsets[tab] = offset;
        lastDragY = y;
    }

    public final void releaseList(int x, int y) {
        dragging = false;
    }
}
