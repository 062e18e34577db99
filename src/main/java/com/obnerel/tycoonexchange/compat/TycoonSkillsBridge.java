package com.obnerel.tycoonexchange.compat;

import com.obnerel.tycoonskills.api.SkillsAPI;

import net.minecraft.world.entity.player.Player;

/**
 * Direct tycoonskills calls. Kept apart from {@link SkillGate} so the
 * dependency is only loaded once the caller has checked
 * {@code SkillGate.active()}.
 */
final class TycoonSkillsBridge {

    private TycoonSkillsBridge() {}

    /**
     * Calling this without first checking SkillGate.active() would load SkillsAPI even when
     * tycoonskills is absent.
     */
    static boolean allowed(Player player, String ability) {
        return SkillsAPI.allowed(player, ability);
    }
}
