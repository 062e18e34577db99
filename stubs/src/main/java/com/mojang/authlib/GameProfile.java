// Stand-in for Mojang's game profile: a player's UUID and name.
package com.mojang.authlib;

import java.util.UUID;

/**
 * Accepts a null id or name here, unlike authlib's GameProfile, whose constructor rejects either.
 */
public record GameProfile(UUID getId, String getName) {
}
