// Stand-in for Brigadier's IntegerArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class IntegerArgumentType {

    public static ArgumentType<Integer> integer(int min, int max) {
        return word -> {
            // A non-number throws Java's NumberFormatException text, not Brigadier's
            // invalid-integer message.
            int value = Integer.parseInt(word);
            if (value < min) throw new IllegalArgumentException("Integer must not be less than " + min + ", found " + value);
            if (value > max) throw new IllegalArgumentException("Integer must not be more than " + max + ", found " + value);
            return value;
        };
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }
}
