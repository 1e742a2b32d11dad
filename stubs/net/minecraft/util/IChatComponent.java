// Stand-in for the host: a chat message part with a style and following parts.
package net.minecraft.util;

import java.util.List;

public interface IChatComponent {
    IChatComponent func_150255_a(ChatStyle style);

    ChatStyle func_150256_b();

    IChatComponent func_150257_a(IChatComponent sibling);

    List<IChatComponent> func_150253_a();

    /** This part's own text, without its siblings. */
    String func_150261_e();

    IChatComponent func_150259_f();
}
