/*
 * Stand-in for the online conversion service and its storage bucket, which the app reaches at its
 * server_url. One program, no dependencies; it hands the real work on to Debian's tools: audio and
 * video targets to ffmpeg, jpg and png from a PDF to pdftoppm (one image a page, several zipped),
 * everything else to pandoc. What a tool can't make is a failed job carrying the tool's message.
 *
 * Run: java stubs/ConversionServer.java [port]     (port 8185 by default, on the loopback address)
 *
 *   PUT    /bucket/<name>                                     stores the body, answers its URL
 *   GET    /bucket/<name>, /out/<id>/<name>                   sends the file with its length
 *   DELETE /bucket/<name>                                     removes an upload
 *   POST   /{api}/jobs?input=<url>&format=<ext>&category=<c>  fetches the input, starts the tool, answers a job id
 *   GET    /{api}/jobs/<id>                                   converting | finished <output URL> | failed <message>
 *   DELETE /{api}/jobs/<id>                                   stops the tool, answers Cancelled
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ConversionServer {
    static class Job {
        volatile String state = "converting";
        volatile Process process;
        volatile boolean cancelled;
    }

    static Path root;
    static final Map<String, Job> jobs = new ConcurrentHashMap<>();
    static final AtomicInteger lastId = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8185;
        root = Files.createTempDirectory("conversion-server");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ConversionServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Conversion service listening on port " + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String[] parts = path.split("/");
            if ((parts.length == 3 && parts[1].equals("bucket")) || (parts.length == 4 && parts[1].equals("out"))) {
                Path file = root.resolve(path.substring(1));
                if (method.equals("PUT")) {
                    Files.createDirectories(file.getParent());
                    Files.copy(ex.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
                    send(ex, 200, "http://" + ex.getRequestHeaders().getFirst("Host") + path);
                } else if (method.equals("DELETE")) {
                    send(ex, 200, Files.deleteIfExists(file) ? "Deleted" : "Not found");
                } else if (Files.isRegularFile(file)) {
                    long length = Files.size(file);
                    ex.sendResponseHeaders(200, length == 0 ? -1 : length);
                    try (OutputStream out = ex.getResponseBody()) {
                        Files.copy(file, out);
                    }
                } else {
                    send(ex, 404, "Not found");
                }
            } else if (parts.length == 3 && parts[2].equals("jobs") && method.equals("POST")) {
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                String id = String.valueOf(lastId.incrementAndGet());
                Job job = new Job();
                jobs.put(id, job);
                String outUrl = "http://" + ex.getRequestHeaders().getFirst("Host") + "/out/" + id + "/";
                new Thread(() -> convert(job, id, query.get("input"), query.get("format"), query.get("category"), outUrl)).start();
                send(ex, 200, id);
            } else if (parts.length == 4 && parts[2].equals("jobs") && jobs.containsKey(parts[3])) {
                Job job = jobs.get(parts[3]);
                if (method.equals("DELETE")) {
                    job.cancelled = true;
                    job.state = "failed Cancelled";
                    if (job.process != null) {
                        job.process.destroy();
                    }
                    send(ex, 200, "Cancelled");
                } else {
                    send(ex, 200, job.state);
                }
            } else {
                send(ex, 404, "Not found");
            }
        } catch (Exception e) {
            send(ex, 500, e.toString());
        }
    }

    /**
     * Fetches the input, runs the tool in a folder of the job's own and publishes what it made: one file
     * as it is, several as one zip.
     */
    static void convert(Job job, String id, String input, String format, String category, String outUrl) {
        try {
            Path work = Files.createDirectories(root.resolve("work").resolve(id));
            String name = input.substring(input.lastIndexOf('/') + 1);
            Path in = Files.createDirectories(root.resolve("in").resolve(id)).resolve(name.isEmpty() ? "input" : name);
            try (InputStream source = new URL(input).openStream()) {
                Files.copy(source, in);
            }
            String base = in.getFileName().toString().replaceFirst("\\.[^.]*$", "");
            if (category.equals("audio") || category.equals("video")) {
                run(job, work, "ffmpeg", "-y", "-loglevel", "error", "-i", in.toString(), base + "." + format);
            } else if ((format.equals("jpg") || format.equals("png")) && name.toLowerCase().endsWith(".pdf")) {
                run(job, work, "pdftoppm", format.equals("jpg") ? "-jpeg" : "-png", in.toString(), "page");
            } else if (format.equals("txt")) {
                run(job, work, "pandoc", "-s", in.toString(), "-t", "plain", "-o", base + "." + format);
            } else {
                run(job, work, "pandoc", "-s", in.toString(), "-o", base + "." + format);
            }
            List<Path> made;
            try (Stream<Path> files = Files.list(work)) {
                made = files.sorted().collect(Collectors.toList());
            }
            if (made.isEmpty()) {
                throw new IOException("the tool made no file");
            }
            Path out = Files.createDirectories(root.resolve("out").resolve(id));
            String outName = base + "." + format;
            if (made.size() == 1) {
                Files.move(made.get(0), out.resolve(outName));
            } else {
                outName = base + ".zip";
                try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out.resolve(outName)))) {
                    for (Path p : made) {
                        zip.putNextEntry(new ZipEntry(p.getFileName().toString()));
                        Files.copy(p, zip);
                        zip.closeEntry();
                    }
                }
            }
            if (!job.cancelled) {
                job.state = "finished " + outUrl + outName;
            }
        } catch (Exception e) {
            if (!job.cancelled) {
                job.state = "failed " + (e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
    }

    /**
     * Runs a tool; a tool that fails throws with what it printed.
     */
    static void run(Job job, Path dir, String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        job.process = process;
        if (job.cancelled) {
            process.destroy();
        }
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + ": " + printed.replaceAll("\\s+", " "));
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
