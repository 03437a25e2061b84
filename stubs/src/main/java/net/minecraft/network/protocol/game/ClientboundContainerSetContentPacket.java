/*
 * Stand-in for the game's ClientboundContainerSetContentPacket: the whole contents of a menu. The stand-in keeps only
 * the menu's id, the one part the add-on reads.
 */
package net.minecraft.network.protocol.game;

public record ClientboundContainerSetContentPacket(int containerId) {
}
