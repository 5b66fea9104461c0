/*
 * Stand-in for the app's server, which cannot be had here: a small working replacement on the
 * JDK's HTTP server, holding its state in memory, seeded from data.json beside this file. It
 * answers the calls the app makes under the path of api_url; a session is a "remember_" cookie
 * set at login. The PIN that the real server sends by e-mail is printed on the console instead.
 * Run on its own: main [port]; tests start it in-process with start(port).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class QuinielaServer {
    public static final String PATH = "/su/api/";
    public static final int PORT = 8765;
    static final String COOKIE = "remember_session";
    static final int PAGE_SIZE = 10;

    static class Team { int id_equipo; String nombre; int grupo; }

    static class Match {
        int id_game; String fecha; int equipo_local, equipo_visitante, eliminatoria, publicado;
        int goles_local, goles_visitante, equipo_primer_gol, tiempo_primer_gol, ganador;
    }

    static class Pick { int game; String goles_local, goles_visitante; int primer_gol, tiempo_primer_gol, ganador; }

    static class Player {
        int id_usuario; String nombre, email, pin, device_token; int room;
        List<Integer> follows = new ArrayList<>();
        List<Pick> guesses = new ArrayList<>();
    }

    static class News { int id_noticia; String titulo, descripcion, created_at; int equipo; }

    static class Data { String reglas; List<Team> equipos; List<Match> games; List<News> news; List<Player> users; }

    private final Gson gson = new Gson();
    private final Data data;
    private final Map<String, Player> sessions = new HashMap<>();
    private final Random random = new Random();
    private final HttpServer http;

    private QuinielaServer(int port) throws IOException {
        data = gson.fromJson(new InputStreamReader(QuinielaServer.class.getResourceAsStream("data.json"),
                StandardCharsets.UTF_8), Data.class);
        data.games.sort(Comparator.comparing(g -> g.fecha));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext(PATH, this::handle);
        http.start();
    }

    public static QuinielaServer start(int port) throws IOException {
        return new QuinielaServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        QuinielaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Servidor en http://localhost:" + server.port() + PATH);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring(PATH.length());
        String method = ex.getRequestMethod();
        JsonObject body = new JsonObject();
        if (method.equals("POST")) {
            JsonElement e = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                body = e.getAsJsonObject();
            }
        }
        String token = token(ex);
        Player me = sessions.get(token);
        JsonObject reply;
        if (call.equals("usuario/me")) {
            reply = status(me == null ? 1 : 0);
        } else if (call.equals("usuario/login")) {
            reply = login(ex, body);
        } else if (call.equals("usuario/lost")) {
            Player p = byEmail(str(body, "email"));
            reply = status(p == null ? 1 : 0);
            if (p != null) {
                printPin(p);
            }
        } else if (call.equals("usuario/reglas")) {
            reply = status(0);
            reply.addProperty("android", data.reglas);
        } else if (me == null) {
            reply = error("Sesión no válida");
        } else if (call.equals("usuario/logout")) {
            sessions.remove(token);
            reply = status(0);
        } else if (call.equals("game/list")) {
            reply = games(me);
        } else if (call.equals("guess")) {
            reply = guess(me, body);
        } else if (call.equals("equipo/list")) {
            reply = teams(me);
        } else if (call.equals("notificacion/equipo")) {
            reply = follow(me, query(ex, "id_equipo"), method.equals("POST"));
        } else if (call.equals("usuario/ranking")) {
            String page = query(ex, "page");
            reply = ranking(me, page == null ? 1 : Integer.parseInt(page));
        } else if (call.equals("noticia/get")) {
            reply = news();
        } else {
            reply = error("Llamada desconocida");
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject login(HttpExchange ex, JsonObject body) {
        String email = str(body, "email");
        String password = str(body, "password");
        Player p = byEmail(email);
        if (password.isEmpty()) {
            if (p != null) {
                return error("El correo ya está registrado");
            }
            p = new Player();
            p.id_usuario = data.users.stream().mapToInt(u -> u.id_usuario).max().orElse(0) + 1;
            p.nombre = str(body, "nombre");
            p.email = email;
            p.pin = String.format("%04d", random.nextInt(10000));
            data.users.add(p);
            printPin(p);
        } else if (p == null || !p.pin.equals(password)) {
            return error("Correo o PIN incorrectos");
        }
        String room = str(body, "room");
        if (!room.isEmpty()) {
            p.room = Integer.parseInt(room);
        }
        if (body.has("device_token")) {
            p.device_token = str(body, "device_token");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, p);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        JsonObject reply = status(0);
        reply.addProperty("room", p.room);
        return reply;
    }

    private JsonObject games(Player me) {
        JsonArray games = new JsonArray();
        for (Match m : data.games) {
            JsonObject g = gson.toJsonTree(m).getAsJsonObject();
            g.add("equipo_local", gson.toJsonTree(team(m.equipo_local)));
            g.add("equipo_visitante", gson.toJsonTree(team(m.equipo_visitante)));
            JsonArray guesses = new JsonArray();
            Pick pick = pick(me, m.id_game);
            if (pick != null) {
                JsonObject gu = gson.toJsonTree(pick).getAsJsonObject();
                gu.addProperty("puntos", points(m, pick));
                guesses.add(gu);
            }
            g.add("guesses", guesses);
            games.add(g);
        }
        JsonObject reply = status(0);
        reply.add("games", games);
        return reply;
    }

    private JsonObject guess(Player me, JsonObject body) {
        int id = num(body, "game");
        Match m = match(id);
        if (m == null) {
            return error("Partido desconocido");
        }
        if (kickoff(m) - System.currentTimeMillis() <= 15 * 60 * 1000) {
            return error("Ya no se aceptan predicciones para este partido");
        }
        Pick pick = pick(me, id);
        if (pick == null) {
            pick = new Pick();
            pick.game = id;
            me.guesses.add(pick);
        }
        pick.goles_local = String.valueOf(num(body, "goles_local"));
        pick.goles_visitante = String.valueOf(num(body, "goles_visitante"));
        pick.ganador = num(body, "ganador");
        pick.primer_gol = num(body, "primer_gol");
        pick.tiempo_primer_gol = num(body, "tiempo_primer_gol");
        return status(0);
    }

    private JsonObject teams(Player me) {
        JsonArray equipos = new JsonArray();
        for (Team t : data.equipos) {
            JsonObject e = gson.toJsonTree(t).getAsJsonObject();
            e.addProperty("follows", me.follows.contains(t.id_equipo) ? 1 : 0);
            equipos.add(e);
        }
        JsonObject reply = status(0);
        reply.add("equipos", equipos);
        return reply;
    }

    private JsonObject follow(Player me, String idEquipo, boolean follow) {
        Team t = idEquipo == null ? null : team(Integer.parseInt(idEquipo));
        if (t == null) {
            return error("Equipo desconocido");
        }
        me.follows.remove(Integer.valueOf(t.id_equipo));
        if (follow) {
            me.follows.add(t.id_equipo);
        }
        return status(0);
    }

    private JsonObject ranking(Player me, int page) {
        List<JsonObject> rows = new ArrayList<>();
        JsonObject mine = null;
        for (Player p : data.users) {
            if (me.room == 0 || p.room == me.room) {
                JsonObject row = new JsonObject();
                row.addProperty("id_usuario", p.id_usuario);
                row.addProperty("nombre", p.nombre);
                row.addProperty("puntos", p.guesses.stream().mapToInt(g -> points(match(g.game), g)).sum());
                rows.add(row);
                if (p == me) {
                    mine = row;
                }
            }
        }
        rows.sort(Comparator.comparingInt((JsonObject r) -> -r.get("puntos").getAsInt())
                .thenComparingInt(r -> r.get("id_usuario").getAsInt()));
        JsonArray top = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < rows.size() && i < page * PAGE_SIZE; i++) {
            top.add(rows.get(i));
        }
        JsonObject reply = status(0);
        reply.addProperty("size", PAGE_SIZE);
        reply.add("me", mine);
        reply.add("top10", top);
        return reply;
    }

    private JsonObject news() {
        List<News> list = new ArrayList<>(data.news);
        list.sort(Comparator.comparing((News n) -> n.created_at).reversed());
        JsonObject reply = status(0);
        reply.add("news", gson.toJsonTree(list));
        return reply;
    }

    /** The app's scoring (SingleGameFragment's PUNTOS_*); a game that is not published gives 0. */
    static int points(Match m, Pick p) {
        if (m == null || m.publicado == 0) {
            return 0;
        }
        int local = Integer.parseInt(p.goles_local), visitante = Integer.parseInt(p.goles_visitante);
        int puntos = 0;
        puntos += m.ganador == p.ganador ? 3 : 0;
        puntos += m.goles_local == local ? 3 : 0;
        puntos += m.goles_visitante == visitante ? 3 : 0;
        puntos += m.goles_local == local && m.goles_visitante == visitante ? 3 : 0;
        puntos += m.equipo_primer_gol == p.primer_gol ? 1 : 0;
        puntos += m.tiempo_primer_gol == p.tiempo_primer_gol ? 1 : 0;
        return puntos;
    }

    private static String token(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].startsWith("remember_")) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    private Player byEmail(String email) {
        return data.users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private Team team(int id) {
        return data.equipos.stream().filter(t -> t.id_equipo == id).findFirst().orElse(null);
    }

    private Match match(int id) {
        return data.games.stream().filter(g -> g.id_game == id).findFirst().orElse(null);
    }

    private static Pick pick(Player p, int game) {
        return p.guesses.stream().filter(g -> g.game == game).findFirst().orElse(null);
    }

    private static long kickoff(Match m) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(m.fecha).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printPin(Player p) {
        System.out.println("PIN de " + p.email + ": " + p.pin);
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getQuery();
        if (q != null) {
            for (String part : q.split("&")) {
                if (part.startsWith(key + "=")) {
                    return part.substring(key.length() + 1);
                }
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }

    private static int num(JsonObject o, String key) {
        String s = str(o, key);
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    private static JsonObject status(int status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = status(1);
        o.addProperty("message", message);
        return o;
    }
}
