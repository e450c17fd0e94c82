/*
 * Drives the mod's client against a live mpd. start() builds a game folder under target, writes
 * the mod's config with the mpd port, sets game.dir and loads the mod once through Main. All tests
 * therefore share one mpd, one config object and the static MpdClient fields. Tests act through
 * Main.input and Main.tick, then check MpdClient fields, mpd's own replies, the saved config file
 * and the lines a HUD frame records. Playback carries over between tests, so each test plays or
 * awaits what it needs.
 */
package com.jalsalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalor.config.ModMenuIntegration;
import com.jalsalor.config.MpdConfig;
import com.jalsalor.config.MpdConfig.Position;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod loaded once, as the game stand-in loads it, against a real MPD. */
class JalsaLorTest {
    static final String TITLE = "Cisza nad jeziorem";
    static Mpd mpd;
    static Path configFile;
    MpdConfig config;

    @BeforeAll
    static void start() throws Exception {
        Path game = Files.createTempDirectory(Files.createDirectories(Path.of("target")).toAbsolutePath(), "game");
        mpd = new Mpd(game);
        configFile = Files.createDirectories(game.resolve("config")).resolve("jalsalor.json");
        // Written before Main.load so that the config the mod reads at load already names this
        // mpd's port; the first test checks that it did.
        Files.writeString(configFile, "{\"mpdPort\": " + mpd.port + "}");
        System.setProperty("game.dir", game.toString());
        Main.load();
    }

    @AfterAll
    static void stop() {
        mpd.close();
    }

    @BeforeEach
    void defaults() {
        // This is the object the mod reads, so changes made here show in the next HUD frame
        // without saving.
        config = JalsaLorClient.config;
        config.overlayPosition = Position.TOP_LEFT;
        config.showAlbumArt = config.showArtist = config.showPlaybackState = true;
    }

    /** Ticks until the condition holds, for five seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round ticks, so tasks the mod queued for the client thread and its end-of-tick work
        // run before the condition is checked again.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Main.tick();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static List<String> hud() {
        class_332 drawContext = new class_332();
        // Draws one HUD frame outside a tick, so no queued task runs first, and the listener gets
        // a null tick counter.
        HudRenderCallback.EVENT.invoker().onHudRender(drawContext, null);
        return drawContext.lines;
    }

    /** Plays the first song and waits until the mod shows it with its cover registered. */
    static String playFirstSong() throws Exception {
        mpd.command("play 0");
        // Waits for the cover's texture as well as the title, so the HUD's first line is the art.
        await(() -> MpdClient.state.equals("play") && MpdClient.currentSong.equals(TITLE)
                && class_310.method_1551().method_1531().textures.containsKey(MpdClient.currentAlbumArt));
        return "texture " + MpdClient.currentAlbumArt;
    }

    @Test
    void loadingCreatesAndInitialisesTheEntrypoints() {
        assertInstanceOf(JalsaLor.class, Main.ENTRYPOINTS.get("main").get(0));
        assertInstanceOf(JalsaLorClient.class, Main.ENTRYPOINTS.get("client").get(0));
        assertInstanceOf(ModMenuIntegration.class, Main.ENTRYPOINTS.get("modmenu").get(0));
        assertEquals(mpd.port, config.mpdPort);
    }

    @Test
    void twentyTicksPollThePlayingSong() throws Exception {
        mpd.command("play 0");
        // Cleared first so the asserted values can only come from a poll made during these ticks.
        MpdClient.currentSong = MpdClient.currentArtist = MpdClient.state = "";
        for (int i = 0; i < 20; i++) Main.tick();
        // No tick follows the sleep, so the fields are set without waiting for another client
        // tick.
        Thread.sleep(500);
        assertEquals(List.of(TITLE, "Kwartet Testowy", "play"), List.of(MpdClient.currentSong, MpdClient.currentArtist, MpdClient.state));
    }

    @Test
    void coverArtArrivesWholeAndSongWithoutTagsOrPictureClearsIt() throws Exception {
        playFirstSong();
        assertEquals(List.of(80, 50), List.of(MpdClient.artWidth, MpdClient.artHeight));
        mpd.command("play 1");
        // The untagged file shows its file name as title, an empty artist and no art, and its old
        // texture is unregistered.
        await(() -> MpdClient.currentSong.equals("szum.flac") && MpdClient.currentAlbumArt == null);
        assertEquals("", MpdClient.currentArtist);
        assertTrue(class_310.method_1551().method_1531().textures.isEmpty());
        // A picture that is not an image clears the art too.
        playFirstSong();
        mpd.command("play 2");
        await(() -> MpdClient.currentSong.equals("zla-okladka.flac") && MpdClient.currentAlbumArt == null);
    }

    @Test
    void keysPauseAndPlaySkipAndGoBack() throws Exception {
        playFirstSong();
        // Input only counts a press; a tick inside await consumes it, and mpd's status proves the
        // server got the command.
        Main.input("KP_5");
        await(() -> MpdClient.state.equals("pause"));
        assertTrue(mpd.command("status").contains("state: pause"));
        Main.input("KP_5");
        await(() -> MpdClient.state.equals("play"));
        assertTrue(mpd.command("status").contains("state: play"));
        Main.input("KP_6");
        await(() -> MpdClient.currentSong.equals("szum.flac"));
        assertTrue(mpd.command("currentsong").contains("file: bez-tagow/szum.flac"));
        Main.input("KP_4");
        await(() -> MpdClient.currentSong.equals(TITLE));
        assertTrue(mpd.command("currentsong").contains("file: cisza.flac"));
    }

    @Test
    void cornerKeyStepsWrapsAndSaves() throws Exception {
        // One step from TOP_LEFT is TOP_CENTER, and the change is written to the file; the step
        // after BOTTOM_LEFT wraps back to TOP_LEFT.
        Main.input("KP_8");
        await(() -> config.overlayPosition == Position.TOP_CENTER);
        assertTrue(Files.readString(configFile).contains("\"overlayPosition\": \"TOP_CENTER\""));
        config.overlayPosition = Position.BOTTOM_LEFT;
        Main.input("KP_8");
        await(() -> config.overlayPosition == Position.TOP_LEFT);
        assertTrue(Files.readString(configFile).contains("\"overlayPosition\": \"TOP_LEFT\""));
    }

    @Test
    void hudDrawsArtTitleArtistAndGlyphOnTheTitleLine() throws Exception {
        // At TOP_LEFT the art is a 48-pixel square at 24,10. The title sits 2 below it at y 60,
        // the artist 10 lower, and the glyph 14 left of the title, without shadow.
        assertEquals(List.of(playFirstSong() + " from 24,10 to 72,58",
                "text \"Playing: " + TITLE + "\" at 24,60 color ffffffff shadow",
                "text \"By: Kwartet Testowy\" at 24,70 color ffaaaaaa shadow",
                "text \"▶\" at 10,60 color ff00ff00"), hud());
    }

    @Test
    void modMenuGivesTheSettingsScreenOverItsParent() {
        class_437 parent = new class_437(null, "parent", () -> {});
        class_437 screen = ((ModMenuApi) Main.ENTRYPOINTS.get("modmenu").get(0)).getModConfigScreenFactory().create(parent);
        assertTrue(screen.toString().contains("mpdPort: " + mpd.port));
        screen.method_25419();
        assertSame(parent, class_310.method_1551().screen);
    }

    @Test
    void nothingListeningShowsNotConnectedAndStop() throws Exception {
        try {
            // A port just released by freePort has no listener; the finally block restores the
            // real port so later tests still reach mpd.
            config.mpdPort = Mpd.freePort();
            await(() -> MpdClient.currentSong.equals("Not connected"));
            assertEquals(List.of("", "stop"), List.of(MpdClient.currentArtist, MpdClient.state));
        } finally {
            config.mpdPort = mpd.port;
        }
    }

    @Test
    void hudHiddenByF1OrEmptyTitle() throws Exception {
        playFirstSong();
        // F1 flips the hide-HUD option, which blanks the frame; an empty title blanks it as well.
        Main.input("F1");
        assertEquals(List.of(), hud());
        Main.input("F1");
        assertFalse(hud().isEmpty());
        MpdClient.currentSong = "";
        assertEquals(List.of(), hud());
    }

    @Test
    void cornersPlaceTheOverlayAgainstTheWindow() throws Exception {
        String art = playFirstSong();
        // 427x240 window; the box is 162 wide (the title) and 70 high.
        config.overlayPosition = Position.TOP_CENTER;
        assertEquals(List.of(art + " from 189,10 to 237,58", "text \"Playing: " + TITLE + "\" at 132,60 color ffffffff shadow",
                "text \"By: Kwartet Testowy\" at 156,70 color ffaaaaaa shadow", "text \"▶\" at 118,60 color ff00ff00"), hud());
        config.overlayPosition = Position.TOP_RIGHT;
        // Right corners end the box 10 from the edge: 427-10-162 = 255, with the art at the box's
        // left.
        assertEquals(art + " from 255,10 to 303,58", hud().get(0));
        config.overlayPosition = Position.BOTTOM_RIGHT;
        // Bottom corners end the box 10 from the bottom: 240-10-70 = 160.
        assertEquals(art + " from 255,160 to 303,208", hud().get(0));
        config.overlayPosition = Position.BOTTOM_LEFT;
        assertEquals(art + " from 24,160 to 72,208", hud().get(0));
    }

    @Test
    void settingsLeaveOutTheirPart() throws Exception {
        playFirstSong();
        config.showArtist = false;
        assertFalse(String.join("\n", hud()).contains("By: "));
        config.showArtist = true;
        config.showAlbumArt = false;
        assertEquals("text \"Playing: " + TITLE + "\" at 24,10 color ffffffff shadow", hud().get(0));
        config.overlayPosition = Position.BOTTOM_LEFT;
        // Without art the box is 20 high (two text lines), so at the bottom it starts at 240-10-20
        // = 210.
        assertEquals("text \"Playing: " + TITLE + "\" at 24,210 color ffffffff shadow", hud().get(0));
        config.showAlbumArt = true;
        config.showPlaybackState = false;
        assertFalse(String.join("\n", hud()).contains("▶"));
    }
}
