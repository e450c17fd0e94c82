/*
 * Runs an mpd server for the tests. It writes mpd's config into dir, starts the process, retries
 * until it answers, rescans the music folder and waits for the scan to finish, then queues three
 * files and plays the first. Tests rely on that queue order: 0 is titled, 1 is untagged, and 2 has
 * a picture that is not an image.
 */
package com.jalsalor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Debian's mpd on a free loopback port, with its files in a scratch folder, the music of
 * src/test/resources/music queued and playing, and a null audio output.
 */
class Mpd implements AutoCloseable {
    final int port = freePort();
    private final Process process;

    Mpd(Path dir) throws Exception {
        Path conf = dir.resolve("mpd.conf");
        Files.writeString(conf, "music_directory \"" + Path.of("src/test/resources/music").toAbsolutePath() + "\"\n"
                + "playlist_directory \"" + dir + "\"\ndb_file \"" + dir.resolve("db") + "\"\n"
                + "state_file \"" + dir.resolve("state") + "\"\nbind_to_address \"127.0.0.1\"\nport \"" + port + "\"\n"
                + "audio_output {\ntype \"null\"\nname \"null\"\n}\n");
        // --no-daemon keeps mpd as this child process, so close() can end it; its output goes to
        // mpd.log.
        process = new ProcessBuilder("mpd", "--no-daemon", "--stderr", conf.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("mpd.log").toFile()).start();
        // Refused connections throw IOException until mpd listens; 100 retries 50 ms apart allow
        // about 5 seconds before the 101st failure is thrown.
        for (int tries = 0; ; tries++) {
            try {
                command("update");
                break;
            } catch (IOException e) {
                if (tries == 100) throw e;
                Thread.sleep(50);
            }
        }
        while (command("status").contains("updating_db")) Thread.sleep(50);
        // The add commands name files from the database, which the update has just filled.
        command("add \"cisza.flac\"");
        command("add \"bez-tagow/szum.flac\"");
        command("add \"zla-okladka.flac\"");
        command("play 0");
    }

    static int freePort() {
        // Port 0 lets the system pick a free port; closing the socket frees it again for mpd, or
        // for a test that needs nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends one command on a new connection and returns the reply's lines before OK. */
    String command(String command) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            // Skips the greeting mpd sends on connect.
            in.readLine();
            socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            StringBuilder reply = new StringBuilder();
            for (String line; (line = in.readLine()) != null && !line.equals("OK"); ) {
                // An ACK line is mpd's error reply, and it becomes an IOException here.
                if (line.startsWith("ACK")) throw new IOException(line);
                reply.append(line).append('\n');
            }
            return reply.toString();
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
