// Stand-in for the host: the color, click and hover behaviour of a chat component.
package net.minecraft.util;

import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;

public class ChatStyle {
    private EnumChatFormatting color;
    private ClickEvent clickEvent;
    private HoverEvent hoverEvent;

    public ChatStyle func_150238_a(EnumChatFormatting color) {
        this.color = color;
        return this;
    }

    public ChatStyle func_150241_a(ClickEvent event) {
        this.clickEvent = event;
        return this;
    }

    public ChatStyle func_150209_a(HoverEvent event) {
        this.hoverEvent = event;
        return this;
    }

    /**
     * Returns only this style's own event; Minecraft also checks parent styles.
     */
    public ClickEvent getChatClickEvent() { return clickEvent; }
}
