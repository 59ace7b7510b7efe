// Stand-in for Minecraft's ChatFormatting: the colours the mod uses (the console prints plain text).
package net.minecraft;

/**
 * Only three of the game's colours exist here.
 */
public enum ChatFormatting {
    AQUA, GRAY, WHITE
}
