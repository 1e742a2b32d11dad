// Stand-in for the host: a player's network connection, present while the player is logged in.
package net.minecraft.network;

public class NetHandlerPlayServer {
}
