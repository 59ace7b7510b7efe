package fr.evbeno.slotbypass;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

/**
 * Connexion sur serveur plein pour les joueurs autorisés via LuckPerms
 * (permission, liste de groupes ou paliers par grade).
 */
@Mod(Slotbypass.MODID)
public class Slotbypass {

    public static final String MODID = "slotbypass";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Nombre de joueurs SIMULÉS pour tester le comportement serveur plein. 0 = désactivé. */
    private static volatile int simulatedPlayers = 0;

    /**
     * Only written through setSimulatedPlayers, so it is never negative.
     */
    public static int getSimulatedPlayers() {
        return simulatedPlayers;
    }

    public static void setSimulatedPlayers(int n) {
        // Clamps to 0, so a negative value acts like "simulation off".
        simulatedPlayers = Math.max(0, n);
    }

    public Slotbypass(ModContainer container) {
        // Registered as SERVER type, so the values are loaded per server, not on clients.
        container.registerConfig(ModConfig.Type.SERVER, Config.SPEC);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        LOGGER.info("[Slotbypass] chargé — bypass serveur plein via LuckPerms.");
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        // Called each time commands are registered, for example on reload, not just once at
        // startup.
        SlotbypassCommands.register(event.getDispatcher());
    }

    /**
     * Indique si ce joueur peut entrer alors que le serveur est plein, compte tenu
     * du nombre de joueurs actuel, du cap normal et des places ouvertes par son grade.
     * Toute erreur refuse le bypass.
     */
    public static boolean shouldBypass(GameProfile profile, int currentPlayers, int maxPlayers) {
        // Catching Throwable means any failure, including a LuckPerms error, turns into a refusal
        // and never into a crash at login.
        try {
            if (!Config.ENABLED.get()) return false;
            int plafond = Config.MAX_BYPASS_SLOTS.get();
            // Global ceiling check, done before any LuckPerms lookup so an over-full server
            // refuses quickly. Example: max-players=30, plafond=15, refused from 45 players.
            if (currentPlayers >= maxPlayers + plafond) {
                LOGGER.info("[Slotbypass] {} refusé : limite de dépassement atteinte ({}/{}).",
                        profile.getName(), currentPlayers, maxPlayers + plafond);
                return false;
            }
            int places = bypassSlotsFor(profile.getId(), plafond);
            if (places <= 0) return false; // aucun droit de bypass
            // La règle qui fait marcher les paliers : au-delà de son palier ouvert,
            // un VIP se range derrière le cap normal et se fait refuser.
            if (currentPlayers >= maxPlayers + places) {
                LOGGER.info("[Slotbypass] {} refusé : son grade ouvre {} place(s) au-dessus de {}, et il y a deja {} joueurs.",
                        profile.getName(), places, maxPlayers, currentPlayers);
                return false;
            }
            LOGGER.info("[Slotbypass] {} autorisé ({}/{}), {} place(s) de dépassement pour son grade.",
                    profile.getName(), currentPlayers, maxPlayers, places);
            return true;
        } catch (Throwable t) {
            LOGGER.error("[Slotbypass] erreur lors de la vérification, bypass refusé.", t);
            return false;
        }
    }

    /** Vérifie un nœud de permission LuckPerms exact pour un UUID. Utilisé par les commandes. */
    public static boolean checkLuckPermsNode(UUID uuid, String node) {
        try {
            LuckPerms lp = LuckPermsProvider.get();
            // Uses only the in-memory user, without loading it. An offline or unloaded player gets
            // false.
            User user = lp.getUserManager().getUser(uuid);
            if (user == null) return false;
            QueryOptions qo = lp.getContextManager().getStaticQueryOptions();
            return user.getCachedData().getPermissionData(qo).checkPermission(node).asBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    /** Retourne le nombre de places au-dessus du cap normal que CE joueur peut utiliser. */
    private static int bypassSlotsFor(UUID uuid, int plafond) {
        LuckPerms lp;
        try {
            lp = LuckPermsProvider.get();
        } catch (IllegalStateException e) {
            LOGGER.warn("[Slotbypass] LuckPerms introuvable — bypass désactivé.");
            return 0;
        }

        UserManager um = lp.getUserManager();
        // getUser only returns a user already loaded. Otherwise loadUser blocks the calling thread
        // for at most 5 seconds, and a timeout counts as no right.
        User user = um.getUser(uuid);
        if (user == null) {
            try {
                user = um.loadUser(uuid).get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOGGER.warn("[Slotbypass] chargement LuckPerms échoué pour {}.", uuid);
                return 0;
            }
        }
        if (user == null) return 0;
        QueryOptions qo = lp.getContextManager().getStaticQueryOptions();

        // 1) Paliers par grade : on retient le plus généreux parmi tous les
        //    groupes hérités du joueur.
        String tiersRaw = Config.BYPASS_TIERS.get();
        // The most generous step wins: the permission or a listed group without a tier (steps 2
        // and 3) still grants the full plafond to a player whose best tier is lower.
        int palier = 0;
        Set<String> avecPalier = new HashSet<>();
        if (tiersRaw != null && !tiersRaw.isBlank()) {
            int meilleur = 0;
            for (Group g : user.getInheritedGroups(qo)) {
                for (String entree : tiersRaw.split(",")) {
                    // lastIndexOf keeps any ':' in the group name. sep <= 0 skips entries with no
                    // name before the colon, such as ":5".
                    int sep = entree.lastIndexOf(':');
                    if (sep <= 0) continue;
                    String nom = entree.substring(0, sep).trim();
                    if (!nom.equalsIgnoreCase(g.getName())) continue;
                    try {
                        // Takes the maximum across every inherited group, so the order of entries
                        // and groups has no effect. Example: vip:3 and mvp:10 gives 10.
                        int places = Integer.parseInt(entree.substring(sep + 1).trim());
                        meilleur = Math.max(meilleur, places);
                        if (places > 0) avecPalier.add(g.getName());
                    } catch (NumberFormatException bad) {
                        LOGGER.warn("[Slotbypass] palier illisible dans bypassTiers : {}", entree);
                    }
                }
            }
            if (meilleur > 0) {
                // Un palier ne dépasse jamais maxBypassSlots.
                palier = Math.min(meilleur, plafond);
            }
        }

        // 2) Méthode simple : la permission de bypass ouvre toutes les places.
        String perm = Config.BYPASS_PERMISSION.get();
        if (perm != null && !perm.isBlank()) {
            CachedPermissionData data = user.getCachedData().getPermissionData(qo);
            if (data.checkPermission(perm.trim()).asBoolean()) return plafond;
        }

        // 3) Liste de groupes, pour rester fonctionnel sans la permission.
        String groupsRaw = Config.BYPASS_GROUPS.get();
        if (groupsRaw == null || groupsRaw.isBlank()) return palier;
        String[] wanted = groupsRaw.split(",");
        // Direct or inherited membership counts, except a group with a positive tier. Comparison
        // ignores case and trims each configured name.
        for (Group g : user.getInheritedGroups(qo)) {
            for (String name : wanted) {
                if (name != null && name.trim().equalsIgnoreCase(g.getName()) && !avecPalier.contains(g.getName())) return plafond;
            }
        }
        return palier;
    }
}
