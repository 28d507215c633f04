package scoreserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server, which can't be had. It keeps the scores in memory while it
 * runs. Start: java -cp target/classes scoreserver.ScoreServer PORT (it listens on localhost).
 *
 * Protocol, plain text over HTTP:
 *   GET /scores?login=NAME&tag=TAG[&levels=N&points=N]
 * NAME is 1 to 10 letters or digits. TAG is empty for a new player, who gets a new one; a known
 * tag renames its player to NAME. levels and points, when sent, raise that player's bests.
 * The answer (200, text/plain) has one item per line:
 *   tag TAG               the player's tag, to be sent next time
 *   rank L P              the player's place in the levels and points rankings (0: not ranked)
 *   level NAME VALUE      the levels ranking, best first (players with at least 1)
 *   point NAME VALUE      the points ranking, best first (players with at least 1)
 * A request without a valid login gets 400.
 */
public final class ScoreServer implements HttpHandler {

    private static final class Player {
        String name;
        int levels;
        int points;
    }

    private final Map<String, Player> players = new HashMap<String, Player>();
    private final Random random = new Random();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/scores", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = start(port);
        System.out.println("score server on http://localhost:" + server.getAddress().getPort() + "/scores");
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        String login = query.get("login");
        int status = 200;
        String answer;
        if (login == null || !login.matches("[A-Za-z0-9]{1,10}")) {
            status = 400;
            answer = "error login must be 1 to 10 letters or digits\n";
        } else {
            try {
                answer = record(login, query.get("tag"), query.get("levels"), query.get("points"));
            } catch (NumberFormatException e) {
                status = 400;
                answer = "error levels and points must be numbers\n";
            }
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String record(String login, String tag, String levels, String points) {
        int newLevels = levels == null ? 0 : Integer.parseInt(levels);
        int newPoints = points == null ? 0 : Integer.parseInt(points);
        if (tag == null || tag.length() == 0) {
            do {
                tag = Long.toHexString(random.nextLong() & 0xffffffffffL);
            } while (players.containsKey(tag));
        }
        Player player = players.get(tag);
        if (player == null) {
            player = new Player();
            players.put(tag, player);
        }
        player.name = login;
        player.levels = Math.max(player.levels, newLevels);
        player.points = Math.max(player.points, newPoints);
        StringBuilder levelRows = new StringBuilder();
        StringBuilder pointRows = new StringBuilder();
        int levelRank = ranking(player, true, "level ", levelRows);
        int pointRank = ranking(player, false, "point ", pointRows);
        return "tag " + tag + "\nrank " + levelRank + " " + pointRank + "\n" + levelRows + pointRows;
    }

    /** Writes the ranking of one value, best first, and returns the place of the given player. */
    private int ranking(Player me, final boolean byLevels, String key, StringBuilder rows) {
        List<Player> ranked = new ArrayList<Player>();
        for (Player p : players.values()) {
            if ((byLevels ? p.levels : p.points) > 0) {
                ranked.add(p);
            }
        }
        Collections.sort(ranked, new Comparator<Player>() {
            public int compare(Player a, Player b) {
                return byLevels ? b.levels - a.levels : b.points - a.points;
            }
        });
        int place = 0;
        for (int i = 0; i < ranked.size(); i++) {
            Player p = ranked.get(i);
            rows.append(key).append(p.name).append(' ').append(byLevels ? p.levels : p.points).append('\n');
            if (p == me) {
                place = i + 1;
            }
        }
        return place;
    }
}
