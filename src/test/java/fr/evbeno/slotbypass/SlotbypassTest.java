/*
 * Checks the bypass end to end: each test starts the server through Main.start in a temporary
 * directory, feeds it console lines and asserts on the printed text. console() captures System.out
 * for one run and joins the output lines with "|", so a test can match an exact run of messages.
 * fullServer() sets two slots and a LuckPerms group tree ahead of the test's own lines. config()
 * reads back the TOML the mod writes, which shows whether a command saved its change.
 */
package fr.evbeno.slotbypass;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SlotbypassTest {

    /**
     * JUnit gives each test a new empty directory; within one test, every console() call starts a
     * new server on the same directory, so a config saved by one run is loaded by the next.
     */
    @TempDir
    Path dir;

    /** Runs console lines on the stand-in server in dir; returns the printed lines joined with "|". */
    private String console(String script) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            Main.start(dir, new ByteArrayInputStream(script.getBytes(UTF_8)));
        } finally {
            // Restored in finally so that a failing run does not leave later output captured.
            System.setOut(out);
        }
        // Each printed line ends with "|", which is why expectations read like "a joined the
        // game|".
        return printed.toString(UTF_8).replace(System.lineSeparator(), "|");
    }

    private String config() throws Exception {
        return Files.readString(dir.resolve("world/serverconfig/slotbypass-server.toml"));
    }

    /** max-players=2 and LuckPerms groups vip < mvp, fondateur, administrateur. */
    private String fullServer(String script) throws Exception {
        // Without this file the server keeps its default of 20 slots.
        Files.writeString(dir.resolve("server.properties"), "max-players=2\n");
        return console("lp creategroup vip\nlp creategroup mvp\nlp group mvp parent add vip\n"
                + "lp creategroup fondateur\nlp creategroup administrateur\nlp user v parent add vip\n" + script);
    }

    @Test
    void startLoadsTheMod() throws Exception {
        assertTrue(console("").contains("[Slotbypass] chargé"));
    }

    @Test
    void configIsWrittenWithCommentsThenRead() throws Exception {
        console("");
        String written = config();
        for (String line : new String[] {"[general]", "#Active (true) ou désactive (false) le bypass.", "enabled = true",
                "maxBypassSlots = 15", "bypassTiers = \"vip:3,", "bypassPermission = \"slotbypass.join\"", "bypassGroups = \"fondateur,"}) {
            assertTrue(written.contains(line), line);
        }
        // Changing the saved file from 15 to 7 and starting again proves the value is read from
        // disk, not only written.
        Files.writeString(dir.resolve("world/serverconfig/slotbypass-server.toml"), written.replace("Slots = 15", "Slots = 7"));
        assertTrue(console("slotbypass status").contains("Slots de dépassement : 7"));
    }

    @Test
    void fullServerLetsOnlyAuthorisedPlayersIn() throws Exception {
        // a and b take both slots, c gets the game's own refusal, and v is admitted through vip.
        String out = fullServer("join a\njoin b\njoin c\njoin v\n");
        assertTrue(out.contains("a joined the game|b joined the game|c was refused: The server is full!|") && out.endsWith("v joined the game|"), out);
    }

    @Test
    void bestInheritedTierOpensItsPlaces() throws Exception {
        // Five simulated players on two slots put the server three over: v, with vip alone, is
        // refused, while m, whose mvp inherits vip, still gets in.
        String out = fullServer("lp user m parent add mvp\nslotbypass simulate 5\njoin v\njoin m\n");
        assertTrue(out.contains("v was refused") && out.contains("m joined the game"), out);
    }

    @Test
    void permissionOrUntieredListedGroupBeatsALowerTier() throws Exception {
        // p has vip plus the bypass permission, and adm reaches vip only through the listed group
        // administrateur; both get in where plain vip is refused.
        String out = fullServer("lp user p parent add vip\nlp user p permission set slotbypass.join\nlp group administrateur parent add vip\n"
                + "lp user adm parent add administrateur\nslotbypass simulate 5\njoin v\njoin p\njoin adm\n");
        assertTrue(out.contains("v was refused") && out.contains("p joined the game") && out.contains("adm joined the game"), out);
    }

    @Test
    void globalCeilingAndDisabledSwitchRefuseEvenStaff() throws Exception {
        // Two slots plus the default 15 give a ceiling of 17, so 17 simulated players refuse even
        // fondateur; with the switch off, a full server falls back to the game's refusal.
        String out = fullServer("lp user f parent add fondateur\nslotbypass simulate 17\njoin f\n"
                + "slotbypass simulate 2\nslotbypass enable false\njoin f\nslotbypass enable true\njoin f\n");
        assertTrue(out.contains("f refusé : limite de dépassement atteinte (17/17)"), out);
        assertTrue(out.contains("désactivé.|f was refused: The server is full!|") && out.endsWith("f joined the game|"), out);
    }

    @Test
    void simulatedPlayersFillTheServer() throws Exception {
        // Two simulated players fill the server, and v joins on top, giving the effective count 2
        // + 1 = 3 of 2; after simulate 0 only v remains, so a fits.
        String out = fullServer("slotbypass simulate 2\njoin a\njoin v\nslotbypass status\nslotbypass simulate 0\njoin a\n");
        assertTrue(out.contains("a was refused: The server is full!|") && out.endsWith("a joined the game|"), out);
        assertTrue(out.contains("Joueurs simulés (TEST) : 2  -> compteur effectif 3 / 2"), out);
    }

    @Test
    void statusShowsTheSettings() throws Exception {
        // With no server.properties, 20 slots plus 15 bypass slots give the maximum of 35.
        assertTrue(console("slotbypass status").endsWith("=== Slotbypass ===|Activé : true|Joueurs : 0 / 20  (max avec bypass : 35)"
                + "|Slots de dépassement : 15|Permission : \"slotbypass.join\"|Groupes : fondateur, administrateur, moderateur, vip, vip+|"));
    }

    @Test
    void enableSavesTheSwitch() throws Exception {
        assertTrue(console("slotbypass enable maybe\nslotbypass enable false\n").contains("Invalid boolean"));
        assertTrue(config().contains("enabled = false"));
    }

    @Test
    void slotsSavesOnlyValuesInRange() throws Exception {
        // 5000 is over the bound of 1000 and is refused, so the saved value stays 12.
        assertTrue(console("slotbypass slots 12\nslotbypass slots 5000\n").contains("must not be more than 1000, found 5000"));
        assertTrue(config().contains("maxBypassSlots = 12"));
    }

    @Test
    void permissionIsSavedTrimmed() throws Exception {
        console("/slotbypass permission \" vip.bypass \"\n");
        assertTrue(config().contains("bypassPermission = \"vip.bypass\""));
    }

    @Test
    void groupsAreListedAddedRemovedAndSuggested() throws Exception {
        // Completion after "add " should offer LuckPerms groups not yet listed, with modérateur
        // quoted, and leave out vip; adding VIP shows that the duplicate check ignores case.
        String out = console("lp creategroup helper\nlp creategroup modérateur\nlp creategroup vip\n"
                + "tab slotbypass group add \nslotbypass group add helper\nslotbypass group add VIP\n"
                + "tab slotbypass group remove h\nslotbypass group remove nobody\nslotbypass group list\n");
        assertTrue(out.contains("\"modérateur\"") && out.contains("helper") && !out.contains("vip helper"), out);
        assertTrue(out.contains("« VIP » est déjà dans la liste.|helper|Le groupe « nobody » n'est pas dans la liste."
                + "|[Slotbypass] Groupes autorisés : fondateur, administrateur, moderateur, vip, vip+, helper|"), out);
        assertTrue(console("slotbypass group remove helper").contains("« helper » retiré"));
        assertTrue(config().contains("bypassGroups = \"fondateur,administrateur,moderateur,vip,vip+\""));
    }

    @Test
    void onlyAdminsReachTheCommandsAndTheirAlias() throws Exception {
        // bob joins with permission level 0, so both names are unknown to him until LuckPerms
        // grants slotbypass.admin; the console runs the sbypass alias directly.
        String out = console("sbypass status\njoin bob\nas bob slotbypass status\nas bob sbypass group list\n"
                + "lp user bob permission set slotbypass.admin\nas bob sbypass group list\n");
        assertTrue(out.contains("|=== Slotbypass ===|"), out);
        assertTrue(out.contains("bob joined the game|Unknown or incomplete command at 'slotbypass'|"
                + "Unknown or incomplete command at 'sbypass'|"), out);
        assertTrue(out.endsWith("Groupes autorisés : fondateur, administrateur, moderateur, vip, vip+|"), out);
    }
}
