// Stand-in for the host: the profiles of the players that have joined this server before.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;

public class PlayerProfileCache {
    private final Map<String, GameProfile> profilesByName = new HashMap<String, GameProfile>();

    public void addEntry(GameProfile profile) {
        profilesByName.put(profile.getName().toLowerCase(), profile);
    }

    /** The profile of a known player by name, ignoring case; null if unknown. */
    public GameProfile func_152655_a(String name) {
        // Unknown names give null in this stub, while Minecraft looks them up online.
        return profilesByName.get(name.toLowerCase());
    }
}
