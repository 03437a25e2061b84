/*
 * Stand-in for the game client's MouseButtonEvent: a mouse button (GLFW number) at a point in screen units.
 */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
