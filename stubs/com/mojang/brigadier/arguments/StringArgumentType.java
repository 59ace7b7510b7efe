// Stand-in for Brigadier's StringArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {

    /** A quoted string, or one word of 0-9 A-Z a-z _ - . + */
    public static ArgumentType<String> string() {
        return word -> {
            // Single quotes and backslash escapes are not handled, unlike Brigadier.
            if (word.length() > 1 && word.startsWith("\"") && word.endsWith("\"")) return word.substring(1, word.length() - 1);
            if (word.matches("[0-9A-Za-z_.+-]+")) return word;
            throw new IllegalArgumentException("Invalid string '" + word + "'");
        };
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
