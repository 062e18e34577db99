package com.obnerel.tycoonexchange.power;

import com.obnerel.money.api.AccountId;
import com.obnerel.tycooncalendar.api.CalendarAPI;
import com.obnerel.tycoonexchange.Config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * What the grid sells and buys for. One price - the spot curve - for both directions. The
 * merit-order curve is the heart of it: the first kilowatt hours on the exchange sell at full
 * level, every additional one sinks (a quadratic path) - dumping a large share of the market at
 * once drives the price down.
 *
 * Units: the economy runs on euro cents; spot prices are given in USD/MWh.
 */
public final class PowerMarket {
    /** FE in one kilowatt hour. */
    public static final long FE_PER_KWH = 1_440_000L;
    public static final int TIERS = 4;
    private static final String[] TIER_KEYS = {"low", "medium", "high", "extra_high"};

    private static volatile int[] override; // {day, hour} during a rehearsal, null = the clock
    public static final int CANCEL_DAYS = 30;

    private PowerMarket() {
    }

    /** Shift the whole market clock; null = back to the clock. */
    public static void override(Integer day, Integer hour) {
        // Only day decides: a non-null day with a null hour fails when hour is unboxed.
        override = day == null ? null : new int[]{day, hour};
    }

    /** Current {day, hour} - from the CalendarAPI clock, or from a running rehearsal. */
    public static int[] now(Level level) {
        int[] o = override;
        if (o != null) {
            // The override array is returned as it is, shared with every caller, so callers must
            // not write to it.
            return o;
        }
        return new int[]{(int) CalendarAPI.today(level).toEpochDay(), hour(level.getDayTime())};
    }

    /** The market hour of a world time: day time 0 is 6 o'clock. */
    public static int hour(long dayTime) {
        // Day time 0 is 06:00, so 6000 ticks are added first; for example day time 18000 gives
        // (24000 mod 24000) / 1000 = hour 0, midnight. floorMod keeps negative times in 0..23.
        long t = Math.floorMod(dayTime + 6000L, 24000L);
        return (int) (t / 1000L);
    }

    /** The overworld seed of the server, 0 without a server. */
    public static long seed(Level level) {
        return level.getServer() != null ? level.getServer().overworld().getSeed() : 0L;
    }

    /** What 1 FE costs in eurocents at this USD price. */
    public static double centsPerFe(double usdPerMwh) {
        // USD/MWh to cents per FE: divide by 1000 to get per kWh, apply the multiplier, times 100
        // for cents, divide by FE per kWh. At 100 USD/MWh and multiplier 1 that is 10 cents per
        // 1,440,000 FE.
        return usdPerMwh / 1000.0 * Config.PRICE_MULTIPLIER.get() * 100.0 / FE_PER_KWH;
    }

    /** The demand of a market hour on the exchange: the tier's market scaled by the load profile. */
    public static long market(int tier, int day, int hour) {
        // At least 1, so the market share computed from it never divides by zero.
        return Math.max(1L, Math.round(Config.tierLong(Config.TIER_MARKET, tier) * LoadProfile.factor(day, hour)));
    }

    /**
     * The proceeds of one exchange hour in cents - the integral of the merit-order curve
     * spot*(1-x*x) over the filled share of the market, minus the sell fee.
     */
    public static double exchangeCents(long fe, long market, double spot, int tier) {
        if (fe <= 0 || market <= 0) {
            return 0.0;
        }
        // s is the filled share of the market, capped at 1: FE beyond the market earn no gross
        // proceeds but still pay the fee.
        double s = Math.min(1.0, (double) fe / market);
        // Integral of (1 - x^2) from 0 to s is s - s^3/3; a full market (s = 1) earns two thirds
        // of market times full price.
        double gross = market * centsPerFe(spot) * (s - s * s * s / 3.0);
        double fee = fe * Config.tierDouble(Config.TIER_SELL_FEE, tier) * Config.PRICE_MULTIPLIER.get() * 100.0 / FE_PER_KWH;
        return gross - fee;
    }

    /** Average share of the FULL level that still applies once a fraction {@code s} of the market is filled. */
    public static double meritFactor(double s) {
        s = Math.max(0.0, Math.min(1.0, s));
        // The average of (1 - x^2) over 0..s is 1 - s^2/3, so s = 0.5 keeps about 92 % of the full
        // level.
        return s <= 0.0 ? 1.0 : 1.0 - s * s / 3.0;
    }

    /** What 1 FE drawn from the grid costs in eurocents at this USD price - spot price plus buy fee. */
    public static double drawCentsPerFe(double usdPerMwh, int tier) {
        // A negative spot is floored at 0 for buying, so drawing never pays out; the buy fee is
        // always added on top.
        return centsPerFe(Math.max(0.0, usdPerMwh)) + Config.tierDouble(Config.TIER_BUY_FEE, tier)
                * Config.PRICE_MULTIPLIER.get() * 100.0 / FE_PER_KWH;
    }

    /** The balancing price: the higher of spot times factor and spot plus surcharge, at least 0. */
    public static double balancingPrice(double usdPerMwh) {
        return Math.max(0.0, Math.max(
                usdPerMwh * Config.BALANCING_FACTOR.get(),
                usdPerMwh + Config.BALANCING_ADD.get()));
    }

    /** What cancelling a contract on {@code today} costs, in eurocents, for up to CANCEL_DAYS remaining days. */
    public static long cancelFee(Contract c, double usdPerMwhNow, int today) {
        int days = Math.max(0, Math.min(CANCEL_DAYS, c.endDay - today));
        // The per-MWh penalty is the balancing markup over a non-negative spot, never less than
        // BALANCING_ADD.
        double perMwh = Math.max(Config.BALANCING_ADD.get(), balancingPrice(usdPerMwhNow) - Math.max(0.0, usdPerMwhNow));
        // Contract size is FE per tick, so the volume is size times ticks per day times the
        // remaining days, at most CANCEL_DAYS.
        double fe = c.size * CalendarAPI.ticksPerDay() * days;
        return Math.round(fe * centsPerFe(perMwh));
    }

    /** A tier's power from the config. */
    public static long tierPower(int tier) {
        return Config.tierLong(Config.TIER_POWER, tier);
    }

    /** A tier's exchange market size in FE, before the load profile. */
    public static long tierMarket(int tier) {
        return Config.tierLong(Config.TIER_MARKET, tier);
    }

    public static int tierContracts(int tier) {
        return (int) Config.tierLong(Config.TIER_CONTRACTS, tier);
    }

    public static long upgradeCost(int tier) {
        return Config.tierLong(Config.TIER_UPGRADE_COST, tier);
    }

    public static Component tierName(int tier) {
        // The tier is clamped, so an out-of-range tier shows the nearest name and never throws.
        return Component.translatable("tycoonexchange.tier." + TIER_KEYS[Math.max(0, Math.min(TIERS - 1, tier))]);
    }

    // ---- Futures market ------------------------------------------------

    /**
     * The average spot price of the 30 days BEFORE {@code day} (USD/MWh).
     */
    public static double average30(int day, long seed) {
        double sum = 0.0;
        for (int d = day - 30; d < day; d++) {
            for (int h = 0; h < 24; h++) {
                sum += PowerPrices.usdPerMwh(d, h, seed);
            }
        }
        // 720 = 30 days times 24 hours.
        return sum / 720.0;
    }

    /**
     * The contract offers of the week containing {@code day}, deterministic from the world seed,
     * grid owner and tier - whoever looks at their grid twice in the same week sees the same offers.
     */
    public static List<Contract> offers(long seed, AccountId owner, int tier, int day) {
        // Without an owner the salt is 0, so every unowned grid of a tier sees the same offers.
        return offers(seed, owner == null ? 0L : owner.id().getMostSignificantBits()
                ^ owner.id().getLeastSignificantBits() ^ owner.namespace().hashCode(), tier, day);
    }

    /** Offers for a raw owner salt. */
    public static List<Contract> offers(long seed, long place, int tier, int day) {
        List<Contract> out = new ArrayList<>();
        // The +3 shifts the week boundary so that every day in one seven-day block, from floorDiv
        // boundary to boundary, shares a week number and thus its offers; floorDiv keeps negative
        // days in order.
        int week = Math.floorDiv(day + 3, 7);
        // A floor of 20 USD/MWh keeps contract prices from falling to or below zero in cheap
        // stretches.
        double avg = Math.max(20.0, average30(day, seed));
        long market = tierMarket(tier);
        for (int i = 0; i < 3; i++) {
            long h = mix(seed ^ place * 0x9E3779B97F4A7C15L ^ week * 0xD1B54A32D192ED03L
                    ^ (i + 1L) * 0x94D049BB133111EBL ^ tier);
            int kind = Math.floorMod(h, Contract.KINDS.length);
            // 16 bits of the hash give a share of 2 % to 12 % of the tier market.
            double share = 0.02 + 0.10 * ((h >>> 20) & 0xFFFFL) / 65535.0;
            long size = roundNice(Math.round(market * share));
            double price = Math.round(avg * Contract.PREMIUM[kind] * 100.0) / 100.0;
            out.add(new Contract(kind, size, price, day + Config.CONTRACT_DAYS.get()));
        }
        return out;
    }

    /** Rounds the contract size down to two significant digits - exact figures signal a fake level of precision. */
    static long roundNice(long v) {
        if (v < 100) {
            // Sizes below 100 are kept as they are, but never below 1.
            return Math.max(1, v);
        }
        long p = 1;
        for (; v / p >= 100; p *= 10) {
            // smallest power of ten that leaves two digits
        }
        // For example 12,345 gives p = 1000 and 12,000.
        return v / p * p;
    }

    /** Stafford's variant 13 bit mixer. */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
