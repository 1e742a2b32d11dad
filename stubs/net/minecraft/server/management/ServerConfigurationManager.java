// Stand-in for the host: the server's player list: who is online, who is op, log-in, log-out, respawn.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.world.Teleporter;

public class ServerConfigurationManager {
    private final MinecraftServer server;
    /** The online players. */
    public final List<EntityPlayerMP> field_72404_b = new ArrayList<EntityPlayerMP>();
    /** Every player that has joined, kept for their next log-in as a server keeps their save. */
    private final Map<String, EntityPlayerMP> knownPlayers = new HashMap<String, EntityPlayerMP>();
    private final Set<String> ops = new HashSet<String>();

    public ServerConfigurationManager(MinecraftServer server) {
        this.server = server;
    }

    /** An online player by name, ignoring case; null if not online. */
    public EntityPlayerMP func_152612_a(String name) {
        for (EntityPlayerMP player : field_72404_b) {
            if (player.func_70005_c_().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** Whether the profile is an op. */
    public boolean func_152596_g(GameProfile profile) {
        return ops.contains(profile.getName().toLowerCase());
    }

    public void addOp(String name) {
        ops.add(name.toLowerCase());
    }

    public void transferPlayerToDimension(EntityPlayerMP player, int dimension, Teleporter teleporter) {
        player.field_71093_bK = dimension;
        teleporter.func_77185_a(player, player.field_70165_t, player.field_70163_u, player.field_70161_v, 0.0F);
    }

    /** Logs the player in (offline mode): at spawn the first time, where they left afterwards. */
    public EntityPlayerMP playerLoggedIn(String name) {
        EntityPlayerMP player = knownPlayers.get(name.toLowerCase());
        if (player == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(Charset.forName("UTF-8")));
            player = new EntityPlayerMP(new GameProfile(id, name));
            moveToSpawn(player);
            knownPlayers.put(name.toLowerCase(), player);
            server.func_152358_ax().addEntry(player.func_146103_bH());
        }
        player.field_71135_a = new NetHandlerPlayServer();
        field_72404_b.add(player);
        FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void playerLoggedOut(EntityPlayerMP player) {
        FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerLoggedOutEvent(player));
        field_72404_b.remove(player);
        player.field_71135_a = null;
    }

    /** Brings a dead player back at spawn with full health. */
    public void respawnPlayer(EntityPlayerMP player) {
        moveToSpawn(player);
        player.func_70606_j(player.func_110138_aP());
    }

    private void moveToSpawn(EntityPlayerMP player) {
        ChunkCoordinates spawn = server.func_71218_a(0).func_72861_E();
        player.field_71093_bK = 0;
        player.func_70634_a(spawn.field_71574_a + 0.5, spawn.field_71572_b, spawn.field_71573_c + 0.5);
    }
}
