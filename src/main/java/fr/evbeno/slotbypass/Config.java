/*
 * Defines the mod's server-side settings in one "general" section: a static initializer declares
 * each value on a single builder, then builds SPEC from them. The commands read values with get()
 * and change them with set() followed by SPEC.save(), and the join check reads them on each
 * connection attempt.
 */
package fr.evbeno.slotbypass;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {

    /**
     * Assigned last in the static block, after every define call, so the built spec contains all
     * five values.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.IntValue MAX_BYPASS_SLOTS;
    public static final ModConfigSpec.ConfigValue<String> BYPASS_PERMISSION;
    /**
     * Kept as one comma-separated string rather than a list; both the join check and the group
     * commands split it on commas and trim each name.
     */
    public static final ModConfigSpec.ConfigValue<String> BYPASS_GROUPS;
    /**
     * Each entry is name:slots, split at the last colon, so a group name may itself contain a
     * colon.
     */
    public static final ModConfigSpec.ConfigValue<String> BYPASS_TIERS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push opens the section that the values below belong to, so their keys sit under general,
        // for example general.enabled.
        builder.comment("Slotbypass — accès au serveur plein pour les joueurs autorisés.")
               .push("general");

        ENABLED = builder
                .comment("Active (true) ou désactive (false) le bypass.")
                .define("enabled", true);

        MAX_BYPASS_SLOTS = builder
                .comment(
                        "Nombre maximum de joueurs AU-DESSUS du cap normal (max-players).",
                        "Exemple : max-players=30 et maxBypassSlots=10 -> jusqu'à 40 joueurs,",
                        "soit 10 places réservées aux joueurs autorisés une fois le serveur plein.")
                .defineInRange("maxBypassSlots", 15, 0, 1000);

        BYPASS_TIERS = builder
                .comment(
                        "Places de dépassement accordées PAR GRADE, sous la forme groupe:places.",
                        "Exemple : \"vip:3,vip+:5,mvp:10\" avec max-players=30 laisse un VIP",
                        "rejoindre jusqu'à 33 joueurs, un VIP+ jusqu'à 35 et un MVP jusqu'à 40.",
                        "Un joueur qui hérite de plusieurs grades reçoit le PLUS GÉNÉREUX :",
                        "un MVP est aussi membre des groupes en dessous, et il serait absurde",
                        "qu'un achat de grade réduise son accès selon l'ordre des poids.",
                        "Un groupe listé dans bypassGroups mais absent d'ici reçoit maxBypassSlots,",
                        "ce qui laisse au staff l'accès complet sans avoir à l'énumérer.",
                        "Laisse vide (\"\") pour que tout le monde reçoive maxBypassSlots.")
                .define("bypassTiers", "vip:3,vip+:5,mvp:10,moderateur:15,fondateur:15");

        BYPASS_PERMISSION = builder
                .comment(
                        "Permission LuckPerms qui autorise le bypass (méthode recommandée).",
                        "À donner à un groupe :  /lp group vip permission set slotbypass.join true",
                        "Laisse vide (\"\") pour n'utiliser que la liste de groupes ci-dessous.")
                .define("bypassPermission", "slotbypass.join");

        BYPASS_GROUPS = builder
                .comment(
                        "Groupes LuckPerms autorisés, séparés par des virgules.",
                        "Inclut par défaut le staff (fondateur, administrateur, moderateur) et les VIP.",
                        "La comparaison ignore la casse. Adapte les noms à TES groupes LuckPerms exacts",
                        "(ex : si ton groupe s'appelle 'modérateur' avec accent, écris-le tel quel).",
                        "Un joueur membre (direct ou par héritage) d'un de ces groupes peut bypass.",
                        "Laisse vide (\"\") pour n'utiliser que la permission ci-dessus.")
                .define("bypassGroups", "fondateur,administrateur,moderateur,vip,vip+");

        // Pairs with the push above, closing the section before the spec is built.
        builder.pop();

        SPEC = builder.build();
    }

    /**
     * Holds only static values and is not meant to be instantiated.
     */
    private Config() {
    }
}
