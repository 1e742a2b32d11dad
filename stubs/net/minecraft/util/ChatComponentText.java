// Stand-in for the host: a plain-text chat component.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public class ChatComponentText implements IChatComponent {
    private final String text;
    private ChatStyle style;
    private final List<IChatComponent> siblings = new ArrayList<IChatComponent>();

    public ChatComponentText(String text) {
        this.text = text;
    }

    public IChatComponent func_150255_a(ChatStyle style) {
        this.style = style;
        return this;
    }

    public ChatStyle func_150256_b() {
        if (style == null) style = new ChatStyle();
        return style;
    }

    public IChatComponent func_150257_a(IChatComponent sibling) {
        siblings.add(sibling);
        return this;
    }

    public List<IChatComponent> func_150253_a() { return siblings; }

    public String func_150261_e() { return text; }

    /**
     * The copy shares this component's style object, whereas vanilla gives the copy a shallow copy
     * of the style.
     */
    public IChatComponent func_150259_f() {
        ChatComponentText copy = new ChatComponentText(text);
        copy.style = style;
        for (IChatComponent sibling : siblings) copy.siblings.add(sibling.func_150259_f());
        return copy;
    }
}
