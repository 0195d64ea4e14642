/*
 * Stand-in for the warehouse's stock HTTP service, which can't be had here. It listens on loopback,
 * answers the app's POST <base>/<name> calls with Basic auth USER:PASSWORD, and computes every answer
 * from the state it loads from stubs/stock.json.
 */
package stock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StockService {
    public static class User { String barcode, guid, name; }
    public static class Rack { String name; int priority; }
    public static class Line { String name; List<Rack> Racks; }
    public static class Room { String guid, id, name, section; List<Line> Lines; }
    public static class Cell { String barcode, name, guid, line, rack, tier, position; }
    public static class Good { String guid, code, name, hname, kind, barcode; }
    public static class Task { String cell, good; public int quan, done; }
    public static class Move { String goodguid, cellGuid, userguid; int quantity, source; }
    public static class Data { List<User> users; List<Room> rooms; List<Cell> cells; List<Good> goods; public List<Task> tasks; }

    static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("USER:PASSWORD".getBytes(StandardCharsets.UTF_8));

    final Gson gson = new Gson();
    final Path dataFile;
    final HttpServer server;
    public Data data;
    /** What was moved since the last transfer. */
    public final List<Move> trip = new ArrayList<>();
    /** While set, every call is answered 503, as by a service that is down. */
    public volatile boolean down;

    public StockService(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sm.ut/hs/stock/", this::handle);
        server.start();
    }

    public String basePath() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sm.ut/hs/stock";
    }

    /** Back to the state in the data file. */
    public synchronized void load() throws IOException {
        data = gson.fromJson(Files.readString(dataFile), Data.class);
        trip.clear();
        down = false;
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object reply = null;
        int status = down ? 503 : 401;
        if (!down && AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply = answer(path.substring(path.lastIndexOf('/') + 1), body);
            status = reply == null ? 404 : 200;
        }
        byte[] out = reply == null ? new byte[0] : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    Object answer(String name, String body) {
        switch (name) {
            case "autorize": {
                User user = find(data.users, u -> u.barcode.equals(body));
                return error(user == null ? "бейджа " + body : null,
                        "userGuid", user == null ? "" : user.guid, "userName", user == null ? "" : user.name);
            }
            case "getRoomsPicking":
                return data.rooms.stream().map(r -> map("guid", r.guid, "id", r.id, "name", r.name)).collect(Collectors.toList());
            case "getCellsMapPicking": {
                Room room = find(data.rooms, r -> r.id.equals(body));
                if (room == null) return null;
                return map("name", room.section, "Lines", room.Lines.stream().map(l -> map("name", l.name, "Racks",
                        l.Racks.stream().map(r -> map("name", r.name, "priority", r.priority,
                                "status", cellsToPick(l.name, r.name).isEmpty() ? 0 : 1)).collect(Collectors.toList())))
                        .collect(Collectors.toList()));
            }
            case "getCellInfo": {
                Cell cell = cell(body);
                Room room = cell == null ? null : find(data.rooms, r -> find(r.Lines, l -> l.name.equals(cell.line)) != null);
                return error(cell == null ? "штрихкода " + body : null,
                        "Секция", room == null ? "" : room.section, "Линия", cell == null ? "" : cell.line,
                        "Стеллаж", cell == null ? "" : cell.rack, "Ярус", cell == null ? "" : cell.tier,
                        "Позиция", cell == null ? "" : cell.position,
                        "name", cell == null ? "" : cell.name, "guid", cell == null ? "" : cell.guid);
            }
            case "getCellsListInRackToPicking": {
                Cell cell = cell(body);
                return cell == null ? List.of() : cellsToPick(cell.line, cell.rack).stream().map(c -> c.name).collect(Collectors.toList());
            }
            case "getCellTaskPicking": {
                JsonObject request = gson.fromJson(body, JsonObject.class);
                Cell cell = cell(request.get("barcode").getAsString());
                boolean here = cell != null && cell.line.equals(request.get("line").getAsString())
                        && cell.rack.equals(request.get("Rack").getAsString());
                List<Map<String, Object>> arr = new ArrayList<>();
                for (Task task : here ? data.tasks : List.<Task>of()) {
                    if (task.cell.equals(cell.guid)) {
                        Good good = find(data.goods, g -> g.guid.equals(task.good));
                        arr.add(map("iGuid", good.guid, "iBarcode", good.barcode, "iCellGuid", cell.guid, "iQuan", task.quan,
                                "iQDone", task.done, "goodName", good.name, "hname", good.hname, "goodCode", good.code,
                                "lastBarcode", good.barcode));
                    }
                }
                return error(here ? null : request.get("barcode").getAsString() + ": нет в стеллаже "
                        + request.get("line").getAsString() + "-" + request.get("Rack").getAsString(),
                        "cell", here ? cell.name : "", "arr", arr);
            }
            case "moveGoodFromCellsToUnsorted": {
                Move move = gson.fromJson(body, Move.class);
                Task task = find(data.tasks, t -> t.cell.equals(move.cellGuid) && t.good.equals(move.goodguid));
                String error = task == null ? "нет такого товара в задании ячейки"
                        : task.done + move.quantity > task.quan ? "больше, чем нужно: " + task.done + "/" + task.quan : null;
                if (error == null) {
                    task.done += move.quantity;
                    trip.add(move);
                }
                return error(error);
            }
            case "transfer": {
                Map<String, Object> sent = error(null, "sent", new ArrayList<>(trip));
                trip.clear();
                return sent;
            }
            case "getAllBarcodesCount": {
                JsonObject request = gson.fromJson(body, JsonObject.class);
                String after = request.get("barcode").getAsString();
                return data.goods.stream().filter(g -> g.barcode.compareTo(after) > 0)
                        .sorted((a, b) -> a.barcode.compareTo(b.barcode)).limit(request.get("count").getAsInt())
                        .map(g -> map("barcode", g.barcode, "good", g.name, "goodkind", g.kind, "guid", g.guid))
                        .collect(Collectors.toList());
            }
            default:
                return null;
        }
    }

    Cell cell(String barcode) {
        return find(data.cells, c -> c.barcode.equals(barcode));
    }

    /** The cells of a rack that have something left to pick. */
    List<Cell> cellsToPick(String line, String rack) {
        return data.cells.stream().filter(c -> c.line.equals(line) && c.rack.equals(rack)
                && data.tasks.stream().anyMatch(t -> t.cell.equals(c.guid) && t.done < t.quan)).collect(Collectors.toList());
    }

    static <T> T find(List<T> list, java.util.function.Predicate<T> test) {
        return list.stream().filter(test).findFirst().orElse(null);
    }

    /** A reply with Error and ErrorDes (error is null when there is none) and the given keys. */
    static Map<String, Object> error(String error, Object... keysAndValues) {
        Map<String, Object> reply = map("Error", error != null, "ErrorDes", error == null ? "" : error);
        reply.putAll(map(keysAndValues));
        return reply;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
