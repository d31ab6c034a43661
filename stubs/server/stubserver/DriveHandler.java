package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Part of the stand-in server: stands in for the Google Drive v3 REST API (www.googleapis.com),
 * for the calls the app's DriveBackupManager makes through the google-api-services-drive client:
 * create a folder or a file (metadata, or a resumable upload of its content in one piece), list
 * files by a query of {@code field=value} terms joined by "and", and download a file's content
 * ({@code alt=media}, with a byte range), delete a file. Files live in memory, by id.
 */
final class DriveHandler {

    private final Gson gson = new Gson();
    /** Each file's metadata (id, name, mimeType, parents, trashed), by id, in creation order. */
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new LinkedHashMap<>();
    /** Resumable uploads begun (their metadata), by upload id, until their content is put. */
    private final Map<String, JsonObject> uploads = new LinkedHashMap<>();

    /** Serves the Drive paths on the given server. */
    static void serve(HttpServer server) {
        DriveHandler drive = new DriveHandler();
        for (String path : new String[]{"/drive/v3/", "/upload/drive/v3/"}) {
            server.createContext(path, drive::handle);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        // The client sends its bodies gzipped
        InputStream in = exchange.getRequestBody();
        byte[] body = read("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in);
        String uploadId = param(query, "upload_id");
        String fileId = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/drive/v3/files") && "POST".equals(method)) {
            answer(exchange, 200, create(json(body), null));
        } else if (path.equals("/drive/v3/files") && "GET".equals(method)) {
            answer(exchange, 200, list(param(query, "q"), param(query, "pageSize")));
        } else if (path.equals("/upload/drive/v3/files") && "POST".equals(method)) {
            // Begins a resumable upload: the content is put to the address in Location
            uploadId = UUID.randomUUID().toString();
            JsonObject metadata = json(body);
            if (!metadata.has("mimeType")) {
                metadata.addProperty("mimeType", exchange.getRequestHeaders().getFirst("X-Upload-Content-Type"));
            }
            uploads.put(uploadId, metadata);
            String host = exchange.getRequestHeaders().getFirst("X-Forwarded-Host");
            exchange.getResponseHeaders().set("Location", "https://" + host + path + "?uploadType=resumable&upload_id=" + uploadId);
            answer(exchange, 200, new JsonObject());
        } else if (path.equals("/upload/drive/v3/files") && "PUT".equals(method) && uploads.containsKey(uploadId)) {
            answer(exchange, 200, create(uploads.remove(uploadId), body));
        } else if (path.startsWith("/drive/v3/files/") && "media".equals(param(query, "alt")) && files.containsKey(fileId)) {
            download(exchange, contents.get(fileId));
        } else if (path.startsWith("/drive/v3/files/") && "DELETE".equals(method) && files.containsKey(fileId)) {
            files.remove(fileId);
            contents.remove(fileId);
            send(exchange, 204, new byte[0]);
        } else {
            answer(exchange, 404, error(404, "File not found: " + path));
        }
    }

    private JsonObject create(JsonObject metadata, byte[] content) {
        String id = UUID.randomUUID().toString().replace("-", "");
        metadata.addProperty("kind", "drive#file");
        metadata.addProperty("id", id);
        metadata.addProperty("trashed", false);
        if (!metadata.has("mimeType")) {
            metadata.addProperty("mimeType", "application/octet-stream");
        }
        files.put(id, metadata);
        contents.put(id, content == null ? new byte[0] : content);
        return fields(metadata);
    }

    /** The files whose metadata meets every term of the query, as one page. */
    private JsonObject list(String q, String pageSize) {
        JsonArray found = new JsonArray();
        int max = pageSize == null ? 100 : Integer.parseInt(pageSize);
        for (JsonObject file : files.values()) {
            if (found.size() < max && matches(file, q)) {
                found.add(fields(file));
            }
        }
        JsonObject page = new JsonObject();
        page.addProperty("kind", "drive#fileList");
        page.addProperty("incompleteSearch", false);
        page.add("files", found);
        return page;
    }

    private static boolean matches(JsonObject file, String q) {
        if (q == null) {
            return true;
        }
        for (String term : q.split(" and ")) {
            String[] pair = term.trim().split("=", 2);
            JsonElement value = file.get(pair[0].trim());
            if (value == null || !value.getAsString().equals(pair[1].trim().replace("'", ""))) {
                return false;
            }
        }
        return true;
    }

    /** The content, or the part a Range header ("bytes=first-last") asks for. */
    private static void download(HttpExchange exchange, byte[] content) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=") && content.length > 0) {
            String[] bounds = range.substring(6).split("-");
            int first = Integer.parseInt(bounds[0]);
            long last = bounds.length > 1 ? Math.min(Long.parseLong(bounds[1]), content.length - 1) : content.length - 1;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
            content = Arrays.copyOfRange(content, first, (int) last + 1);
            status = 206;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(exchange, status, content);
    }

    /** The fields Drive answers by default: kind, id, name, mimeType. */
    private static JsonObject fields(JsonObject file) {
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"kind", "id", "name", "mimeType"}) {
            if (file.has(key)) {
                answer.add(key, file.get(key));
            }
        }
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    private void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject json(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String param(String query, String name) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return java.net.URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
