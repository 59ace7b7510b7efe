// Stand-in for Brigadier's BoolArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class BoolArgumentType {

    public static ArgumentType<Boolean> bool() {
        return word -> {
            // A quoted "true" fails here; Brigadier accepts it.
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            throw new IllegalArgumentException("Invalid boolean, expected true or false but found '" + word + "'");
        };
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }
}
