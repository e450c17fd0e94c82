/*
 * Talks to an MPD server over short-lived TCP connections on background threads and publishes the
 * results in static fields that the HUD reads. update() reads the welcome line, sends status and
 * currentsong, and stores the state, title and artist. When the song's file changes, it starts
 * fetchAlbumArt, which pulls the picture in chunks and registers it as a texture on the client
 * thread. Control commands open their own connection and then call update(). The lastFile field
 * ties each art result to the song that was current when it was requested, so a result that
 * arrives after the song has changed is dropped.
 */
package com.jalsalor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class MpdClient {
    /**
     * These are the values shown before the first refresh; update() also restores them after any
     * failure.
     */
    public static String currentSong = "Not connected";
    public static String currentArtist = "";
    public static String state = "stop";
    public static class_2960 currentAlbumArt = null;
    /**
     * The pixel size of the last decoded picture; the overlay draws art at 48x48 regardless.
     */
    public static int artWidth = 1, artHeight = 1;
    /**
     * Volatile because it is written on update threads and compared in tasks that run on the
     * client thread.
     */
    private static volatile String lastFile = "";
    private static final AtomicBoolean updating = new AtomicBoolean(false);

    public static void update() {
        // Only one refresh runs at a time; the finally block clears the flag even when the refresh
        // fails.
        if (!updating.compareAndSet(false, true)) return;
        new Thread(() -> {
            try (Socket socket = new Socket()) {
                // A 2 s connect timeout and a 3 s read timeout make a silent server end the thread
                // through the catch block instead of hanging.
                socket.connect(new InetSocketAddress(JalsaLorClient.config.mpdHost, JalsaLorClient.config.mpdPort), 2000);
                socket.setSoTimeout(3000);
                try (PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {

                    String welcome = in.readLine();
                    // MPD's greeting starts with "OK MPD"; anything else goes to the failure
                    // reset.
                    if (welcome == null || !welcome.startsWith("OK MPD")) throw new IOException("Invalid welcome: " + welcome);

                    out.println("status");
                    String line;
                    // Reads response lines until the terminating OK or ACK; if no state line
                    // appears, the previous state is kept.
                    while ((line = in.readLine()) != null && !line.startsWith("OK") && !line.startsWith("ACK")) {
                        if (line.startsWith("state: ")) state = line.substring(7).trim();
                    }

                    out.println("currentsong");
                    String title = "";
                    String artist = "";
                    String file = "";
                    while ((line = in.readLine()) != null && !line.startsWith("OK") && !line.startsWith("ACK")) {
                        // Each substring length equals its prefix length ("Title: " is 7
                        // characters); if a key repeats, its last value wins.
                        if (line.startsWith("Title: ")) title = line.substring(7).trim();
                        if (line.startsWith("Artist: ")) artist = line.substring(8).trim();
                        if (line.startsWith("file: ")) file = line.substring(6).trim();
                    }

                    // Falls back to the file name: "music/album/track.flac" gives "track.flac".
                    // With no file either, the title stays empty and the overlay hides.
                    if (title.isEmpty() && !file.isEmpty()) {
                        String[] parts = file.split("/");
                        title = parts[parts.length - 1];
                    }

                    currentSong = title;
                    currentArtist = artist;

                    // Art is fetched only when the file changes, and lastFile is set before the
                    // fetch so that its result can check it is still current.
                    if (!file.isEmpty() && !file.equals(lastFile)) {
                        lastFile = file;
                        fetchAlbumArt(file);
                    }
                }
            } catch (Exception e) {
                // Clearing lastFile makes the same song's art be fetched again once the connection
                // returns.
                currentSong = "Not connected";
                currentArtist = "";
                state = "stop";
                lastFile = "";
            } finally {
                updating.set(false);
            }
        }).start();
    }

    /**
     * Each loop pass opens a new connection, sends readpicture at the current offset, reads the
     * size line, one further line, the binary length line and then that many raw bytes, and
     * appends the bytes until the declared size is reached.
     */
    private static void fetchAlbumArt(String file) {
        new Thread(() -> {
            try {
                // expectedSize stays -1 when no size line arrives; the buffer is only created once
                // a positive size is known.
                int expectedSize = -1;
                ByteArrayOutputStream imageData = null;
                int currentOffset = 0;

                while (true) {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(JalsaLorClient.config.mpdHost, JalsaLorClient.config.mpdPort), 2000);
                        socket.setSoTimeout(5000);
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();

                        readLine(in);

                        // Backslashes and quotes must be escaped inside a quoted MPD argument
                        String quotedFile = file.replace("\\", "\\\\").replace("\"", "\\\"");
                        // The offset resumes where the last chunk ended; for example, a 20000-byte
                        // picture sent in 8192-byte chunks is requested at offsets 0, 8192 and
                        // 16384.
                        String cmd = "readpicture \"" + quotedFile + "\" " + currentOffset + "\n";
                        out.write(cmd.getBytes(StandardCharsets.UTF_8));
                        out.flush();

                        String sizeLine = readLine(in);
                        // An immediate OK or ACK ends the loop with no data, which leads to
                        // clearAlbumArt.
                        if (sizeLine == null || sizeLine.startsWith("OK") || sizeLine.startsWith("ACK")) break;
                        if (sizeLine.startsWith("size: ")) expectedSize = Integer.parseInt(sizeLine.substring(6).trim());

                        readLine(in);

                        String binaryLine = readLine(in);
                        if (binaryLine == null || !binaryLine.startsWith("binary: ")) break;
                        int chunkSize = Integer.parseInt(binaryLine.substring(8).trim());
                        if (chunkSize < 0) break;

                        if (imageData == null && expectedSize > 0) imageData = new ByteArrayOutputStream();

                        if (imageData != null) {
                            // A chunk larger than the declared bytes still missing aborts the
                            // whole fetch, which clears the art through the outer catch.
                            if (chunkSize > expectedSize - currentOffset) throw new IOException("Chunk exceeds declared size");
                            byte[] buffer = new byte[8192];
                            int totalRead = 0;
                            // Reads exactly chunkSize bytes in pieces of up to 8 KiB; if the
                            // stream ends early, only the bytes actually read count toward the
                            // offset.
                            while (totalRead < chunkSize) {
                                int r = in.read(buffer, 0, Math.min(buffer.length, chunkSize - totalRead));
                                if (r == -1) break;
                                imageData.write(buffer, 0, r);
                                totalRead += r;
                            }
                            currentOffset += totalRead;
                        }

                        // Consumes the line ending that follows the binary data before the
                        // connection closes.
                        readLine(in);

                        // Stops when every declared byte has arrived or the server sends an empty
                        // chunk; with no size line, 0 >= -1 also stops it.
                        if (currentOffset >= expectedSize || chunkSize == 0) break;
                    }
                }

                // A picture cut short by an early stream end is still handed to the decoder; if
                // decoding fails, the art is cleared.
                if (imageData != null && currentOffset > 0) {
                    byte[] data = imageData.toByteArray();
                    // Texture creation and release are queued onto the client thread.
                    class_310.method_1551().execute(() -> {
                        // A picture fetched for an earlier song is dropped, so it cannot replace
                        // the current song's art.
                        if (!file.equals(lastFile)) return;
                        try {
                            class_1011 image = class_1011.method_4309(new ByteArrayInputStream(data));
                            artWidth = image.method_4307();
                            artHeight = image.method_4323();
                            class_1043 texture = new class_1043(() -> "jalsalor_art", image);
                            // The timestamp gives each texture a fresh id, so the new texture
                            // never reuses the id of the one being released.
                            class_2960 id = class_2960.method_60655(JalsaLor.MOD_ID, "album_art_" + System.currentTimeMillis());
                            // The previous texture is released so that textures do not accumulate
                            // as songs change.
                            if (currentAlbumArt != null) class_310.method_1551().method_1531().method_4615(currentAlbumArt);
                            class_310.method_1551().method_1531().method_4616(id, texture);
                            currentAlbumArt = id;
                        } catch (Exception e) {
                            // A picture that cannot be decoded clears the art, as no picture does.
                            clearAlbumArt(file);
                        }
                    });
                } else {
                    clearAlbumArt(file);
                }
            } catch (Exception e) {
                clearAlbumArt(file);
            }
        }).start();
    }

    /**
     * On the client thread, destroys the shown art's texture and clears the art, unless the song
     * has changed since this file's art was requested.
     */
    private static void clearAlbumArt(String file) {
        class_310.method_1551().execute(() -> {
            if (!file.equals(lastFile) || currentAlbumArt == null) return;
            class_310.method_1551().method_1531().method_4615(currentAlbumArt);
            currentAlbumArt = null;
        });
    }

    /**
     * Reads one byte at a time so that no bytes past the newline are consumed, which lets the
     * binary data be read from the same stream. Each byte becomes one char, so multi-byte UTF-8 is
     * not decoded, and a trailing '\r' is kept. Returns null only when the stream ends before any
     * byte is read.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') sb.append((char) b);
        return (sb.length() == 0 && b == -1) ? null : sb.toString();
    }

    public static void togglePlayPause() {
        // The choice relies on the last polled state; "pause 1" pauses explicitly, and any state
        // other than "play" sends play.
        sendCommand(state.equals("play") ? "pause 1\n" : "play\n");
    }

    public static void next() {
        sendCommand("next\n");
    }

    public static void prev() {
        sendCommand("previous\n");
    }

    /**
     * Runs on its own thread and connection: it skips the welcome, sends the command, and reads
     * one reply line. It then calls update() so the overlay changes without waiting for the next
     * poll; all errors are ignored.
     */
    private static void sendCommand(String cmd) {
        new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(JalsaLorClient.config.mpdHost, JalsaLorClient.config.mpdPort), 2000);
                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                readLine(in);
                out.write(cmd.getBytes(StandardCharsets.UTF_8));
                out.flush();
                readLine(in);
                update();
            } catch (Exception ignored) {}
        }).start();
    }
}
