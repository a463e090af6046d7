package net.raltenex.messagekrowd.bungeecord;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in proxy (stubs/proxy) started as its users start it, on a temporary folder whose plugins folder holds
 * the plug-in built from this checkout and the stand-in plug-ins a test asks for. Output has its colour codes removed.
 */
class StandIn {

    /**
     * Paths resolve from the working folder, so tests must run from the project root after the
     * plug-in and stub jars are built.
     */
    static final Path ROOT = Path.of("").toAbsolutePath();

    final Path dir;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private PrintWriter in;

    /**
     * @param config the plug-in's config.yml, or null to let the plug-in write its default
     */
    StandIn(String config, String... plugins) throws Exception {
        // A fresh folder per instance; calling start() again reuses it, which is how restarts keep
        // state.
        dir = Files.createTempDirectory("standin");
        Path data = Files.createDirectories(dir.resolve("plugins/MessageKrowd"));
        Files.copy(ROOT.resolve("target/MessageKrowd.jar"), dir.resolve("plugins/MessageKrowd.jar"));
        for (String plugin : plugins) {
            Files.copy(ROOT.resolve("stubs/" + plugin + "/target/" + plugin + ".jar"), dir.resolve("plugins/" + plugin + ".jar"));
        }
        // Null writes nothing, so the plug-in creates its own config.
        if (config != null) {
            Files.writeString(data.resolve("config.yml"), config);
        }
    }

    /**
     * The default config.yml with the first match of each pair of strings replaced.
     */
    static String config(String... replacements) throws Exception {
        // Pairs apply in order, each to the text the previous one left, and only to the first
        // literal match; an odd count throws ArrayIndexOutOfBoundsException.
        String config = Files.readString(ROOT.resolve("src/main/resources/config.yml"));
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replaceFirst(Pattern.quote(replacements[i]), Matcher.quoteReplacement(replacements[i + 1]));
        }
        return config;
    }

    static UUID uuid(String name) {
        // The same name always gives the same UUID, so tests can name a player's UUID without
        // asking the proxy.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the proxy with these servers and returns what it printed while enabling the plug-ins.
     */
    String start(String... servers) throws Exception {
        // Runs the proxy on the same Java as the tests.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", ROOT.resolve("stubs/proxy/target/proxy.jar").toString()));
        command.addAll(List.of(servers));
        // Error output is merged so exceptions appear in what tests read.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // A line that is only > closes one answer; one is added when output ends so a waiting read
        // returns.
        Thread reader = new Thread(() -> {
            out.lines().forEach(lines::add);
            lines.add(">");
        });
        // Daemon, so the reader never keeps the test JVM running.
        reader.setDaemon(true);
        reader.start();
        return read();
    }

    /**
     * Types each line and returns what the proxy printed until it had handled the last.
     */
    String send(String... typed) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : typed) {
            in.println(line);
            out.append(read());
        }
        return out.toString();
    }

    private String read() throws Exception {
        StringBuilder out = new StringBuilder();
        String line;
        // Waits at most 60 s for each line, then fails with "no answer".
        while (!(line = Objects.requireNonNull(lines.poll(60, TimeUnit.SECONDS), "no answer")).equals(">")) {
            // Removes each § and the character after it.
            out.append(line.replaceAll("\u00a7.", "")).append('\n');
        }
        return out.toString();
    }
}
