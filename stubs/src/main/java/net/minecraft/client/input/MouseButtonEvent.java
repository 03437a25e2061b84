/*
 * Stand-in for the game client's MouseButtonEvent: a mouse button at a screen position.
 */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
