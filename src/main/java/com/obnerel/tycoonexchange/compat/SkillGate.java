package com.obnerel.tycoonexchange.compat;

import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

/**
 * The optional link to tycoonskills. Voltage tiers can be gated behind
 * abilities; without tycoonskills installed, access is always free.
 */
public final class SkillGate {

    /**
     * Ability id required for each voltage tier (1 medium, 2 high,
     * 3 extra-high). Index 0 is unused.
     */
    public static final String[] TIER_ABILITY = {
        "",
        "tycoonexchange_medium_voltage",
        "tycoonexchange_high_voltage",
        "tycoonexchange_extra_high_voltage"
    };

    /**
     * Null until the first active() call, then it holds that answer for the rest of the session.
     */
    private static Boolean loaded;

    private SkillGate() {}

    /** {@code true} when the optional tycoonskills mod is installed. */
    public static boolean active() {
        if (loaded == null) {
            // ModList.get() is checked for null so an early call yields false rather than an
            // exception.
            loaded = ModList.get() != null
                    && ModList.get().isLoaded("tycoonskills");
        }
        return loaded;
    }

    /**
     * Whether {@code player} may use the voltage {@code tier}. {@code true}
     * for tier 0 or an unknown tier, for a null player, and whenever
     * tycoonskills is not installed.
     */
    public static boolean allowed(Player player, int tier) {
        // Every tier outside 1 to 3 is allowed, so index 0 and out-of-range tiers never reach the
        // bridge.
        if (!active() || player == null || tier <= 0 || tier >= TIER_ABILITY.length) {
            return true;
        }
        // Only reached once active() is true, so the tycoonskills classes are never touched
        // without the mod.
        return TycoonSkillsBridge.allowed(player, TIER_ABILITY[tier]);
    }
}
