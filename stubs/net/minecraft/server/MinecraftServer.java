// Stand-in for Minecraft's dedicated server: holds its player list.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {

    private final PlayerList playerList;

    public MinecraftServer(int maxPlayers) {
        this.playerList = new PlayerList(maxPlayers);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
