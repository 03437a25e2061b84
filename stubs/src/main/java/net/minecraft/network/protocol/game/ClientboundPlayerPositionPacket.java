/*
 * Stand-in for the game's ClientboundPlayerPositionPacket: the server's teleport of the player, with the id the
 * client confirms it with. The stand-in carries the id only.
 */
package net.minecraft.network.protocol.game;

public record ClientboundPlayerPositionPacket(int id) {
}
