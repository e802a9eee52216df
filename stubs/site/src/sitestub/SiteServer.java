// Stand-in for the manga site that the app reads, used by tests and the start command.
// Every page is built from the data folder, re-read on each request, so tests may change the data
// while it runs. Requests may use plain paths or, when this server is the JVM's HTTP proxy, full
// absolute URLs ("GET http://www.komikid.com/manga/x HTTP/1.1"). Links are "http://" + that host.
//
// Data folder (.properties files are read as UTF-8):
//   site.properties                genres=Action,Adventure,...  (cat=N, from 1, is the Nth genre)
//                                  pageSize=3                   (entries per listing page)
//   manga/<slug>/manga.properties  title=Blue Harbor, views=1234 (an integer; other text is shown as it is),
//                                  genres=Action, Comedy (comma separated genre names),
//                                  chapter.<k>=<name>|<date "dd MMM. yyyy", e.g. 05 Mar. 2017>
//                                  for k = 1,2,3... (1 is the oldest)
//   manga/<slug>/cover.png         optional cover image
//   manga/<slug>/<k>/              page images of chapter k, in file-name order (numeric names
//                                  sort numerically: 1.png, 2.png, 10.png)
//   <name>.msg                     message file (line 1: message text, line 2: package name)
// Slugs: lowercase letters, digits, dashes.
//
// Pages: /filterList?cat=C&page=N (by views, most first; C empty or not a number = all genres),
// /changeMangaList?type=text, /manga/<slug>, /manga/<slug>/<k>, /uploads/<slug>/cover.png,
// /uploads/<slug>/<k>/<file>, any path whose last segment ends in .msg. Otherwise 404.
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * All state is the three fields set once by start; requests run concurrently on the executor's
 * threads and share only dataDir, which this class reads and never writes.
 */
public final class SiteServer {
    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor;

    private SiteServer(File dataDir, HttpServer server, ExecutorService executor) {
        this.dataDir = dataDir; this.server = server; this.executor = executor;
    }

    /**
     * Binds to the loopback address only; port 0 lets the system pick a free port, which port()
     * then reports. The handler threads are daemons, so they never keep the JVM alive by
     * themselves.
     */
    public static SiteServer start(File dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-stub"); t.setDaemon(true); return t;
        });
        SiteServer site = new SiteServer(dataDir, server, executor);
        // A single context at "/" sends every path to handle, so route does all the dispatching.
        server.createContext("/", site::handle);
        server.setExecutor(executor);
        server.start();
        return site;
    }

    public int port() { return server.getAddress().getPort(); }

    /**
     * stop(0) closes at once without waiting for open exchanges, and shutdownNow interrupts any
     * handler still running.
     */
    public void stop() { server.stop(0); executor.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) { System.err.println("usage: SiteServer <dataDir> <port>"); System.exit(2); }
        SiteServer site = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Site stand-in on port " + site.port());
        // Joining its own thread never returns, which keeps the JVM alive because the server
        // threads are daemons.
        Thread.currentThread().join();
    }

    /**
     * route gives null rather than a 404 Reply; handle turns that null into the 404.
     */
    private record Reply(int status, String type, byte[] body) {}

    private static Reply html(StringBuilder b) {
        // Appends the closing tags, so every page must have been started by head() with its body
        // left open.
        return new Reply(200, "text/html; charset=utf-8", b.append("</body></html>\n").toString().getBytes(UTF_8));
    }

    private static Reply file(File f, String type) throws IOException {
        // A missing path, a directory or an unknown type (null from imageType) all give null and
        // so a 404.
        return f.isFile() && type != null ? new Reply(200, type, Files.readAllBytes(f.toPath())) : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        // The try-with-resources closes the exchange even when writing the body throws.
        try (ex) {
            Reply r;
            try {
                r = route(ex);
                if (r == null) r = new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
            } catch (Exception e) {
                // Any exception while routing, such as an IOException reading data or a malformed
                // percent escape in the query, becomes a 500 whose body is the exception text.
                r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
            // For HEAD, -1 tells HttpServer that no body follows; otherwise the length is the
            // exact byte count written next.
            ex.sendResponseHeaders(r.status(), head ? -1 : r.body().length);
            if (!head) ex.getResponseBody().write(r.body());
        }
    }

    /** Returns the reply for a request, or null for 404. */
    private Reply route(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost(), hdr = ex.getRequestHeaders().getFirst("Host");
        if (host != null) host += uri.getPort() == -1 || uri.getPort() == 80 ? "" : ":" + uri.getPort();
        else host = hdr == null || hdr.isBlank() ? "127.0.0.1:" + port() : hdr.trim().replaceFirst(":80$", "");
        String base = "http://" + host;
        List<String> seg = new ArrayList<>();
        for (String s : String.valueOf(uri.getPath()).split("/")) {
            // Empty pieces are skipped, so "//manga//x/" routes like "/manga/x"; a "." or ".."
            // segment, or one holding a backslash, makes the whole request a 404, so the File
            // joins below never receive them.
            if (s.equals(".") || s.equals("..") || s.contains("\\")) return null;
            if (!s.isEmpty()) seg.add(s);
        }
        int n = seg.size();
        String first = n > 0 ? seg.get(0) : "";
        // Checked first and at any depth: "/a/b/note.msg" serves dataDir/note.msg, as only the
        // last segment names the file.
        if (n > 0 && seg.get(n - 1).endsWith(".msg")) return file(new File(dataDir, seg.get(n - 1)), "text/plain; charset=utf-8");
        if (n == 1 && first.equals("filterList")) return listing(base, query(uri.getRawQuery()));
        if (n == 1 && first.equals("changeMangaList")) return titleList(base);
        if (n == 2 && first.equals("manga")) return mangaPage(base, seg.get(1));
        if (n == 3 && first.equals("manga")) return chapterPage(base, seg.get(1), seg.get(2));
        // n is 3 for a cover and 4 for a page image; the segments map straight onto dataDir/manga,
        // with no check that a manga.properties exists.
        if ((n == 3 || n == 4) && first.equals("uploads")) {
            File f = new File(dataDir, "manga");
            for (String s : seg.subList(1, n)) f = new File(f, s);
            return file(f, imageType(f.getName()));
        }
        return null;
    }

    private Reply listing(String base, Map<String, String> q) throws IOException {
        // A missing site.properties acts as an empty one: no genres and 10 entries per page.
        Properties site = Objects.requireNonNullElseGet(load(new File(dataDir, "site.properties")), Properties::new);
        List<String> genres = split(site.getProperty("genres", ""));
        // At least 1, so a zero or negative pageSize still works and the page count below never
        // divides by zero.
        int pageSize = Math.max(1, toInt(site.getProperty("pageSize"), 10));
        String cat = q.getOrDefault("cat", "").trim();
        // Only an all-digit cat filters. A number outside 1..genre count leaves genre null, so
        // nothing is listed, unlike an empty or non-numeric cat, which lists all. Example:
        // genres=Action,Adventure with cat=3 gives an empty list.
        boolean filter = cat.matches("\\d+");
        int c = toInt(cat, 0);
        String genre = filter && c >= 1 && c <= genres.size() ? genres.get(c - 1) : null;
        List<Manga> all = new ArrayList<>();
        for (Manga m : allManga()) {
            if (!filter || (genre != null && split(m.genres).stream().anyMatch(genre::equalsIgnoreCase))) all.add(m);
        }
        // Ties in views are ordered by slug so page contents stay the same between requests.
        all.sort(Comparator.comparingLong((Manga m) -> -m.views).thenComparing(m -> m.slug));
        int page = toInt(q.get("page"), 1), count = all.size();
        int last = Math.max(1, (count + pageSize - 1) / pageSize);
        // Long arithmetic keeps huge page numbers from overflowing. Example: 7 entries, pageSize
        // 3: last is 3, page 2 shows entries 3..5, and page 5 or page 0 gives an empty slice.
        int from = (int) Math.max(0, Math.min(count, (page - 1L) * pageSize));
        int to = (int) Math.max(from, Math.min(count, (long) page * pageSize));
        StringBuilder b = head("Manga list").append("<div class=\"row\">\n");
        for (Manga m : all.subList(from, to)) {
            String url = esc(base + "/manga/" + enc(m.slug));
            b.append("<div class=\"col-sm-6\"><div class=\"media\">\n")
             .append("  <div class=\"media-left\"><a href=\"").append(url).append("\"><img src=\"")
             .append(esc(base + "/uploads/" + enc(m.slug) + "/cover.png")).append("\" alt=\"\"></a></div>\n")
             .append("  <div class=\"media-body\">\n")
             .append("    <div><a class=\"chart-title\" href=\"").append(url).append("\"><strong>")
             .append(esc(m.title)).append("</strong></a></div>\n")
             .append("    <div>").append(esc(m.viewsText)).append("</div>\n")
             .append("    <div>").append(esc(m.genres)).append("</div>\n")
             .append("  </div></div></div>\n");
        }
        b.append("</div>\n<ul class=\"pagination\">\n");
        // Links echo the trimmed cat as given; alpha, sortBy and asc are fixed text that listing
        // never reads.
        String pageUrl = base + "/filterList?cat=" + enc(cat) + "&alpha=&sortBy=views&asc=false&page=";
        for (int k = 1; k <= last; k++) {
            b.append("<li><a href=\"").append(esc(pageUrl + k)).append("\">").append(k).append("</a></li>\n");
        }
        // The next-page link is clamped to 1..last, so on the last page it points to that page
        // again.
        int next = Math.max(1, Math.min(last, page + 1));
        return html(b.append("<li><a href=\"").append(esc(pageUrl + next)).append("\">&raquo;</a></li>\n</ul>\n"));
    }

    private Reply titleList(String base) throws IOException {
        List<Manga> all = allManga();
        // Titles compare ignoring case, with exact order breaking ties, so "apple" comes before
        // "Banana" and "Apple" before "apple".
        all.sort(Comparator.comparing((Manga m) -> m.title, String.CASE_INSENSITIVE_ORDER).thenComparing(m -> m.title));
        StringBuilder b = head("Manga list").append("<ul class=\"manga-list\">\n");
        for (Manga m : all) {
            b.append("<li><a href=\"").append(esc(base + "/manga/" + enc(m.slug))).append("\">")
             .append(esc(m.title)).append("</a></li>\n");
        }
        return html(b.append("</ul>\n"));
    }

    private Reply mangaPage(String base, String slug) throws IOException {
        Manga m = manga(slug);
        if (m == null) return null;
        StringBuilder b = head(m.title).append("<h2 class=\"widget-title\">").append(esc(m.title)).append("</h2>\n")
                .append("<div class=\"well\"><p>Genres: ").append(esc(m.genres)).append("</p></div>\n")
                .append("<ul class=\"chapters\">\n");
        // Descending keys list the newest chapter first; links use the integer key, so a
        // "chapter.007" entry links as /7.
        for (Map.Entry<Integer, String> e : m.chapters.descendingMap().entrySet()) {
            String v = e.getValue();
            // Splitting at the last '|' lets a name contain '|'; a value with no '|' is all name
            // and a blank date.
            int bar = v.lastIndexOf('|');
            String name = bar < 0 ? v : v.substring(0, bar), date = bar < 0 ? "" : v.substring(bar + 1);
            b.append("<li><h5 class=\"chapter-title-rtl\"><a href=\"")
             .append(esc(base + "/manga/" + enc(slug) + "/" + e.getKey())).append("\">").append(esc(name.trim()))
             .append("</a></h5><div class=\"action\"><div class=\"date-chapter-title-rtl\">")
             .append(esc(date.trim())).append("</div></div></li>\n");
        }
        return html(b.append("</ul>\n"));
    }

    private Reply chapterPage(String base, String slug, String kText) throws IOException {
        Manga m = manga(slug);
        // Non-numeric text gives -1, which is never a key; "07" gives 7 and is accepted, and image
        // links below use the parsed 7.
        int k = toInt(kText, -1);
        if (m == null || !m.chapters.containsKey(k)) return null;
        // A chapter key with no image folder gives an empty page, not a 404, since listFiles
        // returns null.
        File[] files = new File(dataDir, "manga/" + slug + "/" + k).listFiles(f -> f.isFile() && imageType(f.getName()) != null);
        List<String> names = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) names.add(f.getName());
        names.sort(SiteServer::compareNames);
        StringBuilder b = head(m.title).append("<div id=\"all\">\n");
        for (String name : names) {
            // The attribute value keeps one space on each side of the URL.
            b.append("<img class=\"img-responsive\" data-src=\" ")
             .append(esc(base + "/uploads/" + enc(slug) + "/" + k + "/" + enc(name))).append(" \" alt=\"\">\n");
        }
        return html(b.append("</div>\n"));
    }

    /**
     * Built afresh from manga.properties on every request by manga(); nothing is cached.
     */
    private static final class Manga {
        String slug, title, genres, viewsText; // the views as the data gives them, shown as they are
        long views;
        final TreeMap<Integer, String> chapters = new TreeMap<>(); // k -> "name|date"
    }

    private List<Manga> allManga() throws IOException {
        List<Manga> list = new ArrayList<>();
        // Folders without a manga.properties give null from manga() and are left out.
        File[] dirs = new File(dataDir, "manga").listFiles(File::isDirectory);
        for (File d : dirs == null ? new File[0] : dirs) {
            Manga m = manga(d.getName());
            if (m != null) list.add(m);
        }
        return list;
    }

    private Manga manga(String slug) throws IOException {
        Properties p = load(new File(dataDir, "manga/" + slug + "/manga.properties"));
        if (p == null) return null;
        Manga m = new Manga();
        m.slug = slug;
        // The title falls back to the slug when the key is absent.
        m.title = p.getProperty("title", slug).trim();
        m.genres = p.getProperty("genres", "").trim();
        m.viewsText = p.getProperty("views", "0").trim();
        // Text that is not a whole number, such as "1.2k", sorts as 0 views while viewsText is
        // still shown.
        m.views = toLong(m.viewsText, 0);
        for (String key : p.stringPropertyNames()) {
            // At most nine digits keeps parseInt within int range; substring(8) skips "chapter.".
            // Keys such as chapter.7 and chapter.07 land on the same number, and one replaces the
            // other.
            if (key.matches("chapter\\.\\d{1,9}")) m.chapters.put(Integer.parseInt(key.substring(8)), p.getProperty(key));
        }
        return m;
    }

    private static Properties load(File f) throws IOException {
        if (!f.isFile()) return null;
        Properties p = new Properties();
        // Reading through a Reader applies UTF-8; Properties.load with an InputStream would read
        // ISO-8859-1.
        try (Reader r = Files.newBufferedReader(f.toPath(), UTF_8)) { p.load(r); }
        return p;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            // The first occurrence of a key wins; a bare key such as "cat" maps to "". URLDecoder
            // also turns '+' into a space.
            q.putIfAbsent(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return q;
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        // Blank parts are dropped and the rest trimmed: "Action, ,Comedy" gives [Action, Comedy],
        // and "" gives an empty list.
        for (String part : s.split(",")) if (!part.isBlank()) out.add(part.trim());
        return out;
    }

    private static long toLong(String s, long dflt) {
        try { return s == null ? dflt : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    /**
     * Clamps into int range: "99999999999" gives Integer.MAX_VALUE, while text beyond the long
     * range falls back to dflt through toLong.
     */
    private static int toInt(String s, int dflt) { return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, toLong(s, dflt))); }

    /** Names whose part before the extension is a number sort numerically, before other names. */
    private static int compareNames(String a, String b) {
        // Only the last extension is removed: "10.png" becomes "10" and "a.b.jpg" becomes "a.b".
        String x = a.replaceFirst("\\.[^.]*$", ""), y = b.replaceFirst("\\.[^.]*$", "");
        boolean nx = x.matches("\\d{1,18}"), ny = y.matches("\\d{1,18}");
        // When only one name is numeric, Boolean.compare(ny, nx) puts it first. Example order:
        // 2.png, 10.png, cover.png. "1.png" and "01.jpg" tie at 1 and fall back to plain string
        // order.
        int c = nx && ny ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : Boolean.compare(ny, nx);
        return c != 0 ? c : a.compareTo(b);
    }

    private static String imageType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // The match ignores case, so "A.JPG" is served as image/jpeg.
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : null;
    }

    /**
     * URLEncoder encodes a literal '+' as %2B first, so this replace only turns the spaces it
     * wrote as '+' into %20.
     */
    private static String enc(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20"); }

    private static String esc(String s) {
        // '&' is replaced first so the entities added by later replacements are not escaped twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Leaves body open; html() closes it.
     */
    private static StringBuilder head(String title) {
        return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head>\n<body>\n");
    }
}
