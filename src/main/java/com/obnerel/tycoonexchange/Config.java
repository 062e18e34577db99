/*
 * Defines the mod's NeoForge config spec in two sections: "stocks" for broker fees, leverage,
 * margin thresholds and market impact, and "power" for the grid price factor, per-tier limits,
 * fees and supply contracts. The static block fills every field through one shared builder, and
 * SPEC is built only after both sections are closed. Per-tier list values are read through
 * tierLong and tierDouble, which fall back to the built-in defaults when a user list is shorter
 * than the requested tier.
 */
package com.obnerel.tycoonexchange;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Fee, leverage and price parameters of the Tycoon Exchange. */
public final class Config {

    /**
     * Shared by the whole static block: each define call lands in whichever section is open at
     * that moment, so the order of push, define and pop calls decides the key paths.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // --- Broker terminal -----------------------------------------------------------

    public static final ModConfigSpec.DoubleValue COMMISSION_RATE;

    /**
     * Example: at the default rate of 0.001, rate times order value only reaches the 100-cent
     * default floor at an order of 100,000 cents.
     */
    public static final ModConfigSpec.LongValue MIN_COMMISSION;

    /**
     * Range 1 to 20, default 5; a value of 1 allows no borrowed money.
     */
    public static final ModConfigSpec.IntValue MAX_LEVERAGE;

    public static final ModConfigSpec.DoubleValue MARGIN_INTEREST;

    public static final ModConfigSpec.DoubleValue BORROW_FEE;

    /**
     * A share of the position value, 0 to 0.9; defaults put the warning at 15 % and forced closing
     * at 10 % equity.
     */
    public static final ModConfigSpec.DoubleValue MAINTENANCE_MARGIN;

    public static final ModConfigSpec.DoubleValue MARGIN_CALL;

    public static final ModConfigSpec.DoubleValue IMPACT;

    /**
     * Decay per calendar day compounds: 0.7 squared is 0.49, about half left after two days, and
     * 0.7 to the seventh is about 0.08, so roughly 92 % is gone after a week.
     */
    public static final ModConfigSpec.DoubleValue IMPACT_DECAY;

    // --- Energy grid ----------------------------------------------------------------

    public static final ModConfigSpec.DoubleValue PRICE_MULTIPLIER;

    /** Average market size each tier sells into, in FE per tick. */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> TIER_MARKET;

    /** FE per tick a connection can take in and draw, per tier. */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> TIER_POWER;

    /** Cents for the upgrade TO each tier; the first entry is the block itself. */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> TIER_UPGRADE_COST;

    /** Grid fees and levies on power drawn from the grid, real dollars per kWh, per tier. */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> TIER_BUY_FEE;

    /** Fee on power sold at the exchange, real dollars per kWh, per tier. */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> TIER_SELL_FEE;

    /**
     * An integer count per tier; the validator accepts any number whose int value is zero or more.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> TIER_CONTRACTS;

    public static final ModConfigSpec.IntValue CONTRACT_DAYS;

    /**
     * Example with the defaults: at 30 $/MWh the charge is max(2 x 30 = 60, 30 + 100 = 130) = 130;
     * at 200 $/MWh it is max(400, 300) = 400.
     */
    public static final ModConfigSpec.DoubleValue BALANCING_FACTOR;

    public static final ModConfigSpec.DoubleValue BALANCING_ADD;

    /**
     * Holds both sections; assigned only after the last pop, then registered by the mod
     * constructor as a COMMON config.
     */
    public static final ModConfigSpec SPEC;

    static {
        // Opens the "stocks" section; every value defined until the matching pop gets a key under
        // it.
        BUILDER.comment("Broker terminal: fees, leverage, short selling, market impact.").push("stocks");

        COMMISSION_RATE = BUILDER
                .comment("Broker commission per order, as a share of the order value (0.001 = 0.1 %).")
                .defineInRange("commissionRate", 0.001, 0.0, 0.1);

        MIN_COMMISSION = BUILDER
                .comment("Smallest commission per order, in cents.")
                .defineInRange("minCommission", 100L, 0L, 1_000_000L);

        MAX_LEVERAGE = BUILDER
                .comment("Highest leverage the terminal offers (long and short). 1 = no leverage at all.")
                .defineInRange("maxLeverage", 5, 1, 20);

        MARGIN_INTEREST = BUILDER
                .comment("Yearly interest on the broker's loan of a leveraged long position "
                        + "(0.08 = 8 % a year, charged daily).")
                .defineInRange("marginInterest", 0.08, 0.0, 1.0);

        BORROW_FEE = BUILDER
                .comment("Yearly fee for borrowed shares of a short position, on their current value "
                        + "(charged daily).")
                .defineInRange("borrowFee", 0.03, 0.0, 1.0);

        MAINTENANCE_MARGIN = BUILDER
                .comment("A position whose equity falls below this share of its value is closed by "
                        + "force (Zwangsaufloesung).")
                .defineInRange("maintenanceMargin", 0.10, 0.0, 0.9);

        MARGIN_CALL = BUILDER
                .comment("Below this share the terminal warns (Nachschuss-Aufforderung); "
                        + "must be above maintenanceMargin.")
                .defineInRange("marginCall", 0.15, 0.0, 0.95);

        IMPACT = BUILDER
                .comment("Market impact: an order of one full day's real volume moves the price by this "
                        + "much (log scale, 0.1 = about 10 %).",
                        "Linear in the order size, so splitting an order changes nothing.")
                .defineInRange("impact", 0.1, 0.0, 10.0);

        IMPACT_DECAY = BUILDER
                .comment("Share of a price displacement that is left after one calendar day "
                        + "(0.7: half gone after two days, 90 % after a week).")
                .defineInRange("impactDecay", 0.7, 0.0, 1.0);

        // Closes "stocks" so the power values do not nest inside it.
        BUILDER.pop();

        BUILDER.comment("Grid connection: selling and buying power at the German day-ahead price.").push("power");

        // Scale check: 1 kWh is 1,440,000 FE, so a connection moving 60,000 FE per tick passes one
        // kWh every 24 ticks.
        PRICE_MULTIPLIER = BUILDER
                .comment("Game factor on every power price and fee. 1 = the real price of the real energy "
                        + "(1 kWh = 1,440,000 FE),",
                        "which is next to nothing for the energy amounts of Minecraft. "
                        + "KONZEPT.md has the numbers.")
                .defineInRange("priceMultiplier", 40.0, 0.0, 100_000.0);

        // Only numbers with a positive long value pass; a newly added entry defaults to 40,000. At
        // 50 W per FE/t, 40,000 FE/t is 2,000,000 W, the 2 MW local grid.
        TIER_MARKET = BUILDER
                .comment("Average size of the market each tier sells into, FE per tick (1 FE/t = 50 W): "
                        + "local grid ~2 MW,",
                        "small town ~50 MW, region ~2 GW, Germany ~63 GW. "
                        + "The hour's size follows the real German load profile.")
                .defineList("tierMarket", List.of(40_000L, 1_000_000L, 40_000_000L, 1_260_000_000L),
                        () -> 40_000L, o -> o instanceof Number n && n.longValue() > 0);

        // Capped at Integer.MAX_VALUE so each entry fits an int; the largest default,
        // 1,900,000,000, stays just under 2,147,483,647.
        TIER_POWER = BUILDER
                .comment("FE per tick a connection can take in AND draw, per tier: low, medium, high, "
                        + "extra-high voltage.")
                .defineList("tierPower", List.of(60_000L, 1_500_000L, 60_000_000L, 1_900_000_000L),
                        () -> 60_000L, o -> o instanceof Number n
                                && n.longValue() > 0 && n.longValue() <= Integer.MAX_VALUE);

        // Entries must be zero or more; index 0 is kept only so list positions match tier numbers.
        TIER_UPGRADE_COST = BUILDER
                .comment("Price in cents of the upgrade TO each tier (the first is the block itself and "
                        + "is ignored).")
                .defineList("tierUpgradeCost", List.of(0L, 5_000_000L, 500_000_000L, 50_000_000_000L),
                        () -> 0L, o -> o instanceof Number n && n.longValue() >= 0);

        // Doubles zero or more; a newly added entry defaults to 0.10.
        TIER_BUY_FEE = BUILDER
                .comment("Grid fees and levies on power DRAWN from the grid, real dollars per kWh, per "
                        + "tier (times priceMultiplier).")
                .defineList("tierBuyFee", List.of(0.12, 0.05, 0.02, 0.008),
                        () -> 0.10, o -> o instanceof Number n && n.doubleValue() >= 0);

        // Doubles zero or more; a newly added entry defaults to 0.01.
        TIER_SELL_FEE = BUILDER
                .comment("Fee on power SOLD at the exchange, real dollars per kWh, per tier "
                        + "(times priceMultiplier).")
                .defineList("tierSellFee", List.of(0.006, 0.004, 0.002, 0.001),
                        () -> 0.01, o -> o instanceof Number n && n.doubleValue() >= 0);

        TIER_CONTRACTS = BUILDER
                .comment("How many supply contracts a connection can hold at once, per tier.")
                .defineList("tierContracts", List.of(2, 3, 4, 5), () -> 2,
                        o -> o instanceof Number n && n.intValue() >= 0);

        // Range 1 to 36,500 days, default 365.
        CONTRACT_DAYS = BUILDER
                .comment("Calendar days a supply contract runs (fixed price for that long).")
                .defineInRange("contractDays", 365, 1, 36_500);

        BALANCING_FACTOR = BUILDER
                .comment("Balancing energy for a contract hour you do not cover: "
                        + "max(factor x exchange price, exchange price + balancingAdd).")
                .defineInRange("balancingFactor", 2.0, 1.0, 100.0);

        BALANCING_ADD = BUILDER
                .comment("See balancingFactor; real dollars per MWh.")
                .defineInRange("balancingAdd", 100.0, 0.0, 100_000.0);

        // Closes "power" before the spec is built.
        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    /**
     * Holds only static members, so no instances are made.
     */
    private Config() {
    }

    /** A per-tier long from a config list, falling back to the defaults past the list's end. */
    public static long tierLong(ModConfigSpec.ConfigValue<List<? extends Number>> value, int tier) {
        // longValue truncates, so a fractional entry such as 0.12 comes back as 0.
        return tierNumber(value, tier).longValue();
    }

    /** A per-tier double from a config list, falling back to the defaults past the list's end. */
    public static double tierDouble(ModConfigSpec.ConfigValue<List<? extends Number>> value, int tier) {
        return tierNumber(value, tier).doubleValue();
    }

    /**
     * The tier must be zero or more, as it indexes both lists directly.
     */
    private static Number tierNumber(ModConfigSpec.ConfigValue<List<? extends Number>> value, int tier) {
        // A user list shorter than the tier falls back to the defaults, clamped to their last entry.
        List<? extends Number> list = value.get();
        // The user's own entry wins whenever the list reaches this tier.
        if (tier < list.size()) {
            return list.get(tier);
        }

        List<? extends Number> def = value.getDefault();
        // Example: with a user list of two entries and tier 3, the four-entry default list gives
        // index 3; a tier of 7 is clamped to index 3, the last default.
        return def.get(Math.min(tier, def.size() - 1));
    }
}
