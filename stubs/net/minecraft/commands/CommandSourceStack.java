// Stand-in for Minecraft's CommandSourceStack: who runs a command (console or player), and where its feedback goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

import java.util.function.Supplier;

public class CommandSourceStack {

    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // Every message goes to standard output whoever the source is, and broadcastToAdmins is
        // ignored.
        System.out.println(message.get().getString());
    }

    public void sendFailure(Component message) {
        System.out.println(message.getString());
    }
}
