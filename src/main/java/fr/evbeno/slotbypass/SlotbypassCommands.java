/*
 * Registers an operator-only command tree, under slotbypass and the alias sbypass, that reads and
 * edits the join-bypass settings at run time. Each setter writes one Config value and calls
 * SPEC.save(), sending a failure and returning 0 if that throws; on success it sends feedback
 * through ok and returns 1. The group subcommands parse the comma-separated group string into a
 * list, edit it ignoring case and join it back. Tab completion pulls names from the LuckPerms
 * groups currently loaded, and simulate only changes an in-memory counter kept by Slotbypass.
 */
package fr.evbeno.slotbypass;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Commandes in-game pour gérer le bypass sans toucher au fichier de config.
 *
 * /slotbypass status
 * /slotbypass enable <true|false>
 * /slotbypass slots <nombre>
 * /slotbypass permission <node>
 * /slotbypass simulate <nombre>
 * /slotbypass group list
 * /slotbypass group add <nom>
 * /slotbypass group remove <nom>
 * (alias : /sbypass)
 */
public final class SlotbypassCommands {

    /**
     * Granted through LuckPerms and only consulted for player sources that lack owner level.
     */
    public static final String ADMIN_PERMISSION = "slotbypass.admin";

    private SlotbypassCommands() {}

    /**
     * Invoked from the mod's command-registration listener with the server's dispatcher.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires on the root literal gates every subcommand below it. string() arguments
        // accept a bare word or a double-quoted string, which is why suggested names are quoted
        // when they contain other characters.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
            Commands.literal("slotbypass")
                .requires(SlotbypassCommands::isAdmin)
                .then(Commands.literal("status")
                    .executes(SlotbypassCommands::status))
                .then(Commands.literal("enable")
                    .then(Commands.argument("valeur", BoolArgumentType.bool())
                        .executes(SlotbypassCommands::setEnabled)))
                .then(Commands.literal("slots")
                    .then(Commands.argument("nombre", IntegerArgumentType.integer(0, 1000))
                        .executes(SlotbypassCommands::setSlots)))
                .then(Commands.literal("permission")
                    .then(Commands.argument("node", StringArgumentType.string())
                        .executes(SlotbypassCommands::setPermission)))
                .then(Commands.literal("simulate")
                    .then(Commands.argument("nombre", IntegerArgumentType.integer(0, 1000))
                        .executes(SlotbypassCommands::setSimulate)))
                .then(Commands.literal("group")
                    .then(Commands.literal("list")
                        .executes(SlotbypassCommands::listGroups))
                    .then(Commands.literal("add")
                        .then(Commands.argument("nom", StringArgumentType.string())
                            .suggests(SUGGEST_ADDABLE_GROUPS)
                            .executes(SlotbypassCommands::addGroup)))
                    .then(Commands.literal("remove")
                        .then(Commands.argument("nom", StringArgumentType.string())
                            .suggests(SUGGEST_CONFIGURED_GROUPS)
                            .executes(SlotbypassCommands::removeGroup))))
        );

        // The alias is a separate node, so it repeats the isAdmin check; after the literal,
        // parsing continues against the root's subcommands.
        dispatcher.register(Commands.literal("sbypass")
            .requires(SlotbypassCommands::isAdmin)
            .redirect(root));
    }

    /** Propose les groupes LuckPerms qui ne sont PAS encore dans la liste. */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ADDABLE_GROUPS = (ctx, builder) -> {
        // Read fresh on every completion request, so suggestions follow edits made by add or
        // remove without a reload.
        List<String> configured = getGroups();
        List<String> out = new ArrayList<>();
        for (String name : luckPermsGroupNames()) {
            // Case-insensitive, like the duplicate test in addGroup: with vip configured, a
            // LuckPerms group named VIP is not offered.
            boolean already = configured.stream().anyMatch(g -> g.equalsIgnoreCase(name));
            if (!already) out.add(quoteIfNeeded(name));
        }
        return SharedSuggestionProvider.suggest(out, builder);
    };

    /** Propose les groupes DÉJÀ dans la liste (pour /group remove). */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_CONFIGURED_GROUPS = (ctx, builder) -> {
        List<String> out = new ArrayList<>();
        // Offers names as stored in config, quoted where needed so that picking one parses back to
        // the same text.
        for (String name : getGroups()) out.add(quoteIfNeeded(name));
        return SharedSuggestionProvider.suggest(out, builder);
    };

    /** Tous les groupes LuckPerms chargés, en majuscules/minuscules d'origine. */
    private static List<String> luckPermsGroupNames() {
        List<String> names = new ArrayList<>();
        // Any failure, including LuckPerms not being available, leaves the list empty or partial,
        // so completion offers less instead of throwing.
        try {
            for (Group g : LuckPermsProvider.get().getGroupManager().getLoadedGroups()) {
                names.add(g.getName());
            }
        } catch (Exception ignored) {}
        return names;
    }

    /** Entoure de guillemets un nom qui ne peut pas être saisi tel quel comme argument. */
    private static String quoteIfNeeded(String name) {
        // Tout caractère hors A-Z a-z 0-9 _ - . + demande des guillemets. Couvre
        // donc les accents (modérateur).
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Plain ASCII test, so letters outside a-z and A-Z count as special. Example: vip+
            // comes back unchanged, while a name with a space or an accent comes back wrapped in
            // double quotes.
            boolean simple = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || c == '_' || c == '-' || c == '.' || c == '+';
            if (!simple) return "\"" + name + "\"";
        }
        return name;
    }

    // Autorisé si : opérateur Minecraft de base, OU UUID disposant de "slotbypass.admin" dans LuckPerms.
    private static boolean isAdmin(CommandSourceStack src) {
        // Owners are the highest operator level. This also covers the console, whose source holds
        // that level, before the player-only LuckPerms check.
        if (src.hasPermission(Commands.LEVEL_OWNERS)) return true;
        // Below owner level only a player can qualify, by holding the admin node; other sources
        // such as command blocks are refused.
        if (src.getEntity() instanceof ServerPlayer player) {
            return Slotbypass.checkLuckPermsNode(player.getUUID(), ADMIN_PERMISSION);
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Lecture / écriture de la liste de groupes
    // ------------------------------------------------------------------

    private static List<String> getGroups() {
        // Returns a new mutable list that callers edit; entries are trimmed and empty ones
        // dropped, so " vip, ,mvp" gives [vip, mvp], and a null string gives an empty list.
        List<String> list = new ArrayList<>();
        String raw = Config.BYPASS_GROUPS.get();
        if (raw != null) {
            for (String s : raw.split(",")) {
                String t = s.trim();
                if (!t.isEmpty()) list.add(t);
            }
        }
        return list;
    }

    private static boolean saveGroups(List<String> groups, CommandSourceStack src) {
        try {
            // Joined without spaces, so a save also normalizes the stored string, e.g. "vip, mvp"
            // becomes "vip,mvp".
            Config.BYPASS_GROUPS.set(String.join(",", groups));
            Config.SPEC.save();
            return true;
        } catch (Exception e) {
            // The sender sees the error text, and the caller stops before its success message.
            src.sendFailure(Component.literal("Échec de l'enregistrement de la config : " + e.getMessage()));
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Messages
    // ------------------------------------------------------------------

    private static void ok(CommandSourceStack src, String msg) {
        // The true flag lets the server also relay this feedback to other operators and the log,
        // whereas the status lines pass false and reach only the sender.
        src.sendSuccess(() -> Component.literal("[Slotbypass] ").withStyle(ChatFormatting.AQUA)
            .append(Component.literal(msg).withStyle(ChatFormatting.WHITE)), true);
    }

    // ------------------------------------------------------------------
    // Commandes
    // ------------------------------------------------------------------

    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.getServer();
        // Counts only real connected players; the simulated count is reported separately below.
        int online = server.getPlayerList().getPlayerCount();
        int max = server.getPlayerList().getMaxPlayers();
        int slots = Config.MAX_BYPASS_SLOTS.get();
        int simulated = Slotbypass.getSimulatedPlayers();

        src.sendSuccess(() -> Component.literal("=== Slotbypass ===").withStyle(ChatFormatting.AQUA), false);
        line(src, "Activé", String.valueOf(Config.ENABLED.get()));
        // max + slots is the global ceiling the join logic checks first; a player's tier can set a
        // lower personal limit.
        line(src, "Joueurs", online + " / " + max + "  (max avec bypass : " + (max + slots) + ")");
        if (simulated > 0) {
            // Example: 5 online, 30 simulated and a cap of 30 prints "35 / 30".
            line(src, "Joueurs simulés (TEST)", simulated + "  -> compteur effectif " + (online + simulated) + " / " + max);
        }
        line(src, "Slots de dépassement", String.valueOf(slots));
        line(src, "Permission", "\"" + Config.BYPASS_PERMISSION.get() + "\"");
        line(src, "Groupes", String.join(", ", getGroups()));
        // Returns 1, the command's success count in Brigadier.
        return 1;
    }

    private static void line(CommandSourceStack src, String key, String value) {
        src.sendSuccess(() -> Component.literal(key + " : ").withStyle(ChatFormatting.GRAY)
            .append(Component.literal(value).withStyle(ChatFormatting.WHITE)), false);
    }

    private static int setEnabled(CommandContext<CommandSourceStack> ctx) {
        // The argument name must match the one declared in register, or the lookup throws.
        boolean v = BoolArgumentType.getBool(ctx, "valeur");
        try {
            Config.ENABLED.set(v);
            Config.SPEC.save();
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("Échec : " + e.getMessage()));
            return 0;
        }
        ok(ctx.getSource(), "Bypass " + (v ? "activé" : "désactivé") + ".");
        return 1;
    }

    private static int setSlots(CommandContext<CommandSourceStack> ctx) {
        int n = IntegerArgumentType.getInteger(ctx, "nombre");
        try {
            // The 0..1000 argument range matches the defineInRange bounds, so the value set always
            // lies within the spec's range.
            Config.MAX_BYPASS_SLOTS.set(n);
            Config.SPEC.save();
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("Échec : " + e.getMessage()));
            return 0;
        }
        ok(ctx.getSource(), "Slots de dépassement réglés sur " + n + ".");
        return 1;
    }

    private static int setSimulate(CommandContext<CommandSourceStack> ctx) {
        int n = IntegerArgumentType.getInteger(ctx, "nombre");
        // Stored only in memory by Slotbypass, not in the config file, so it resets when the
        // server restarts.
        Slotbypass.setSimulatedPlayers(n);
        if (n == 0) {
            ok(ctx.getSource(), "Joueurs simulés désactivés (comportement normal).");
        } else {
            // The count shown adds the simulated players to the real ones, e.g. 2 real and 30
            // simulated show 32 / max.
            int max = ctx.getSource().getServer().getPlayerList().getMaxPlayers();
            int real = ctx.getSource().getServer().getPlayerList().getPlayerCount();
            ok(ctx.getSource(), "TEST : " + n + " joueur(s) simulé(s) ajouté(s). "
                + "Compteur effectif : " + (real + n) + " / " + max
                + ". Le serveur se comporte comme PLEIN pour les nouvelles connexions "
                + "(non-VIP refusés, VIP acceptés). Fais « /slotbypass simulate 0 » pour arrêter.");
        }
        return 1;
    }

    private static int setPermission(CommandContext<CommandSourceStack> ctx) {
        // Trimmed before saving; passing "" stores a blank node, which makes the join check skip
        // the permission test and rely on groups and tiers.
        String node = StringArgumentType.getString(ctx, "node").trim();
        try {
            Config.BYPASS_PERMISSION.set(node);
            Config.SPEC.save();
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("Échec : " + e.getMessage()));
            return 0;
        }
        ok(ctx.getSource(), "Permission de bypass = \"" + node + "\".");
        return 1;
    }

    private static int listGroups(CommandContext<CommandSourceStack> ctx) {
        List<String> groups = getGroups();
        // An empty list does not disable the bypass by itself: the permission and the tiers still
        // apply.
        ok(ctx.getSource(), groups.isEmpty()
            ? "Aucun groupe configuré (seule la permission est utilisée)."
            : "Groupes autorisés : " + String.join(", ", groups));
        return 1;
    }

    private static int addGroup(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "nom").trim();
        // A name that is blank after trimming, such as a quoted run of spaces, fails silently with
        // 0 and no message.
        if (name.isEmpty()) return 0;
        List<String> groups = getGroups();
        // Duplicates are matched ignoring case, so adding VIP when vip is listed is refused.
        if (groups.stream().anyMatch(g -> g.equalsIgnoreCase(name))) {
            ctx.getSource().sendFailure(Component.literal("Le groupe « " + name + " » est déjà dans la liste."));
            return 0;
        }
        // Kept in the case typed; the join check compares ignoring case anyway.
        groups.add(name);
        if (!saveGroups(groups, ctx.getSource())) return 0;
        ok(ctx.getSource(), "Groupe « " + name + " » ajouté. Groupes : " + String.join(", ", groups));
        return 1;
    }

    private static int removeGroup(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "nom").trim();
        List<String> groups = getGroups();
        // Removes every case variant at once, e.g. removing VIP drops both vip and Vip entries.
        boolean removed = groups.removeIf(g -> g.equalsIgnoreCase(name));
        if (!removed) {
            ctx.getSource().sendFailure(Component.literal("Le groupe « " + name + " » n'est pas dans la liste."));
            return 0;
        }
        // Nothing is written when no entry matched, since the method returned above.
        if (!saveGroups(groups, ctx.getSource())) return 0;
        ok(ctx.getSource(), "Groupe « " + name + " » retiré. Groupes : "
            + (groups.isEmpty() ? "(aucun)" : String.join(", ", groups)));
        return 1;
    }

}
