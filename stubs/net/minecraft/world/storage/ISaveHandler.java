// Stand-in for the host: a world's save handler.
package net.minecraft.world.storage;

import java.io.File;

public interface ISaveHandler {
    /** The world's save folder. */
    File func_75765_b();
}
