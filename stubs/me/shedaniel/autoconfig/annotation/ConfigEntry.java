// Stand-in for AutoConfig's @ConfigEntry annotations: how the settings screen shows an entry.
package me.shedaniel.autoconfig.annotation;

public class ConfigEntry {
    public static class Gui {
        public @interface EnumHandler {
            EnumDisplayOption option();

            enum EnumDisplayOption {
                BUTTON
            }
        }
    }
}
