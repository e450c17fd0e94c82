package com.jalsalor.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.shedaniel.autoconfig.AutoConfig;

// Integracja z ModMenu — pozwala na otwarcie ekranu konfiguracji jalsalor
// bezpośrednio z menu modów
public class ModMenuIntegration implements ModMenuApi {
    /**
     * Each call builds a new screen from the AutoConfig supplier; parent is the screen shown again
     * when it closes.
     */
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Budujemy ekran konfiguracji wygenerowany na podstawie klasy MpdConfig
        return parent -> AutoConfig.getConfigScreen(MpdConfig.class, parent).get();
    }
}
