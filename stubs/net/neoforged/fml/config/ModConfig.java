// Stand-in for NeoForge's ModConfig: its config types.
package net.neoforged.fml.config;

public class ModConfig {

    public enum Type {
        /**
         * Only SERVER exists here; NeoForge also has COMMON and CLIENT.
         */
        SERVER
    }
}
