// Stand-in for the video host (Vimeo-style pages and GET .../videos/{id}) that VideoLoaderViewModel calls: serves the videos it holds.
package com.miletor.stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A video's page is /{id}/{hash}; any of its other page paths redirects there, because the app takes
 * the id from the final page URL. /videos/{id} answers name, width, height, duration, pictures (when
 * there is a thumbnail) and play.hls (when there is a file) with links under /files/{id}/.
 */
public class VideoServer extends HttpHost {
    public static final class Video {
        public String id, hash, title;
        public int width, height, durationSeconds;
        /** The media file and the thumbnail image; either may be null. */
        public File file, thumbnail;
        /** Other page paths that lead to this video, e.g. "examplechannel/{sessionId}". */
        public List<String> pagePaths = new ArrayList<>();
    }

    private final Map<String, Video> videos = new LinkedHashMap<>();

    public synchronized void addVideo(Video video) {
        videos.put(video.id, video);
    }

    public synchronized void clear() {
        videos.clear();
    }

    @Override
    String path() {
        return "/";
    }

    @Override
    synchronized void serve(HttpExchange exchange) throws IOException {
        List<String> segs = new ArrayList<>(Arrays.asList(exchange.getRequestURI().getPath().split("/")));
        segs.removeIf(String::isEmpty);
        String base = "http://" + HostServers.HOST + ":" + exchange.getLocalAddress().getPort();
        // Requests are answered without looking at any Authorization header, unlike the Vimeo API,
        // which refuses calls to /videos/{id} that carry no access token.
        if (segs.size() == 2 && segs.get(0).equals("videos")) {
            Video v = videos.get(segs.get(1));
            if (v == null) {
                sendJson(exchange, 404, Collections.singletonMap("error", "The requested video couldn't be found."));
                return;
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("uri", "/videos/" + v.id);
            json.put("name", v.title);
            json.put("width", v.width);
            json.put("height", v.height);
            json.put("duration", v.durationSeconds);
            if (v.thumbnail != null) {
                // Only one picture size is listed, and it reuses the video's own width and height,
                // whereas Vimeo lists several sizes of each thumbnail.
                Map<String, Object> size = new LinkedHashMap<>();
                size.put("width", v.width);
                size.put("height", v.height);
                size.put("link", base + "/files/" + v.id + "/thumbnail");
                Map<String, Object> pictures = new LinkedHashMap<>();
                pictures.put("base_link", base + "/files/" + v.id + "/thumbnail");
                pictures.put("sizes", Collections.singletonList(size));
                json.put("pictures", pictures);
            }
            if (v.file != null) {
                Map<String, Object> hls = new LinkedHashMap<>();
                hls.put("link", base + "/files/" + v.id + "/video");
                // The expiry is local time with no zone offset, unlike Vimeo, whose timestamps
                // carry an offset.
                hls.put("link_expiration_time", LocalDateTime.now().plusHours(1).withNano(0).toString());
                json.put("play", Collections.singletonMap("hls", hls));
            }
            sendJson(exchange, 200, json);
        } else if (segs.size() == 3 && segs.get(0).equals("files") && videos.containsKey(segs.get(1))) {
            Video v = videos.get(segs.get(1));
            File f = segs.get(2).equals("video") ? v.file : segs.get(2).equals("thumbnail") ? v.thumbnail : null;
            if (f == null || !f.isFile()) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            String type = Files.probeContentType(f.toPath());
            send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
        } else {
            Video v = segs.size() == 2 ? videos.get(segs.get(0)) : null;
            if (v != null && v.hash.equals(segs.get(1))) {
                send(exchange, 200, "text/html; charset=utf-8",
                        ("<html><head><title>" + v.title + "</title></head><body></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            String page = String.join("/", segs);
            for (Video w : videos.values()) {
                if (w.pagePaths.contains(page)) {
                    exchange.getResponseHeaders().set("Location", base + "/" + w.id + "/" + w.hash);
                    send(exchange, 302, "text/plain", new byte[0]);
                    return;
                }
            }
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
