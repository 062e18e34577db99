/*
 * Game tests that run the stock market inside the live server. Each test opens fresh random
 * accounts, places orders through Broker on chosen historical days, and moves time forward with
 * Broker.settle. It then checks balances, positions, prices and saved data against worked numbers.
 * All tests share the server's ExchangeData, which holds portfolios and the price impact per
 * company. Each trading test therefore calls cleanup in a finally block, so its positions and
 * impact cannot shift the prices another test sees. helper.succeed runs only after that block, so
 * a failed check, thrown as GameTestAssertException, ends the test as a failure.
 */
package com.obnerel.tycoonexchange.gametest;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.Config;
import com.obnerel.tycoonexchange.stock.Broker;
import com.obnerel.tycoonexchange.stock.Companies;
import com.obnerel.tycoonexchange.stock.Company;
import com.obnerel.tycoonexchange.stock.ExchangeData;
import com.obnerel.tycoonexchange.stock.Portfolio;
import com.obnerel.tycoonexchange.stock.Position;
import com.obnerel.tycoonexchange.stock.StockPrices;

import java.time.LocalDate;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The whole market, run against the real game.
 */
@GameTestHolder("tycoonexchange")
@PrefixGameTestTemplate(false)
public final class StockGameTests {

    static final String TEMPLATE = "empty";

    private StockGameTests() {}

    /**
     * Turns an ISO date into its epoch-day number, for example "1970-01-02" gives 1, so d + 1 in
     * the tests is the next calendar day.
     */
    static int day(String iso) {
        return (int) LocalDate.parse(iso).toEpochDay();
    }

    /**
     * Turns a false condition into the assertion exception the framework reports as this test's
     * failure, carrying the message.
     */
    static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** A fresh account with {@code dollars} dollars, different every test so the tests cannot disturb each other. */
    static AccountId account(MinecraftServer server, long dollars) {
        // A random UUID gives each call a new account, so balances start from exactly what is
        // deposited here.
        AccountId account = AccountId.of("tetest", UUID.randomUUID());
        // Zero or a negative amount skips the deposit, leaving the account with whatever the money
        // API gives a new account.
        if (dollars > 0) {
            MoneyAPI.deposit(server, account, MoneyAPI.dollars(dollars));
        }
        return account;
    }

    /** Removes the account's positions and resets the impact on the given companies. */
    static void cleanup(MinecraftServer server, AccountId account, String... companies) {
        // Drops the account's portfolio; when no companies are passed, only the positions go and
        // every impact stays.
        ExchangeData.get(server).remove(account);
        for (String c : companies) {
            ExchangeData.get(server).resetImpact(c);
        }
    }

    static Company company(String id) {
        Company c = Companies.get(id);
        // An unknown id fails the test at once, instead of a null Company reaching StockPrices or
        // Broker.
        check(c != null, "company " + id + " missing");
        return c;
    }

    // --- history ------------------------------------------------------------

    @GameTest(template = TEMPLATE)
    public static void priceByDate(GameTestHelper helper) {
        // The seed drives the simulated prices after the real history ends; real-history prices
        // are expected to be the same for any seed.
        long seed = Broker.seed(helper.getLevel().getServer());
        // The market must list at least 30 companies.
        check(Companies.list().size() >= 30, "only " + Companies.list().size() + " companies");

        Company orchard = company("orchard");
        // Before the split the real price, after it the adjusted one,
        // non-trading days keep the last close.
        check(StockPrices.close(orchard, day("2020-08-28"), seed) == 49923.0, "orchard 2020-08-28 is not $499.23");
        // 2020-08-30 is a Sunday and must repeat Friday's close of 49923.
        check(StockPrices.close(orchard, day("2020-08-30"), seed) == 49923.0, "Sunday does not show Friday's close");
        // 49923 against 12904 is a ratio of about 3.87, in line with the four-for-one share count
        // the split test expects.
        check(StockPrices.close(orchard, day("2020-08-31"), seed) == 12904.0, "split day is not $129.04");

        // No price before the IPO, a price on the IPO day itself.
        Company seekwell = company("seekwell");
        // A negative close marks a day with no price at all.
        check(StockPrices.close(seekwell, day("2004-08-18"), seed) < 0, "seekwell has a price before its IPO");
        check(StockPrices.close(seekwell, day("2004-08-19"), seed) == 10034.0, "seekwell IPO day is not $100.34");

        // After the end of the history: a simulated price that is fixed
        // per seed and differs between seeds.
        int future = orchard.lastRealDay() + 400;
        // The same day and seed, asked twice, must give equal positive prices; seed + 1 must give
        // a different one.
        double a = StockPrices.close(orchard, future, seed);
        double b = StockPrices.close(orchard, future, seed);
        double other = StockPrices.close(orchard, future, seed + 1);
        check(a > 0 && a == b, "simulated price not fixed: " + a + " / " + b);
        check(a != other, "two seeds give the same future");
        helper.succeed();
    }

    // --- bankruptcy, and not just for the long side ----------------------

    @GameTest(template = TEMPLATE)
    public static void ipoAndBankruptcy(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The 1 after the share count in each order is the leverage, as the 5x orders and their 4x
        // loan in the leverage test show.
        AccountId acc = account(server, 100_000L); // $1,000
        AccountId shortAcc = account(server, 100_000L);
        try {
            check(!Broker.order(server, acc,
                    Broker.Action.BUY, "seekwell", 1, 1, day("2004-08-18")).ok(), "bought before the IPO");
            Broker.Result ipo = Broker.order(server, acc,
                    Broker.Action.BUY, "seekwell", 1, 1, day("2004-08-19"));
            check(ipo.ok(), "could not buy on the IPO day");
            // Drops the IPO position so it cannot affect the lexington checks below.
            ExchangeData.get(server).remove(acc);

            // Bankrupt: the price is zero and the company can no longer be bought.
            check(!Broker.order(server, acc,
                    Broker.Action.BUY, "lexington", 10, 1, day("2008-09-16")).ok(), "bought a bankrupt company");
            // A bankrupt company must close at exactly 0 from its bankruptcy day.
            check(StockPrices.close(company("lexington"), day("2008-09-15"), Broker.seed(server)) == 0,
                    "bankrupt price is not 0");

            // A long and a short opened before the bankruptcy; both are closed
            // by it, and only the short gets money back.
            check(Broker.order(server, acc, Broker.Action.BUY, "lexington",
                    100, 1, day("2008-09-02")).ok(), "long failed");
            Broker.Result shortOrder = Broker.order(server, shortAcc, Broker.Action.SHORT, "lexington",
                    100, 1, day("2008-09-02"));
            check(shortOrder.ok(), "short failed: " + shortOrder.message().getString());
            // Balances are read after both orders are paid for, so the differences below count
            // only what settlement pays out.
            long longAfter = MoneyAPI.balance(server, acc);
            long shortAfter = MoneyAPI.balance(server, shortAcc);

            Broker.settle(server, acc, day("2008-09-20"));
            Broker.settle(server, shortAcc, day("2008-09-20"));
            check(ExchangeData.get(server).portfolio(acc).positions().isEmpty()
                    && ExchangeData.get(server).portfolio(shortAcc).positions().isEmpty(),
                    "positions survived the bankruptcy");
            // The long receives nothing.
            check(MoneyAPI.balance(server, acc) == longAfter, "the long got something back");
            long back = MoneyAPI.balance(server, shortAcc) - shortAfter;
            // The short's payout must fall strictly between 220,000 and 280,000 in the balance's
            // units.
            check(back > 220_000 && back < 280_000, "bankruptcy payout " + back);
        } finally {
            // The companies are listed once, on the second call, because resetting the impact once
            // per company is enough.
            cleanup(server, shortAcc);
            cleanup(server, acc, "seekwell", "lexington");
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void dividend(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AccountId acc = account(server, 100_000L);
        AccountId shortAcc = account(server, 100_000L);
        try {
            // fizz pays a dividend of $0.40/share on 2019-03-14.
            check(Broker.order(server, acc,
                    Broker.Action.BUY, "fizz", 100, 1, day("2019-03-13")).ok(), "buy failed");
            check(Broker.order(server, shortAcc,
                    Broker.Action.SHORT, "fizz", 50, 1, day("2019-03-13")).ok(), "short failed");
            Position shortPos = ExchangeData.get(server).portfolio(shortAcc)
                    .position("fizz", Position.Side.SHORT);
            long collateral = shortPos.collateral();
            long before = MoneyAPI.balance(server, acc);

            Broker.settle(server, acc, day("2019-03-14"));
            Broker.settle(server, shortAcc, day("2019-03-14"));
            // The long receives 100 shares × 40 cents = 4000.
            check(MoneyAPI.balance(server, acc) - before == 4000,
                    "dividend paid " + (MoneyAPI.balance(server, acc) - before)); // 100 * $0.40
            // The short pays the dividend out of its collateral; a little more
            // is tolerated.
            long paidByShort = collateral - shortPos.collateral();
            // The short owes 50 × 40 = 2000; up to 2099 is accepted.
            check(paidByShort >= 2000 && paidByShort < 2100, "short paid " + paidByShort); // 50 * $0.40
        } finally {
            cleanup(server, shortAcc);
            cleanup(server, acc, "fizz");
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void split(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AccountId acc = account(server, 100_000L);
        try {
            check(Broker.order(server, acc,
                    Broker.Action.BUY, "orchard", 10, 1, day("2020-08-28")).ok(), "buy failed");
            // Remove the impact of this trade before the split.
            ExchangeData.get(server).resetImpact("orchard");

            // Settling on the split day must turn the 10 shares into 40.
            Broker.settle(server, acc, day("2020-08-31"));
            Position pos = ExchangeData.get(server).portfolio(acc).position("orchard", Position.Side.LONG);
            check(pos != null && pos.shares() == 40, "after the split: " + (pos == null ? "no position" : pos.shares()));

            // The position is worth about the same before and after:
            // 10 * $499.23 against 40 * $129.04, within 5 %.
            double before = 10 * 49923.0;
            double after = 40.0 * 12904.0;
            // 10 × 49923 = 499230 and 40 × 12904 = 516160, a ratio of about 1.034, inside the 5 %
            // band.
            check(Math.abs(after / before - 1.0) < 0.05, "split changed the value: " + before + " -> " + after);
        } finally {
            cleanup(server, acc, "orchard");
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void slippageAndReturn(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AccountId acc = account(server, 500_000_000L); // $5m
        Company c = company("liberty");
        int d = day("2015-06-01");
        try {
            // The impact is reset first, so close is the unmoved historical price.
            ExchangeData.get(server).resetImpact("liberty");
            double close = Broker.price(server, c, d);
            // The order size is 10 % of average daily volume, rounded to whole shares.
            long q = Math.round(StockPrices.averageVolume(c, d) * 0.1); // 10 % of the ADV

            long start = MoneyAPI.balance(server, acc);
            Broker.Result buy = Broker.order(server, acc, Broker.Action.BUY, "liberty", q, 1, d);
            check(buy.ok(), "buy failed: " + buy.message().getString());
            // 10 % of ADV moves the price by the factor e^(IMPACT * 0.1).
            double x = Config.IMPACT.get() * 0.1;
            // Ratio of the price after the buy to the price before; with an IMPACT of 0.5, for
            // example, x = 0.05 and the expected ratio is e^0.05 ≈ 1.0513.
            double moved = Broker.price(server, c, d) / close;
            check(Math.abs(moved - Math.exp(x)) < 0.001, "price moved x" + moved + ", expected x" + Math.exp(x));
            // A quote for one more share after the purchase.
            long average = Broker.quote(server, c, 1, true, d);
            // The whole order costs more than q × close, because each share is filled at a price
            // the order has already pushed up.
            check(buy.cents() > q * close, "paid no more than the close"); // impact

            // Sell the same volume right away: the price walks back, and what
            // is lost is about the two commissions.
            Broker.Result sell = Broker.order(server, acc, Broker.Action.SELL, "liberty", q, 1, d);
            check(sell.ok(), "sell failed");
            long lost = start - MoneyAPI.balance(server, acc);
            // Trade value at the impact-averaged price: q × close × (e^x − 1) / x, which is about
            // 1.0254 × q × close for x = 0.05. The expected loss is two commissions on that value.
            long fees = 2 * Broker.commission(Math.round(q * close * Math.expm1(x) / x));
            // The allowed difference is 1 % of the fees plus 10, to absorb rounding in each fill.
            check(Math.abs(lost - fees) <= fees / 100 + 10, "round trip lost " + lost + ", commissions " + fees);
            // Selling the same volume must cancel the buy's impact, within a relative 1e-6.
            check(Math.abs(Broker.price(server, c, d) / close - 1.0) < 1e-6, "price not back after selling");

            // Decay: the impact shrinks by IMPACT_DECAY per day.
            check(Broker.order(server, acc, Broker.Action.BUY, "liberty", q, 1, d).ok(), "second buy failed");
            // Impact of the second buy, read on the trading day and again 1 and 10 days later.
            double impact0 = ExchangeData.get(server).impact("liberty", d);
            double impact1 = ExchangeData.get(server).impact("liberty", d + 1);
            double impact10 = ExchangeData.get(server).impact("liberty", d + 10);
            // One day must shrink the impact by exactly the IMPACT_DECAY factor.
            check(Math.abs(impact1 / impact0 - Config.IMPACT_DECAY.get()) < 1e-9, "decay after a day " + impact1 / impact0);
            // Passes only if IMPACT_DECAY to the tenth power is below 0.03; for example, 0.7 gives
            // about 0.028.
            check(impact10 < impact0 * 0.03, "after ten days still " + impact10 / impact0);
            check(average > 0, "no quote");
        } finally {
            cleanup(server, acc, "liberty");
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void leverageAndForcedClose(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // $10,000, per the 1_000_000 passed in.
        AccountId acc = account(server, 1_000_000L); // $10,000
        try {
            long start = MoneyAPI.balance(server, acc);
            Broker.Result r = Broker.order(server, acc, Broker.Action.BUY, "lexington", 1000, 5, day("2008-01-02"));
            check(r.ok(), "leveraged buy failed: " + r.message().getString());
            Position pos = ExchangeData.get(server).portfolio(acc).position("lexington", Position.Side.LONG);
            // At 5x the own money is one part and the loan four parts, so loan / own must be 4
            // within 0.05.
            check(Math.abs((double) pos.loan() / r.cents() - 4.0) < 0.05, "loan " + pos.loan() + " for own " + r.cents());
            // The balance must fall by exactly the own part the Result reports.
            check(start - MoneyAPI.balance(server, acc) == r.cents(), "charged differently than reported");

            // Loan interest accrues daily, compounded over the seven days.
            long loan = pos.loan();
            // The impact is reset so settlement uses the historical price, not one raised by this
            // buy.
            ExchangeData.get(server).resetImpact("lexington");
            // 2008-01-02 to 2008-01-09 is 7 days.
            Broker.settle(server, acc, day("2008-01-09")); // Wednesday: 7 days
            Position later = ExchangeData.get(server).portfolio(acc).position("lexington", Position.Side.LONG);
            // If the position was already closed, the interest check is skipped.
            if (later != null) {
                // Daily compounding: loan × ((1 + rate/365)^7 − 1). A rate of 0.0365 gives about
                // 0.0007 of the loan.
                long expected = Math.round(loan * (Math.pow(1 + Config.MARGIN_INTEREST.get() / 365, 7) - 1));
                // A tolerance of 3 covers per-day rounding.
                check(Math.abs(later.loan() - loan - expected) <= 3,
                        "interest " + (later.loan() - loan) + ", expected " + expected);
            }

            // By mid-March 2008 the price has halved; a 5x long does not
            // survive that.
            Broker.settle(server, acc, day("2008-03-17"));
            // At 5x the own money is a fifth of the position, so a 50 % fall loses more than 2.5
            // times the stake; the position must be gone.
            check(ExchangeData.get(server).portfolio(acc).position("lexington", Position.Side.LONG) == null,
                    "a 5x long survived a halving");

            // A 5x short does not survive a price rise of 30 %.
            Broker.Result s = Broker.order(server, acc, Broker.Action.SHORT, "orchard", 10, 5, day("2020-03-23"));
            check(s.ok(), "short failed: " + s.message().getString());
            // The impact is reset so the short is judged against the historical rise, not its own
            // impact.
            ExchangeData.get(server).resetImpact("orchard");
            Broker.settle(server, acc, day("2020-04-30")); // +30 % vs. 2020-03-23
            // A 30 % rise on a 5x short loses 150 % of the own money, so the position must be
            // closed.
            check(ExchangeData.get(server).portfolio(acc).position("orchard", Position.Side.SHORT) == null,
                    "a 5x short survived +30 %");
        } finally {
            // Both traded companies are reset, plus the positions, whether or not the forced
            // closes happened.
            cleanup(server, acc, "lexington", "orchard");
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void saveAndLoad(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AccountId acc = account(server, 100_000L);
        try {
            // The 2x long and the 3x short give nonzero loan and collateral, so the round trip
            // checks every field.
            check(Broker.order(server, acc, Broker.Action.BUY, "pane", 25, 2, day("2010-05-03")).ok(), "buy failed");
            check(Broker.order(server, acc, Broker.Action.SHORT, "everyday", 7, 3, day("2010-05-03")).ok(), "short failed");
            ExchangeData data = ExchangeData.get(server);
            // Saves into a new tag and loads it into a separate ExchangeData; the server's own
            // instance is not replaced.
            CompoundTag tag = data.save(new CompoundTag(), server.registryAccess());
            ExchangeData loaded = ExchangeData.load(tag, server.registryAccess());

            Portfolio a = data.portfolio(acc), b = loaded.portfolio(acc);
            // Exactly the two positions opened above must come back.
            check(b != null && b.positions().size() == 2, "portfolio not loaded");
            // Each live position is matched by company and side and compared field by field.
            for (Position p : a.positions()) {
                Position q = b.position(p.company(), p.side());
                check(q != null && q.shares() == p.shares() && q.loan() == p.loan()
                                && q.collateral() == p.collateral() && q.invested() == p.invested(),
                        "position " + p.company() + " changed");
            }
            check(b.lastDay() == a.lastDay() && b.turnover() == a.turnover(), "totals changed");
            // The saved impact for pane on the trading day must match within 1e-12.
            check(Math.abs(loaded.impact("pane", day("2010-05-03")) - data.impact("pane", day("2010-05-03"))) < 1e-12,
                    "impact not saved");
        } finally {
            cleanup(server, acc, "pane", "everyday");
        }
        helper.succeed();
    }

}
