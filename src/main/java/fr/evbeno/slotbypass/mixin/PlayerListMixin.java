package fr.evbeno.slotbypass.mixin;

import com.mojang.authlib.GameProfile;
import fr.evbeno.slotbypass.Slotbypass;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Branche le bypass sur le contrôle de connexion du jeu (serveur plein).
 */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {

    @Shadow
    @Final
    private List<ServerPlayer> players;

    @Shadow
    @Final
    protected int maxPlayers;

    // The full-server check reads this.players.size(): simulated players count as connected.
    @Redirect(method = "canPlayerLogin", at = @At(value = "INVOKE", target = "Ljava/util/List;size()I"))
    private int slotbypass$countPlayers(List<ServerPlayer> list) {
        return list.size() + Slotbypass.getSimulatedPlayers();
    }

    // The call site is redirected, not the method, because a dedicated server overrides
    // canBypassPlayerLimit. The game's own bypass still applies.
    @Redirect(method = "canPlayerLogin", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/players/PlayerList;canBypassPlayerLimit(Lcom/mojang/authlib/GameProfile;)Z"))
    private boolean slotbypass$canBypass(PlayerList list, GameProfile profile) {
        // Passes the same count the full check uses, simulated players included, so the bypass
        // decision and the refusal agree; the game's own bypass is asked only when shouldBypass
        // returns false.
        return Slotbypass.shouldBypass(profile, slotbypass$countPlayers(players), maxPlayers)
                || list.canBypassPlayerLimit(profile);
    }
}
