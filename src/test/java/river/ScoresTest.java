/*
 * Checks the score screen against a real in-memory ScoreServer that each test starts before and
 * stops after. Other players' scores are posted straight to the server through send. The game is
 * driven with emulated taps and pointer events. The results are read back from private fields
 * through Emulator.field: the static rankings and scrollOffsets of ScoreBoard, and the status text
 * of the canvas's score board.
 */
package river;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.Vector;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import scoreserver.ScoreServer;
import unnamed.KeyboardCanvas;

public class ScoresTest {
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so the URL is built from the port the server
        // actually got.
        server = ScoreServer.start(0);
        url = "http://localhost:" + server.getAddress().getPort() + "/scores";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String send(String query) throws Exception {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // reply body in one piece.
        InputStream in = new URL(url + query).openStream();
        String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return reply;
    }

    private static Vector ranking(int tab) throws Exception {
        // The rankings array is static on ScoreBoard; going by the assertions below, tab 0 holds
        // the levels ranking and tab 1 the points ranking.
        return ((Vector[]) Emulator.field(ScoreBoard.class, "rankings"))[tab];
    }

    private static String status() throws Exception {
        // Reaches the board through the static scoreBoard field of GameCanvas2, so it reads
        // whichever board the running game holds.
        return (String) Emulator.field(Emulator.field(GameCanvas2.class, "scoreBoard"), "status");
    }

    private void openScores() throws Exception {
        Emulator.tap(580, 200);
        Emulator.frames(1);
        // Waits up to 5 s for the request to finish; any status other than one starting with
        // "Contacting" counts, so a failure message ends the wait too.
        assertTrue(Emulator.await(() -> !status().startsWith("Contacting"), 5000));
    }

    @Test
    public void sendsTheBestScoresAndShowsBothRankings() throws Exception {
        // The empty tag makes the server issue a new one, so "Earlier" enters both rankings (7
        // levels, 900 points) before the game starts.
        send("?login=Earlier&tag=&levels=7&points=900");
        GameCanvas2 canvas = Emulator.start(url, null);
        Storage.setLogin("Me");
        Emulator.set(canvas, "highScore", 1200);
        openScores();
        assertEquals(5, Emulator.screen());
        assertEquals("[Earlier 7, Me 1]", ranking(0).toString());
        assertEquals("[Me 1200, Earlier 900]", ranking(1).toString());
        // Exactly one score went out, and the tag the server answered with was stored.
        assertEquals(1, Storage.getScoresSent());
        assertFalse(Storage.getTag().length() == 0);
        // the Points tab
        canvas.pointerPressed(400, 20 + 2 * GameCanvas2.bigFontHeight + 5);
        // Pressing and then releasing at x=400 on this row is what selects tab 1, as the scoreTab
        // check shows.
        canvas.pointerReleased(400, 20 + 2 * GameCanvas2.bigFontHeight + 5);
        assertEquals(1, Emulator.field(canvas, "scoreTab"));

        // a later visit with nothing new sends no score, but shows the rankings again
        Emulator.set(canvas, "highScore", 5000);
        // "Other" is added after the first visit, so a third entry in the points ranking proves
        // that the rankings were fetched again.
        send("?login=Other&tag=&levels=2&points=100");
        Emulator.tap(580, 272);
        openScores();
        assertEquals("[Me 1200, Earlier 900, Other 100]", ranking(1).toString());
    }

    @Test
    public void withoutALoginTheHeaderAsksForOneAndOkRefreshesTheBoard() throws Exception {
        GameCanvas2 canvas = Emulator.start(url, null);
        Emulator.tap(580, 200);
        // With no login stored, the board shows this prompt instead of contacting the server.
        assertEquals("Tap here to enter a login", status());

        // Tapping the header at (250,20) opens the on-screen keyboard, which the test then waits
        // for.
        Emulator.tap(250, 20);
        assertTrue(Emulator.await(() -> Emulator.current() instanceof KeyboardCanvas, 5000));
        KeyboardCanvas keyboard = (KeyboardCanvas) Emulator.current();
        KeyboardTest.tap(keyboard, 30, 144); // A
        KeyboardTest.tap(keyboard, 44, 44); // OK
        assertTrue(Emulator.await(() -> Emulator.current() == canvas, 5000));
        assertEquals("A", Storage.getLogin());
        // After OK, the board refreshes on its own with the new login, and "A" appears ranked with
        // 1 level.
        assertTrue(Emulator.await(() -> ranking(0).toString().equals("[A 1]"), 5000));
    }

    @Test
    public void saysSoWhenTheServerIsDown() throws Exception {
        // Stopping the server before the game starts makes the request fail, so neither a ranking
        // nor a sent score can result.
        server.stop(0);
        Emulator.start(url, null);
        Storage.setLogin("Me");
        openScores();
        assertEquals("The score server could not be reached", status());
        assertEquals(0, Storage.getScoresSent());
    }

    @Test
    public void aDragScrollsWithinTheListLength() throws Exception {
        for (int i = 0; i < 30; i++) {
            // 30 players with 1 to 30 levels; together with "Me" the levels list has the 31 rows
            // used below.
            send("?login=P" + i + "&tag=&levels=" + (i + 1) + "&points=" + (i + 1));
        }
        GameCanvas2 canvas = Emulator.start(url, null);
        Storage.setLogin("Me");
        openScores();
        canvas.pointerPressed(200, 300);
        canvas.pointerDragged(200, 200);
        int[] offsets = (int[]) Emulator.field(ScoreBoard.class, "scrollOffsets");
        // Dragging from y=300 to y=200 scrolls the list by the 100 pixels moved.
        assertEquals(100, offsets[0]);
        canvas.pointerDragged(200, 340);
        // A drag of +140 from offset 100 would give -40, which is clamped to 0.
        assertEquals(0, offsets[0]);
        for (int i = 0; i < 5; i++) {
            canvas.pointerReleased(200, 340);
            canvas.pointerPressed(200, 340);
            // Five upward drags of 200 pixels each ask for 1000 pixels, more than the list allows,
            // so the offset stops at its end.
            canvas.pointerDragged(200, 140);
        }
        // The end offset is the list height (31 rows of mediumFontHeight + 8) minus the visible
        // height (360 minus 40, three big-font lines and 20); with fonts of 20 and 30, for
        // example, that is 868 - 210 = 658.
        int end = 31 * (GameCanvas2.mediumFontHeight + 8) - (360 - 40 - 3 * GameCanvas2.bigFontHeight - 20);
        assertEquals(end, offsets[0]);
        canvas.pointerReleased(200, 140);
        canvas.pointerDragged(200, 340);
        assertEquals("a drag after release does not scroll", end, offsets[0]);
        // The points tab keeps its own offset, so scrolling one tab leaves the other at 0.
        assertEquals(0, offsets[1]);
    }
}
