// Stand-in for the watchface repository (repository.example), a web service that can't be reached
// here: serves the .watchface files of a folder. /service/list pages their titles, newest first
// with n=1, else top by the downloads it counts; /watchfaces/previews/<id> is the preview inside a
// file; /watchfaces/uploads/<id>.watchface is the file itself and counts a download. Paths are
// served over http, and /watchfaces/ over https as well.
package standin.server;

import android.content.Context;
import android.graphics.Color;

import app.watchface.WatchfaceUtils;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface2.ShapeType;
import app.watchface2.Watchface;
import app.watchface2.Watchface2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalnemex.shared.watchface.layer.ShapeLayer;
import jalnemex.shared.watchface.layer.TextLayer;

/**
 * Writes one watchface file per title with the app's Watchface2 into a new cache folder, stamping
 * modification times a second apart so that sorting by time gives back TITLES order, then loads
 * each file back to keep its id, bytes, title and preview in the uploads list. That list is the
 * only state shared by handle and list, and handle is synchronized, so a download count and a list
 * snapshot never interleave.
 */
public class RepositoryServer implements HttpHandler {

    public static final int PAGE_SIZE = 6;

    private static class Upload {
        String id;
        String title;
        byte[] file;
        byte[] preview;
        int downloads;
    }

    /** Oldest first. */
    private final List<Upload> uploads = new ArrayList<>();

    /** Titles of the watchfaces that start(Context) makes, the first the oldest upload. */
    public static final String[] TITLES = {"Classic", "Midnight", "Sunrise", "Aviator", "Minimal", "Neon", "Ocean", "Racing"};

    /**
     * Makes one .watchface file per title with the app's own Watchface2 (a dark dial and the
     * title), in a new folder under the cache directory, and serves them.
     */
    public static RepositoryServer start(Context context) throws IOException, JSONException {
        File folder = Files.createTempDirectory(context.getCacheDir().toPath(), "repository").toFile();
        long time = System.currentTimeMillis() - TITLES.length * 1000L;
        for (String title : TITLES) {
            Watchface model = new Watchface();
            model.name = title;
            ShapeLayer dial = new ShapeLayer();
            dial.setProperty(LayerPropDefs.SHAPE_TYPE, ShapeType.CIRCLE);
            dial.setProperty(LayerPropDefs.COLOR, Color.DKGRAY);
            model.replaceLayer(dial);
            TextLayer text = new TextLayer();
            text.setProperty(LayerPropDefs.TEXT, title);
            model.replaceLayer(text);
            Watchface2 watchface = Watchface2.create(context, model);
            watchface.save(context, Context.MODE_PRIVATE);
            File file = new File(folder, model.id + ".watchface");
            Files.write(file.toPath(), watchface.readBytes(context));
            watchface.deleteFiles(context);
            file.setLastModified(time += 1000);
        }
        // Served in the order of their modification times: the first is the oldest upload.
        RepositoryServer server = new RepositoryServer();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".watchface"));
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (File file : files) server.uploads.add(read(context, file));
        LocalServer.register(server, "/service/list", "/watchfaces/");
        LocalServer.registerSecure(server, "/watchfaces/");
        return server;
    }

    /** Reads a file's title and preview through the app's own Watchface2. */
    private static Upload read(Context context, File file) throws IOException, JSONException {
        Upload upload = new Upload();
        upload.id = file.getName().substring(0, file.getName().length() - ".watchface".length());
        upload.file = Files.readAllBytes(file.toPath());
        Watchface2 watchface = Watchface2.load(context, new ByteArrayInputStream(upload.file));
        upload.title = watchface.getModel().name;
        if (watchface.getPreview() != null) upload.preview = WatchfaceUtils.toPngBytes(watchface.getPreview());
        return upload;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/service/list")) {
            list(exchange);
            return;
        }
        for (Upload upload : uploads) {
            if (path.equals("/watchfaces/previews/" + upload.id) && upload.preview != null) {
                LocalServer.send(exchange, 200, "image/png", upload.preview);
                return;
            }
            if (path.equals("/watchfaces/uploads/" + upload.id + ".watchface")) {
                upload.downloads++;
                LocalServer.send(exchange, 200, "application/octet-stream", upload.file);
                return;
            }
        }
        LocalServer.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private void list(HttpExchange exchange) throws IOException {
        List<Upload> order = new ArrayList<>(uploads);
        if ("1".equals(LocalServer.query(exchange).get("n"))) {
            Collections.reverse(order);
        } else {
            order.sort(Comparator.comparingInt((Upload u) -> u.downloads).reversed());
        }
        int page;
        try {
            page = Integer.parseInt(LocalServer.query(exchange).getOrDefault("page", "0"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        JSONArray result = new JSONArray();
        try {
            for (int i = page * PAGE_SIZE; i >= 0 && i < Math.min(order.size(), (page + 1) * PAGE_SIZE); i++) {
                result.put(new JSONObject().put("title", order.get(i).title).put("identifier", order.get(i).id));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        LocalServer.sendJson(exchange, 200, result);
    }
}
