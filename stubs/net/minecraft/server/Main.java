// Stand-in for the Minecraft dedicated server with NeoForge's mod loader: loads the mods of
// META-INF/neoforge.mods.toml (mixins, configs, commands) and runs console lines from standard input.
package net.minecraft.server;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import net.luckperms.standin.InMemoryLuckPerms;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.MixinLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Main {

    public static void main(String[] args) throws Exception {
        // The game's Main reads options such as --nogui, not a directory path.
        start(Path.of(args.length > 0 ? args[0] : "").toAbsolutePath(), System.in);
    }

    /** Applies the mods' mixins, then runs the server in dir inside a new weaving class loader. */
    public static void start(Path dir, InputStream in) throws Exception {
        URL toml = Main.class.getResource("/META-INF/neoforge.mods.toml");
        Config modsToml = new TomlParser().parse(toml);
        ClassLoader loader = MixinLoader.weavingLoader(modsToml.<List<Config>>getOrElse("mixins", List.of())
                .stream().map(mixin -> mixin.<String>get("config")).toList());
        // Like the mod loader, finds each @Mod class by reading the class files, without loading them.
        Map<String, String> mods = new HashMap<>();
        try (Stream<Path> files = Files.walk(Path.of(toml.toURI()).getParent().getParent())) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    if (annotation.desc.equals("Lnet/neoforged/fml/common/Mod;")) mods.put((String) annotation.values.get(1), node.name);
                }
            }
        }
        loader.loadClass(Main.class.getName()).getMethod("run", Path.class, InputStream.class, Map.class).invoke(null, dir, in, mods);
    }

    /** The server itself, inside the weaving class loader; mods maps each mod id to its class. */
    public static void run(Path dir, InputStream in, Map<String, String> mods) throws Exception {
        Properties properties = new Properties();
        Path propertiesFile = dir.resolve("server.properties");
        if (Files.exists(propertiesFile)) {
            try (Reader reader = Files.newBufferedReader(propertiesFile)) {
                properties.load(reader);
            }
        }
        MinecraftServer server = new MinecraftServer(Integer.parseInt(properties.getProperty("max-players", "20")));
        PlayerList players = server.getPlayerList();
        InMemoryLuckPerms luckPerms = new InMemoryLuckPerms();
        luckPerms.register();
        for (Map.Entry<String, String> mod : mods.entrySet()) {
            ModContainer container = new ModContainer();
            // Only a constructor that takes a single ModContainer is used; NeoForge can also pass
            // the mod event bus and Dist.
            Class.forName(mod.getValue().replace('/', '.')).getConstructor(ModContainer.class).newInstance(container);
            for (var config : container.configs.entrySet()) {
                String name = mod.getKey() + "-" + config.getKey().name().toLowerCase() + ".toml";
                config.getValue().load(dir.resolve("world/serverconfig/" + name));
            }
        }
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        CommandSourceStack console = new CommandSourceStack(server, null, Commands.LEVEL_OWNERS);

        BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
        // A stop line only ends reading here; the game's stop command also saves the worlds.
        for (String line; (line = reader.readLine()) != null && !line.strip().equals("stop"); ) {
            String[] words = line.strip().split(" ", 3);
            try {
                switch (words[0]) {
                    case "join" -> {
                        GameProfile profile = new GameProfile(offlineUUID(words[1]), words[1]);
                        Component refusal = players.canPlayerLogin(InetSocketAddress.createUnresolved("localhost", 0), profile);
                        if (refusal == null) players.placeNewPlayer(new ServerPlayer(profile));
                        System.out.println(words[1] + (refusal == null ? " joined the game" : " was refused: " + refusal.getString()));
                    }
                    case "as" -> {
                        ServerPlayer player = players.getPlayerByName(words[1]);
                        if (player == null) throw new IllegalArgumentException(words[1] + " is not online");
                        dispatcher.execute(words[2], new CommandSourceStack(server, player, 0));
                    }
                    case "tab" -> System.out.println(String.join(" ", dispatcher.complete(line.substring(4), console)));
                    case "lp" -> System.out.println(luckPerms.command(line.strip().split(" +")));
                    default -> dispatcher.execute(line.strip().replaceFirst("^/", ""), console);
                }
            } catch (RuntimeException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /** The UUID of an offline-mode player. */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
    }
}
