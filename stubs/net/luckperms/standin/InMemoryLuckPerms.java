// Stand-in for a LuckPerms server: users, groups, parent groups and permission nodes held in memory,
// served through the real LuckPerms API interfaces (java.lang.reflect.Proxy, called members only).
package net.luckperms.standin;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;
import net.minecraft.server.Main;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class InMemoryLuckPerms {

    /** A user or a group. */
    private static final class Holder {
        final String name;
        final Set<String> parents = new LinkedHashSet<>();
        final Set<String> permissions = new HashSet<>();

        Holder(String name) {
            this.name = name;
        }
    }

    private final Map<UUID, Holder> users = new HashMap<>();
    private final Map<String, Holder> groups = new LinkedHashMap<>();

    /** Hands this LuckPerms to LuckPermsProvider, as the LuckPerms mod does when the server starts. */
    public void register() throws ReflectiveOperationException {
        QueryOptions options = proxy(QueryOptions.class, Map.of());
        LuckPerms api = proxy(LuckPerms.class, Map.of(
                "getUserManager", a -> proxy(UserManager.class, Map.of(
                        "getUser", b -> user(users.get((UUID) b[0])),
                        "loadUser", b -> CompletableFuture.completedFuture(
                                user(users.computeIfAbsent((UUID) b[0], id -> new Holder(id.toString())))))),
                "getGroupManager", a -> proxy(GroupManager.class, Map.of(
                        "getLoadedGroups", b -> groups.values().stream().map(this::group).collect(Collectors.toSet()))),
                "getContextManager", a -> proxy(ContextManager.class, Map.of("getStaticQueryOptions", b -> options))));
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, api);
    }

    /** Runs a console line: lp creategroup G, lp user|group NAME parent add G, lp user|group NAME permission set NODE. */
    public String command(String[] words) {
        if (words.length == 3 && words[1].equals("creategroup")) {
            groups.putIfAbsent(lower(words[2]), new Holder(lower(words[2])));
            // An existing group is kept but still reported as created; LuckPerms replies that it
            // already exists.
            return "Group " + lower(words[2]) + " created.";
        }
        if (words.length != 6) return "Unknown lp command.";
        Holder holder = words[1].equals("user")
                ? users.computeIfAbsent(Main.offlineUUID(words[2]), id -> new Holder(words[2]))
                : groups.get(lower(words[2]));
        if (holder == null) return "Unknown group " + words[2] + ".";
        if (words[3].equals("permission") && words[4].equals("set")) {
            // The node is always stored as true; LuckPerms also takes a true or false value after
            // it.
            holder.permissions.add(words[5]);
            return holder.name + " has " + words[5] + ".";
        }
        if (!words[3].equals("parent") || !words[4].equals("add")) return "Unknown lp command.";
        if (!groups.containsKey(lower(words[5]))) return "Unknown group " + words[5] + ".";
        holder.parents.add(lower(words[5]));
        return holder.name + " inherits " + lower(words[5]) + ".";
    }

    private User user(Holder holder) {
        if (holder == null) return null;
        // Query options are ignored, so contexts never filter, and checkPermission gives FALSE
        // rather than LuckPerms' UNDEFINED for a node set nowhere.
        return proxy(User.class, Map.of(
                "getInheritedGroups", a -> inherited(holder, new LinkedHashSet<>()).stream().map(this::group).toList(),
                "getCachedData", a -> proxy(CachedDataManager.class, Map.of(
                        "getPermissionData", b -> proxy(CachedPermissionData.class, Map.of(
                                "checkPermission", c -> Tristate.of(inherited(holder, new HashSet<>(Set.of(holder))).stream()
                                        .anyMatch(h -> h.permissions.contains(c[0])))))))));
    }

    private Group group(Holder holder) {
        return proxy(Group.class, Map.of("getName", a -> holder.name));
    }

    /** Adds to out the groups of holder, direct or through their parents, and returns out. */
    private Set<Holder> inherited(Holder holder, Set<Holder> out) {
        for (String parent : holder.parents) {
            if (out.add(groups.get(parent))) inherited(groups.get(parent), out);
        }
        return out;
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> methods) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(methods, args);
            Function<Object[], Object> body = methods.get(method.getName());
            if (body == null) throw new UnsupportedOperationException(method.getName());
            return body.apply(args);
        }));
    }
}
