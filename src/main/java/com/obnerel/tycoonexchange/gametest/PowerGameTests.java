package com.obnerel.tycoonexchange.gametest;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.Config;
import com.obnerel.tycoonexchange.power.Contract;
import com.obnerel.tycoonexchange.power.GridAccount;
import com.obnerel.tycoonexchange.power.GridAccounts;
import com.obnerel.tycoonexchange.power.GridConnectionBlockEntity;
import com.obnerel.tycoonexchange.power.LoadProfile;
import com.obnerel.tycoonexchange.power.PowerMarket;
import com.obnerel.tycoonexchange.power.PowerPrices;
import com.obnerel.tycoonexchange.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the power exchange. {@link PowerMarket#override} fixes the day
 * and the hour the tests look at.
 */
@GameTestHolder("tycoonexchange")
@PrefixGameTestTemplate(false)
public final class PowerGameTests {

    private static final String TEMPLATE = "empty";
    /** A winter day with an expensive evening. */
    private static final String DAY = "2023-01-17";
    private static final int HOUR = 18;

    private PowerGameTests() {}

    static GridConnectionBlockEntity place(GameTestHelper helper, AccountId owner) {
        return place(helper, owner, new BlockPos(1, 1, 1));
    }

    static GridConnectionBlockEntity place(GameTestHelper helper, AccountId owner, BlockPos rel) {
        helper.setBlock(rel, ModBlocks.GRID_CONNECTION.get());
        var be = (GridConnectionBlockEntity) helper.getBlockEntity(rel);
        be.setOwner(owner, "test");
        return be;
    }

    /** Cents per distributed FE at a price in $/MWh. */
    static double cents(double usdPerMwh) {
        // FE per kWh is 1.44e6, so $/MWh / 1000 gives dollars per kWh-equivalent scaled by the
        // multiplier, and * 100 turns dollars into cents before dividing down to one FE. For 100
        // $/MWh and a multiplier of 1 that is 100 * 100 / 1.44e6 ≈ 0.00694 cents per FE.
        return usdPerMwh / 1000.0 * Config.PRICE_MULTIPLIER.get() * 100.0 / PowerMarket.FE_PER_KWH;
    }

    /** Handling fee in cents per distributed FE. */
    static double sellFee(int tier) {
        // The configured fee is in dollars per kWh, so unlike cents() it is not divided by 1000;
        // fee and price can then be subtracted per FE.
        return Config.tierDouble(Config.TIER_SELL_FEE, tier)
                * Config.PRICE_MULTIPLIER.get() * 100.0 / PowerMarket.FE_PER_KWH;
    }

    /**
     * Feeds the grid for one tick, ticks and books, and returns the change of
     * the account balance.
     */
    static long sellOneTick(GameTestHelper helper, GridConnectionBlockEntity be,
                            AccountId acc, int fe) {
        MinecraftServer server = helper.getLevel().getServer();
        long before = MoneyAPI.balance(server, acc);
        // Simulated insert, so the energy counts against the connection's market this tick; a
        // refusal here would make the booked sum wrong, hence the check before ticking.
        int accepted = be.energy().receiveEnergy(fe, false);
        StockGameTests.check(accepted == fe, "accepted " + accepted + " of " + fe);
        // Tick before book: the tick turns the received energy into a pending amount and book then
        // moves whole cents to the account, so booking first would pay nothing.
        be.tick(helper.getLevel());
        be.book(server);
        // The difference is in cents and may be negative when a contract shortfall or a negative
        // price costs more than the feed-in earns.
        return MoneyAPI.balance(server, acc) - before;
    }

    // --- selling ----------------------------------------------------------------------------

    /**
     * A feed-in that is small next to the tier-3 market sells at the hour's
     * exchange price, less the handling fee.
     */
    @GameTest(template = TEMPLATE)
    public static void sellsAtHourPrice(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AccountId acc = StockGameTests.account(server, 0L);
        // Every test pins day and hour so prices and load are fixed; the finally block must clear
        // the override, or later tests would run at the same hour.
        PowerMarket.override(StockGameTests.day(DAY), HOUR);
        try {
            var be = place(helper, acc);
            be.configure(3, true, false, true);
            double eur = PowerPrices.eurPerMwh(StockGameTests.day(DAY), HOUR, 0);
            double spot = PowerPrices.usdPerMwh(StockGameTests.day(DAY), HOUR, 0);
            StockGameTests.check(PowerPrices.isReal(StockGameTests.day(DAY)),
                    DAY + " is not real exchange data");
            // The dollar price must be exactly the euro price times that day's rate, so the
            // expected sums below can use usdPerMwh alone.
            StockGameTests.check(Math.abs(spot
                            - eur * PowerPrices.usdPerEur(StockGameTests.day(DAY))) < 1.0e-6,
                    "dollar conversion");
            // The tolerances below assume a high, positive price; a cheap or negative hour would
            // make the relative error check meaningless.
            StockGameTests.check(eur > 100 && eur < 400,
                    DAY + " 18:00 should be an expensive winter evening, is " + eur);
            // Small next to the tier-3 market, so it sells at close to the
            // quoted price.
            long got = sellOneTick(helper, be, acc, 5_000_000);
            // 5 000 000 FE is tiny next to the tier-3 market, so the merit factor is close to 1
            // and a 0.1 % tolerance holds.
            double full = 5_000_000.0 * (cents(spot) - sellFee(3));
            StockGameTests.check(got > 0 && Math.abs(got - full) / full < 0.001,
                    "earned " + got + " cents, full price would be " + full);
        } finally {
            PowerMarket.override(null, null);
            GridAccounts.get(server).remove(acc);
        }
        helper.succeed();
    }

    /**
     * A large share of the market lowers the price it sells at, and nothing
     * beyond the market is taken.
     */
    @GameTest(template = TEMPLATE)
    public static void meritOrderAndCap(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AccountId acc = StockGameTests.account(server, 0L);
        PowerMarket.override(StockGameTests.day(DAY), HOUR);
        try {
            var be = place(helper, acc);
            be.configure(0, true, false, true);
            // The market is the tier's mean size scaled by the hour's load factor and rounded, so
            // a factor of 1.2 on a 1 000 000 FE market gives 1 200 000 FE.
            long market = Math.round(Config.tierLong(Config.TIER_MARKET, 0)
                    * LoadProfile.factor(StockGameTests.day(DAY), HOUR));
            StockGameTests.check(market == PowerMarket.market(0, StockGameTests.day(DAY), HOUR),
                    "market size");
            StockGameTests.check(LoadProfile.factor(StockGameTests.day(DAY), HOUR) > 1.1,
                    "a winter workday evening is not above the mean load");
            double spot = PowerPrices.usdPerMwh(StockGameTests.day(DAY), HOUR, 0);
            // Half the market feeds in: the price lands on
            // market * cents * (s - s^3/3) with s = 0.5.
            int half = (int) (market / 2);
            double s = (double) half / market;
            // Revenue is the integral of a price that falls as 1 - x^2 over the share sold. At s =
            // 0.5 that is 0.5 - 0.125/3 ≈ 0.4583 of the full-market value, while the fee is
            // charged on every FE.
            double expected = market * cents(spot) * (s - s * s * s / 3.0)
                    - half * sellFee(0);
            long got = sellOneTick(helper, be, acc, half);
            StockGameTests.check(Math.abs(got - expected) <= 1,
                    "half the market: " + got + ", expected " + expected);
            // ...and clearly below the full price for the same feed-in.
            double perFeFull = cents(spot) - sellFee(0);
            // At s = 0.5 the average price is 0.4583 / 0.5 ≈ 0.917 of the full price, so 0.93 sits
            // just above what the merit curve allows.
            StockGameTests.check(got < half * perFeFull * 0.93,
                    "a 50 % share did not lower the price: " + got + " vs "
                            + half * perFeFull);
            // A full market: the excess beyond it is refused.
            int accepted = be.energy().receiveEnergy(Integer.MAX_VALUE, false);
            // This only holds while market fits an int, which it does for tier 0 at this hour.
            StockGameTests.check(accepted == market,
                    "took " + accepted + " in a market of " + market);
            StockGameTests.check(be.energy().receiveEnergy(1, false) == 0,
                    "took more than the market");
            // The merit factor drops for a whole-market share and stays near 1
            // for a small one.
            StockGameTests.check(PowerMarket.meritFactor(1.0) < 0.67
                            && PowerMarket.meritFactor(0.03) > 0.999,
                    "merit factor");
        } finally {
            PowerMarket.override(null, null);
            GridAccounts.get(server).remove(acc);
        }
        helper.succeed();
    }

    /**
     * Delivering less than a contract asks for buys the rest at the balancing
     * price; a covered contract pays its price and the surplus sells on the
     * market. Past its end day the contract is gone.
     */
    @GameTest(template = TEMPLATE)
    public static void contractShortfallBuysBalancing(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // A starting balance, because the shortfall below is charged and makes the tick's change
        // negative.
        AccountId acc = StockGameTests.account(server, 10_000L);
        PowerMarket.override(StockGameTests.day(DAY), HOUR);
        try {
            var be = place(helper, acc);
            be.configure(0, true, false, true);
            be.addContract(new Contract(2, 10_000L, 80.0,
                    StockGameTests.day(DAY) + 30));
            double spot = PowerPrices.usdPerMwh(StockGameTests.day(DAY), HOUR, 0);
            // 4 000 FE of the contracted 10 000 land.
            long got = sellOneTick(helper, be, acc, 4_000);
            // Balancing costs twice the spot price or spot plus 100 $/MWh, whichever is higher, so
            // it stays costly in a cheap hour.
            double balancing = Math.max(2.0 * spot, spot + 100.0);
            // 4 000 FE are paid at the contract price and the 6 000 FE missing from 10 000 are
            // bought at the balancing price.
            double expected = 4_000.0 * cents(80.0) - 6_000.0 * cents(balancing);
            StockGameTests.check(Math.abs(got - expected) <= 1,
                    "contract tick: " + got + ", expected " + expected);
            StockGameTests.check(got < 0, "missing 60 % of a contract did not cost money");
            // Enough to cover the contract: 10 000 at the contract price, the
            // surplus sells on the market.
            long full = sellOneTick(helper, be, acc, 12_000);
            long market = PowerMarket.market(0, StockGameTests.day(DAY), HOUR);
            // Only the 2 000 FE beyond the contract reach the market, so the merit share is 2 000
            // / market, not 12 000 / market.
            double s = 2_000.0 / market;
            double expectedFull = 10_000.0 * cents(80.0)
                    + market * cents(spot) * (s - s * s * s / 3.0)
                    - 2_000.0 * sellFee(0);
            // The tolerance is 2, because the fraction of a cent left from the first tick is
            // carried into this booking.
            StockGameTests.check(Math.abs(full - expectedFull) < 2,
                    "covered tick (cent fractions carry over): " + full
                            + ", expected " + expectedFull);
            // Past the end day the contract is gone and, with selling off,
            // no power is taken.
            PowerMarket.override(StockGameTests.day(DAY) + 31, HOUR);
            be.configure(0, false, false, true);
            be.tick(helper.getLevel());
            StockGameTests.check(be.contracts().isEmpty(), "ended contract still there");
            StockGameTests.check(be.energy().receiveEnergy(1_000, false) == 0,
                    "takes power with selling off and no contract");
        } finally {
            PowerMarket.override(null, null);
            GridAccounts.get(server).remove(acc);
        }
        helper.succeed();
    }

    /**
     * At a negative price a connection set to stop takes nothing but what a
     * contract asks for; with the stop off, feeding in costs money.
     */
    @GameTest(template = TEMPLATE)
    public static void negativePrice(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The first hour below -20 EUR/MWh in 2020-2024.
        int negDay = -1, negHour = -1;
        // Searches day by day for a real negative hour rather than using a fixed date, so the test
        // follows the price data in use.
        outer:
        for (int d = StockGameTests.day("2020-01-01");
                d < StockGameTests.day("2025-01-01"); d++) {
            for (int h = 0; h < 24; h++) {
                if (PowerPrices.eurPerMwh(d, h, 0) < -20.0) {
                    negDay = d;
                    negHour = h;
                    break outer;
                }
            }
        }
        // A day index of 0 or less would mean no hour was found, because day() for dates from 2020
        // on is taken to be positive here.
        StockGameTests.check(negDay > 0, "no hour below -20 EUR/MWh in 2020-2024");
        AccountId acc = StockGameTests.account(server, 1_000L);
        PowerMarket.override(negDay, negHour);
        try {
            var be = place(helper, acc);
            // Set to stop: nothing is accepted at a negative price...
            be.configure(1, true, false, true);
            // With the stop on, the market share is closed at a negative price, and canReceive
            // reports the same, so pipes do not offer energy at all.
            StockGameTests.check(be.energy().receiveEnergy(100_000, false) == 0,
                    "fed in at a negative price although set to stop");
            StockGameTests.check(!be.energy().canReceive(), "says it can receive at a negative price");
            // ...while a contract is still served.
            be.addContract(new Contract(2, 5_000L, 50.0, negDay + 10));
            // A contract is still served while stopped; exactly its 5 000 FE are taken from the
            // offered 100 000.
            StockGameTests.check(be.energy().receiveEnergy(100_000, false) == 5_000,
                    "contract not served at a negative price");
            // This tick settles the contract's energy before the stop is turned off, so the next
            // tick sees only market feed-in.
            be.tick(helper.getLevel());
            be.configure(1, true, false, false);
            // With the stop off, feeding in at a negative price costs money.
            long got = sellOneTick(helper, be, acc, 505_000);
            StockGameTests.check(got < 0, "feeding in at a negative price cost nothing: " + got);
        } finally {
            PowerMarket.override(null, null);
            GridAccounts.get(server).remove(acc);
        }
        helper.succeed();
    }

    // --- buying -----------------------------------------------------------------------------

    @GameTest(template = TEMPLATE)
    public static void drawsAtHourPrice(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AccountId acc = StockGameTests.account(server, 100_000L);
        PowerMarket.override(StockGameTests.day(DAY), HOUR);
        try {
            var be = place(helper, acc);
            be.configure(1, false, true, true);
            long before = MoneyAPI.balance(server, acc);
            be.tick(helper.getLevel());
            // What is drawn per tick is the tier's power, capped by that hour's market.
            long power = Math.min(PowerMarket.tierPower(1),
                    PowerMarket.market(1, StockGameTests.day(DAY), HOUR));
            StockGameTests.check(be.buffer() == power,
                    "drew " + be.buffer() + " FE, tier power / market " + power);
            be.book(server);
            double spot = PowerPrices.usdPerMwh(StockGameTests.day(DAY), HOUR, 0);
            double fee = Config.tierDouble(Config.TIER_BUY_FEE, 1)
                    * Config.PRICE_MULTIPLIER.get() * 100.0 / PowerMarket.FE_PER_KWH;
            // Buying pays the price plus the buy fee per FE, unlike selling where the fee is
            // subtracted; the sum is truncated to whole cents.
            long expected = (long) (power * (cents(spot) + fee));
            long paid = before - MoneyAPI.balance(server, acc);
            StockGameTests.check(Math.abs(paid - expected) <= 1,
                    "paid " + paid + ", expected " + expected);
            // The drawn energy is given out again to machines that extract it; 1 000 000 FE must
            // be within one tick's draw at tier 1.
            StockGameTests.check(be.energy().extractEnergy(1_000_000, false) == 1_000_000,
                    "drawn energy not given out");
        } finally {
            PowerMarket.override(null, null);
            GridAccounts.get(server).remove(acc);
        }
        helper.succeed();
    }

    // --- tiers and contracts ----------------------------------------------------------------

    @GameTest(template = TEMPLATE)
    public static void tiersAndOffers(GameTestHelper helper) {
        // Each tier must be strictly larger in power, market and upgrade cost than the one below;
        // the number of contracts may stay the same.
        for (int t = 1; t < 4; t++) {
            StockGameTests.check(PowerMarket.tierPower(t) > PowerMarket.tierPower(t - 1),
                    "tier " + t + " power");
            StockGameTests.check(PowerMarket.tierMarket(t) > PowerMarket.tierMarket(t - 1),
                    "tier " + t + " market");
            StockGameTests.check(PowerMarket.upgradeCost(t) > PowerMarket.upgradeCost(t - 1),
                    "tier " + t + " price");
            StockGameTests.check(PowerMarket.tierContracts(t) >= PowerMarket.tierContracts(t - 1),
                    "tier " + t + " contracts");
        }
        // The top tier's market is Germany's 63 GW.
        StockGameTests.check(PowerMarket.tierMarket(3) == 1_260_000_000L,
                "Germany is not 63 GW = 1.26 bn FE/t");
        // Offers: three, the same within the week, and not the same a week later.
        long pos = 407704153280L;
        int d = StockGameTests.day(DAY);
        var a = PowerMarket.offers(42L, pos, 1, d);
        // Offers are fixed for a week: the day after still shows the same size and kind in each
        // slot.
        var b = PowerMarket.offers(42L, pos, 1, d + 1);
        var c = PowerMarket.offers(42L, pos, 1, d + 7);
        StockGameTests.check(a.size() == 3, "offers: " + a.size());
        for (int i = 0; i < 3; i++) {
            StockGameTests.check(a.get(i).size() == b.get(i).size()
                            && a.get(i).kind() == b.get(i).kind(), "offers changed within a week");
            double share = (double) a.get(i).size() / PowerMarket.tierMarket(1);
            // Each offer is about 2 % to 12 % of the tier-1 market, with a little slack at both
            // ends.
            StockGameTests.check(share >= 0.019 && share <= 0.121, "offer size " + share + " of the market");
            StockGameTests.check(a.get(i).price() > PowerMarket.average30(d, 42L),
                    "offer not above the exchange average");
        }
        boolean differs = false;
        for (int i = 0; i < 3; i++) {
            // Only one slot has to change a week later, because slots can repeat by chance.
            differs |= a.get(i).size() != c.get(i).size() || a.get(i).kind() != c.get(i).kind();
        }
        StockGameTests.check(differs, "next week has the same offers");
        helper.succeed();
    }

    // --- accounts ---------------------------------------------------------------------------

    /**
     * The owner of a connection has one account for the power grid: it holds
     * his contracts and his share of the market. Two of his blocks therefore
     * share one market, and a connection of someone else sells against its
     * own market.
     */
    @GameTest(template = TEMPLATE)
    public static void marketPerOwnerAccount(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AccountId acc = StockGameTests.account(server, 0L);
        AccountId other = StockGameTests.account(server, 0L);
        PowerMarket.override(StockGameTests.day(DAY), HOUR);
        try {
            var a = place(helper, acc, new BlockPos(1, 1, 1));
            var b = place(helper, acc, new BlockPos(3, 1, 3));
            var c = place(helper, other, new BlockPos(1, 1, 3));
            // Tier 0 with selling on for all three, so they share or split markets only by owner.
            for (var be : List.of(a, b, c)) be.configure(0, true, false, true);
            long market = PowerMarket.market(0, StockGameTests.day(DAY), HOUR);
            // The first connection takes half the market...
            int half = (int) (market / 2);
            StockGameTests.check(a.energy().receiveEnergy(half, false) == half,
                    "first connection did not take half the market");
            // ...the second has only the half that is left: the market belongs
            // to the account, not to the block.
            int second = b.energy().receiveEnergy(Integer.MAX_VALUE, false);
            StockGameTests.check(second == market - half,
                    "second connection of the same owner took " + second
                            + ", left in the shared market " + (market - half));
            StockGameTests.check(!b.energy().canReceive() && !a.energy().canReceive(),
                    "shared market full, but a connection still takes power");
            // A connection of somebody else still sells against its own market.
            StockGameTests.check(c.energy().receiveEnergy(half, false) == half,
                    "another owner's market was filled by someone else");
            // Both blocks tick, then one booking pays the owner for the whole
            // shared market.
            long before = MoneyAPI.balance(server, acc);
            a.tick(helper.getLevel());
            b.tick(helper.getLevel());
            a.book(server);
            long got = MoneyAPI.balance(server, acc) - before;
            double spot = PowerPrices.usdPerMwh(StockGameTests.day(DAY), HOUR, 0);
            // Both blocks together fill the owner's whole market, s = 1, so the merit integral is
            // 1 - 1/3 = 2/3, and one booking pays for both.
            double whole = market * cents(spot) * (2.0 / 3.0)
                    - market * sellFee(0);
            StockGameTests.check(Math.abs(got - whole) <= 1,
                    "two connections, one market: " + got + ", expected " + whole);
            // The other owner sold half of his own market.
            long otherBefore = MoneyAPI.balance(server, other);
            c.tick(helper.getLevel());
            c.book(server);
            double s = (double) half / market;
            double otherExpected = market * cents(spot) * (s - s * s * s / 3.0)
                    - half * sellFee(0);
            long otherGot = MoneyAPI.balance(server, other) - otherBefore;
            StockGameTests.check(Math.abs(otherGot - otherExpected) <= 1,
                    "other owner: " + otherGot + ", expected " + otherExpected);
            // A contract added on one block belongs to the owner's account.
            a.addContract(new Contract(2, 1_000L, 80.0,
                    StockGameTests.day(DAY) + 30));
            // The contract is added through block a but is visible on block b, while the other
            // owner's block has none.
            StockGameTests.check(b.contracts().size() == 1 && c.contracts().isEmpty(),
                    "contracts are not per account");
            // With selling off, the second block still takes power for the
            // account's contract.
            b.tick(helper.getLevel());
            b.configure(0, false, false, true);
            // With selling off, only the contract's 1 000 FE are taken.
            StockGameTests.check(b.energy().receiveEnergy(5_000, false) == 1_000,
                    "second block does not serve the account's contract");
        } finally {
            PowerMarket.override(null, null);
            // Accounts live in saved data, not on the blocks, so the test
            // accounts must not stay behind.
            GridAccounts.get(server).remove(acc);
            GridAccounts.get(server).remove(other);
        }
        helper.succeed();
    }

    // --- save / load ------------------------------------------------------------------------

    @GameTest(template = TEMPLATE)
    public static void gridSaveAndLoad(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AccountId acc = StockGameTests.account(server, 1_000L);
        PowerMarket.override(StockGameTests.day(DAY), HOUR);
        try {
            var be = place(helper, acc);
            be.configure(2, true, true, false);
            be.addContract(new Contract(0, 123_000L, 91.5,
                    StockGameTests.day(DAY) + 200));
            be.energy().receiveEnergy(200_000, false);
            be.tick(helper.getLevel());
            be.book(server);

            // The block carries no account data — it lives in the grid
            // account's saved data.
            var tag = be.saveWithFullMetadata(server.registryAccess());
            // Contracts and pending money must not be written to the block tag, or they would be
            // counted twice alongside the account.
            StockGameTests.check(!tag.contains("contracts") && !tag.contains("pending"),
                    "block still saves account data");
            var loaded = BlockEntity.loadStatic(be.getBlockPos(), be.getBlockState(),
                    tag, server.registryAccess());
            StockGameTests.check(loaded instanceof GridConnectionBlockEntity, "did not load");
            var l = (GridConnectionBlockEntity) loaded;
            StockGameTests.check(l.tier() == 2 && acc.equals(l.owner()), "tier/owner lost");
            StockGameTests.check(l.buffer() == be.buffer(), "buffer lost");

            // Saving the loaded block again gives the same tag.
            StockGameTests.check(l.saveWithFullMetadata(server.registryAccess()).equals(tag),
                    "a second save differs from the first");

            // The account round-trips through the grid saved data.
            GridAccount a = be.account();
            // Round-trips the account through a fresh tag, so the check reads what was written and
            // not the live object.
            var data = GridAccounts.get(server).save(new CompoundTag(), server.registryAccess());
            GridAccount r = GridAccounts.load(data, server.registryAccess()).find(acc);
            StockGameTests.check(r != null, "account not saved");
            StockGameTests.check(r.contracts().size() == 1
                            && r.contracts().get(0).size() == 123_000
                            && r.contracts().get(0).kind() == 0
                            && r.contracts().get(0).price() == 91.5
                            && r.contracts().get(0).endDay() == StockGameTests.day(DAY) + 200,
                    "contract lost");
            StockGameTests.check(r.totalEarned() == a.totalEarned()
                            && r.totalSpent() == a.totalSpent()
                            && Math.abs(r.pending() - a.pending()) < 1.0e-9,
                    "money totals lost");
        } finally {
            PowerMarket.override(null, null);
            // The test's account must not stay in the world's saved data.
            GridAccounts.get(server).remove(acc);
        }
        helper.succeed();
    }

    /** Old block data with contracts and money migrates onto the owner's account. */
    @GameTest(template = TEMPLATE)
    public static void oldBlockMigrates(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AccountId acc = StockGameTests.account(server, 0L);
        PowerMarket.override(StockGameTests.day(DAY), HOUR);
        try {
            var be = place(helper, acc);
            // An old block: contracts and money in the block tag.
            var old = be.saveWithoutMetadata(server.registryAccess());
            var list = new ListTag();
            var c = new CompoundTag();
            c.putString("kind", "factory");
            c.putLong("size", 7_000);
            c.putDouble("price", 70.0);
            c.putInt("endDay", StockGameTests.day(DAY) + 100);
            list.add(c);
            old.put("contracts", list);
            // Pending is a fraction of a cent; totals and the stats day complete what an older
            // block tag carried.
            old.putDouble("pending", 250.0);
            old.putLong("totalEarned", 5_000);
            old.putLong("totalSpent", 1_000);
            old.putInt("statsDay", StockGameTests.day(DAY));
            be.loadWithComponents(old, server.registryAccess());

            // After loading, the old data is kept under "legacy" until it has
            // been handed to the account.
            var waiting = be.saveWithoutMetadata(server.registryAccess());
            StockGameTests.check(waiting.contains("legacy"), "old data dropped before it was handed over");

            // Reading the account brings the block's contracts over first —
            // also without the connection ever being ticked.
            List<Contract> got = be.contracts();
            // The kind string "factory" is read as kind 1.
            StockGameTests.check(got.size() == 1 && got.get(0).kind() == 1
                            && got.get(0).size() == 7_000,
                    "contract not moved to the account: " + got);
            GridAccount a = be.account();
            StockGameTests.check(a.totalEarned() == 5_000 && a.totalSpent() == 1_000
                            && Math.abs(a.pending() - 250.0) < 1.0e-9,
                    "money not moved");
            // And the block carries no account data any longer.
            var now = be.saveWithoutMetadata(server.registryAccess());
            StockGameTests.check(!now.contains("legacy") && !now.contains("contracts"),
                    "old data still in the block");
            // A second migration must not duplicate anything.
            be.contracts();
            // After the handover the legacy data is gone, so a second read finds nothing to move.
            StockGameTests.check(a.contracts().size() == 1, "contract moved twice");
        } finally {
            PowerMarket.override(null, null);
            GridAccounts.get(server).remove(acc);
        }
        helper.succeed();
    }
}
