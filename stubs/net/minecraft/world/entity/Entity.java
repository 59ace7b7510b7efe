// Stand-in for Minecraft's Entity: what a command source may stand for.
package net.minecraft.world.entity;

import java.util.UUID;

public class Entity {

    private final UUID uuid;

    public Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
