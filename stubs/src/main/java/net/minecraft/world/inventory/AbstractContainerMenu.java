/*
 * Stand-in for the game's AbstractContainerMenu: the slots of one open container, known here by identity only.
 */
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
