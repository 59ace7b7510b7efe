// Stand-in for Minecraft's ServerPlayer: a connected player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {

    private final GameProfile profile;

    /**
     * Takes only a profile; Minecraft's constructor also takes the server and level.
     */
    public ServerPlayer(GameProfile profile) {
        super(profile.getId());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
