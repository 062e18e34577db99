// Stand-in for the skills mod's API: a player has an ability when it carries a tag of that name.
package com.obnerel.tycoonskills.api;

import net.minecraft.world.entity.player.Player;

public final class SkillsAPI {
    private SkillsAPI() {}

    public static boolean allowed(Player player, String ability) {
        return player.getTags().contains(ability);
    }
}
