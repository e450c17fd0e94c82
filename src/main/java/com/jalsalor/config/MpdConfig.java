package com.jalsalor.config;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;

// Główna klasa konfiguracji — Cloth Config automatycznie generuje z niej ekran ustawień
@Config(name = "jalsalor")
public class MpdConfig implements ConfigData {

    // Dane połączenia z serwerem MPD
    public String mpdHost = "127.0.0.1";
    /**
     * 6600 is the standard MPD port, matching a local server's default.
     */
    public int mpdPort = 6600;

    // Pozycja overlaya na ekranie — jako enum wybierany przyciskiem w ekranie ustawień
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public Position overlayPosition = Position.TOP_LEFT;

    // Widoczność poszczególnych elementów w overlayu
    public boolean showAlbumArt = true;
    public boolean showArtist = true;
    public boolean showPlaybackState = true;

    // Wszystkie 5 pozycji overlaya na ekranie
    public enum Position {
        /**
         * The button cycles through these in declaration order, and saved configs store the
         * constant name, so renaming one resets that setting.
         */
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT
    }
}
