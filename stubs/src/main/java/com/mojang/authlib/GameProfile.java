/*
 * Stand-in for the account library's GameProfile: the id and name the client logs in with.
 */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
