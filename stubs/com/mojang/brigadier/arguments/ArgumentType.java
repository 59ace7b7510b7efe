// Stand-in for Brigadier's ArgumentType: turns one word of a command into a value.
package com.mojang.brigadier.arguments;

/**
 * Brigadier's parse reads a StringReader and throws CommandSyntaxException instead.
 */
public interface ArgumentType<T> {

    /** Throws IllegalArgumentException, with the message shown to the sender, when word does not fit. */
    T parse(String word);
}
