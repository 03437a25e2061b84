/*
 * Stand-in for the game's GameProfile: a player's account, by its id. The game's also has the name, which nothing
 * here reads.
 */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id) {
}
