/*
 * Client-side setup: loads the config, registers four keypad bindings, and hooks a per-tick
 * callback and a HUD callback. Every 20 client ticks the tick callback asks MpdClient to refresh
 * in the background. It also drains queued key presses into MPD commands or into an
 * overlay-position change that is saved. The HUD callback reads MpdClient's static song fields and
 * the config to draw the album art, the title, the artist and a state icon at the chosen position.
 * The config is registered first because MpdClient's connections and both callbacks read the
 * static config field.
 */
package com.jalsalor;

import com.jalsalor.config.MpdConfig;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

public class JalsaLorClient implements ClientModInitializer {
    private static class_304 playPauseKey;
    private static class_304 nextKey;
    private static class_304 prevKey;
    private static class_304 positionKey;
    /**
     * Set once during client init; MpdClient reads the host and port from it, and renderOverlay
     * reads its display options.
     */
    public static MpdConfig config;

    /**
     * Client ticks since the last refresh request; it is reset to 0 when it reaches 20, so a
     * refresh is requested about once a second at 20 ticks per second.
     */
    private int tickCounter = 0;

    @Override
    public void onInitializeClient() {
        // Registration has to come before the holder lookup here and the save in the tick
        // callback.
        AutoConfig.register(MpdConfig.class, GsonConfigSerializer::new);
        config = AutoConfig.getConfigHolder(MpdConfig.class).getConfig();

        // The default keys are keypad 5, 6, 4 and 8; the strings are the bindings' names.
        playPauseKey = KeyBindingHelper.registerKeyBinding(new class_304("Play/Pause MPD", GLFW.GLFW_KEY_KP_5, class_304.class_11900.field_62556));
        nextKey = KeyBindingHelper.registerKeyBinding(new class_304("Next MPD", GLFW.GLFW_KEY_KP_6, class_304.class_11900.field_62556));
        prevKey = KeyBindingHelper.registerKeyBinding(new class_304("Previous MPD", GLFW.GLFW_KEY_KP_4, class_304.class_11900.field_62556));
        positionKey = KeyBindingHelper.registerKeyBinding(new class_304("Cycle Overlay Position", GLFW.GLFW_KEY_KP_8, class_304.class_11900.field_62556));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            tickCounter++;
            if (tickCounter >= 20) {
                // This returns at once if an earlier refresh is still running, so slow servers do
                // not pile up threads.
                MpdClient.update();
                tickCounter = 0;
            }

            while (playPauseKey.method_1436()) MpdClient.togglePlayPause();
            while (nextKey.method_1436()) MpdClient.next();
            while (prevKey.method_1436()) MpdClient.prev();
            // Each loop runs once for every press the binding reports this tick, so several quick
            // presses are all handled.
            while (positionKey.method_1436()) {
                MpdConfig.Position[] values = MpdConfig.Position.values();
                // Steps to the next enum value and wraps at the end: with n values, the value at
                // ordinal n-1 goes to ordinal 0.
                config.overlayPosition = values[(config.overlayPosition.ordinal() + 1) % values.length];
                // Writes the new position to disk so that it persists across restarts.
                AutoConfig.getConfigHolder(MpdConfig.class).save();
            }
        });

        HudRenderCallback.EVENT.register((drawContext, renderTickCounter) -> renderOverlay(drawContext));
    }

    private void renderOverlay(class_332 drawContext) {
        // "Not connected" is not empty, so it is still drawn; only an empty title, which occurs
        // when MPD reports no song, hides the overlay.
        if (MpdClient.currentSong == null || MpdClient.currentSong.isEmpty()) return;
        class_310 client = class_310.method_1551();
        if (client.field_1690.field_1842) return;

        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();
        int titleWidth = client.field_1772.method_1727("Playing: " + MpdClient.currentSong);
        int artistWidth = MpdClient.currentArtist != null ? client.field_1772.method_1727("By: " + MpdClient.currentArtist) : 0;
        // The block is at least 48 px wide so the art fits: with a 120 px title and an 80 px
        // artist line, width is 120.
        int width = Math.max(48, Math.max(titleWidth, artistWidth));
        // 50 is the 48-pixel art plus a 2-pixel gap, and 20 is two 10-pixel text lines. The 50 is
        // counted only when art exists and is shown.
        int height = (config.showAlbumArt && MpdClient.currentAlbumArt != null ? 50 : 0) + 20;
        // Left-anchored positions get a 24 px margin so the state icon, drawn 14 px left of x,
        // stays on screen; other positions use 10.
        int xMargin = (config.overlayPosition != MpdConfig.Position.TOP_LEFT && config.overlayPosition != MpdConfig.Position.BOTTOM_LEFT) ? 10 : 24;
        int x = xMargin, y = 10;

        // TOP_LEFT falls to default and keeps x = 24, y = 10. For TOP_RIGHT on a 400 px screen
        // with width 120, x = 400 - 120 - 10 = 270.
        switch (config.overlayPosition) {
            case TOP_CENTER: x = (screenWidth - width) / 2; break;
            case TOP_RIGHT: x = screenWidth - width - 10; break;
            case BOTTOM_RIGHT: x = screenWidth - width - 10; y = screenHeight - height - 10; break;
            case BOTTOM_LEFT: y = screenHeight - height - 10; break;
            default: break;
        }

        if (config.showAlbumArt && MpdClient.currentAlbumArt != null) {
            // Centered only for TOP_CENTER: with width 120 the art starts at x + 36.
            int artX = (config.overlayPosition == MpdConfig.Position.TOP_CENTER) ? x + (width - 48) / 2 : x;
            // The art is always drawn 48x48 using the full texture, whatever the picture's real
            // size.
            drawContext.method_70845(MpdClient.currentAlbumArt, artX, y, artX + 48, y + 48, 0.0F, 1.0F, 0.0F, 1.0F);
            y += 50;
        }

        String titleText = "Playing: " + MpdClient.currentSong;
        // For TOP_CENTER, each line is centered within the block using its own measured width.
        int titleX = (config.overlayPosition == MpdConfig.Position.TOP_CENTER) ? x + (width - titleWidth) / 2 : x;
        drawContext.method_51433(client.field_1772, titleText, titleX, y, 0xFFFFFFFF, true);
        // Moves down one 10 px text line; the state icon uses y - 10 to return to the title line.
        y += 10;

        // artistWidth still counts toward the block width even when the artist line is hidden by
        // config.
        if (config.showArtist && MpdClient.currentArtist != null && !MpdClient.currentArtist.isEmpty()) {
            String artistText = "By: " + MpdClient.currentArtist;
            int artistX = (config.overlayPosition == MpdConfig.Position.TOP_CENTER) ? x + (width - artistWidth) / 2 : x;
            drawContext.method_51433(client.field_1772, artistText, artistX, y, 0xFFAAAAAA, true);
        }

        if (config.showPlaybackState) {
            // Any state other than "play" or "pause" gets the stop glyph; the icon is green while
            // playing and yellow otherwise.
            String status = MpdClient.state.equals("play") ? "▶" : MpdClient.state.equals("pause") ? "⏸" : "⏹";
            // Drawn to the left of the title line
            drawContext.method_51433(client.field_1772, status, x - 14, y - 10, MpdClient.state.equals("play") ? 0xFF00FF00 : 0xFFFFFF00, false);
        }
    }
}
