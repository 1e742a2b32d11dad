// Stand-in for the host: chat colors.
package net.minecraft.util;

public enum EnumChatFormatting {
    AQUA, GREEN, YELLOW
}
