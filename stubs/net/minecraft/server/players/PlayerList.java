// Stand-in for Minecraft's PlayerList: the connected players and the login check of a full server.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class PlayerList {

    private final List<ServerPlayer> players = new ArrayList<>();
    protected final int maxPlayers;

    public PlayerList(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    /** Null lets the player in; otherwise the reason of the refusal. */
    public Component canPlayerLogin(SocketAddress address, GameProfile profile) {
        // Checks only the player limit, unlike Minecraft, which also refuses banned or
        // unwhitelisted players.
        if (this.players.size() >= this.maxPlayers && !this.canBypassPlayerLimit(profile)) {
            return Component.literal("The server is full!");
        }
        return null;
    }

    public boolean canBypassPlayerLimit(GameProfile profile) {
        return false;
    }

    public void placeNewPlayer(ServerPlayer player) {
        // Only adds to the list; Minecraft also sends the world and announces the join.
        players.add(player);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }
}
