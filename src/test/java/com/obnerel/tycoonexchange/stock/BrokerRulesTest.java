/*
 * Drives Broker directly against a world opened in a temporary directory, one Session per test.
 * Each test funds a fresh account under a random UUID, places orders, top-ups or settlements
 * through Broker's static methods, and checks both the Result and what changed in MoneyAPI
 * balances and the account's Portfolio. Amounts are in cents throughout, so
 * MoneyAPI.dollars(10_000) is 1,000,000. Positions are read back from ExchangeData and then
 * observed after later calls, which works because the same Position object is updated in place.
 */
package com.obnerel.tycoonexchange.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.Config;
import com.obnerel.tycoonexchange.Session;
import com.obnerel.tycoonexchange.stock.Broker.Action;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Broker's rules the game tests do not reach: refusals, the leverage cap, the minimum commission, margin, debt. */
class BrokerRulesTest {

    /**
     * Epoch day that matches the default start date CalendarAPI reads, used as the trading day in
     * most orders.
     */
    static final int DAY = day("2023-01-16");

    /**
     * Counts days since the Unix epoch with LocalDate.toEpochDay; the int cast holds for any
     * realistic date.
     */
    static int day(String iso) {
        return (int) LocalDate.parse(iso).toEpochDay();
    }

    /**
     * A random UUID keeps accounts apart, even when one test opens several, as the settlement test
     * does.
     */
    static AccountId account(MinecraftServer server, long dollars) {
        AccountId account = AccountId.of("test", UUID.randomUUID());
        MoneyAPI.deposit(server, account, MoneyAPI.dollars(dollars));
        return account;
    }

    /**
     * On failure the assertion shows the broker's own message, and the Result is returned so calls
     * can chain.
     */
    static Broker.Result ok(Broker.Result r) {
        assertTrue(r.ok(), r.message().getString());
        return r;
    }

    /**
     * Returns the refusal text so tests can match the exact wording.
     */
    static String refusal(Broker.Result r) {
        assertFalse(r.ok(), r.message().getString());
        return r.message().getString();
    }

    /**
     * Gives null when the account holds nothing on that side, as the check after a full sale
     * relies on.
     */
    static Position position(MinecraftServer server, AccountId acc, String company, Position.Side side) {
        return ExchangeData.get(server).portfolio(acc).position(company, side);
    }

    @Test
    void refusesWhatCannotBeTraded(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            MinecraftServer server = s.game.server;
            AccountId acc = account(server, 10_000);
            // Arguments are action, company id, share count, leverage and day; each refusal here
            // comes before any money moves, as the balance check below confirms.
            assertEquals("Unknown company.", refusal(Broker.order(server, acc, Action.BUY, "nosuch", 1, 1, DAY)));
            assertEquals("Enter a number of shares.", refusal(Broker.order(server, acc, Action.BUY, "fizz", 0, 1, DAY)));
            assertEquals("Leverage must be 1 to 5.", refusal(Broker.order(server, acc, Action.BUY, "fizz", 1, 0, DAY)));
            assertEquals("Leverage must be 1 to 5.", refusal(Broker.order(server, acc, Action.SHORT, "fizz", 1, 6, DAY)));
            // The id is given in lower case, but messages name the company in upper case.
            assertEquals("No position in FIZZ.", refusal(Broker.order(server, acc, Action.SELL, "fizz", 1, 1, DAY)));
            assertEquals("No short position in FIZZ.", refusal(Broker.order(server, acc, Action.COVER, "fizz", 1, 1, DAY)));
            assertEquals(MoneyAPI.dollars(10_000), MoneyAPI.balance(server, acc));

            // One side at a time; selling more than is held closes the whole position.
            ok(Broker.order(server, acc, Action.BUY, "fizz", 10, 1, DAY));
            assertEquals("You are long FIZZ. Sell it first.", refusal(Broker.order(server, acc, Action.SHORT, "fizz", 1, 1, DAY)));
            // Asking to sell 50 of 10 held shares fills only 10 and removes the long entirely.
            assertEquals(10, ok(Broker.order(server, acc, Action.SELL, "fizz", 50, 1, DAY)).shares());
            assertNull(position(server, acc, "fizz", Position.Side.LONG));
            // Once the long is gone a short is allowed, and from then on a buy is refused the
            // other way round.
            ok(Broker.order(server, acc, Action.SHORT, "fizz", 10, 1, DAY));
            assertEquals("You are short FIZZ. Cover it first.", refusal(Broker.order(server, acc, Action.BUY, "fizz", 1, 1, DAY)));
        }
    }

    @Test
    void leverageStaysBelowTheMaintenanceMargin(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            AccountId acc = account(s.game.server, 10_000);
            // The config value is shared by the whole game, so it is saved here and restored in
            // finally to keep other tests unaffected.
            double maintenance = Config.MAINTENANCE_MARGIN.get();
            try {
                assertEquals(5, Broker.maxLeverage()); // the configured 5; 10 % maintenance would allow 9
                // At 20 % a 5x position would start on its liquidation line.
                Config.MAINTENANCE_MARGIN.set(0.2);
                // At 0.2, 5x leaves 1/5 = 0.20 of the position as equity, exactly the margin,
                // while 4x leaves 0.25 above it, so 4 is the expected cap.
                assertEquals(4, Broker.maxLeverage());
                assertEquals("Leverage must be 1 to 4.",
                        refusal(Broker.order(s.game.server, acc, Action.BUY, "fizz", 1, 5, DAY)));
                // The refusal text follows the new cap, and 4x itself is accepted.
                ok(Broker.order(s.game.server, acc, Action.BUY, "fizz", 1, 4, DAY));
                Config.MAINTENANCE_MARGIN.set(0.0);
                // With no maintenance margin, only the configured limit of 5 applies.
                assertEquals(5, Broker.maxLeverage());
            } finally {
                Config.MAINTENANCE_MARGIN.set(maintenance);
            }
        }
    }

    @Test
    void smallOrdersPayTheMinimumCommission(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            // The expectations show a floor of 100 cents that holds up to 99,999 and is passed at
            // 100,500, which gives 101.
            assertEquals(100, Broker.commission(0));
            assertEquals(100, Broker.commission(99_999));
            assertEquals(101, Broker.commission(100_500));
            AccountId acc = account(s.game.server, 1_000);
            long quote = Broker.quote(s.game.server, Companies.get("fizz"), 1, true, DAY);
            // A one-share order costs its quote plus the 100-cent floor, and the balance drops by
            // exactly that amount.
            assertEquals(quote + 100, ok(Broker.order(s.game.server, acc, Action.BUY, "fizz", 1, 1, DAY)).cents());
            assertEquals(MoneyAPI.dollars(1_000) - quote - 100, MoneyAPI.balance(s.game.server, acc));
        }
    }

    @Test
    void topUpsPayDownLoansAndAddCollateral(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            MinecraftServer server = s.game.server;
            AccountId acc = account(server, 10_000);
            ok(Broker.order(server, acc, Action.BUY, "fizz", 10, 1, DAY));
            // A fully paid long (leverage 1) carries no loan, so a top-up is refused.
            assertEquals("This position has no loan.", refusal(Broker.addMargin(server, acc, "fizz", Position.Side.LONG, 500, DAY)));
            assertEquals("No position in PANE.", refusal(Broker.addMargin(server, acc, "pane", Position.Side.LONG, 500, DAY)));

            // A long takes no more than its loan.
            ok(Broker.order(server, acc, Action.BUY, "orchard", 10, 2, DAY));
            Position orchard = position(server, acc, "orchard", Position.Side.LONG);
            long loan = orchard.loan(), invested = orchard.invested(), balance = MoneyAPI.balance(server, acc);
            // Offering the loan plus 10,000 takes only the loan: the loan drops to 0, invested
            // grows by it and the balance falls by the same amount.
            assertEquals(loan, ok(Broker.addMargin(server, acc, "orchard", Position.Side.LONG, loan + 10_000, DAY)).cents());
            assertEquals(0, orchard.loan());
            assertEquals(invested + loan, orchard.invested());
            assertEquals(balance - loan, MoneyAPI.balance(server, acc));

            // A short takes any amount as collateral, while the money lasts.
            ok(Broker.order(server, acc, Action.SHORT, "seekwell", 10, 1, DAY));
            Position seekwell = position(server, acc, "seekwell", Position.Side.SHORT);
            long collateral = seekwell.collateral();
            // A short accepts the whole 5,000 as extra collateral.
            ok(Broker.addMargin(server, acc, "seekwell", Position.Side.SHORT, 5_000, DAY));
            assertEquals(collateral + 5_000, seekwell.collateral());
            MoneyAPI.withdraw(server, acc, MoneyAPI.balance(server, acc));
            // With the account emptied, 100 cents ($1.00) cannot be paid, and the collateral stays
            // where it was.
            assertEquals("Not enough money: $1.00 needed.",
                    refusal(Broker.addMargin(server, acc, "seekwell", Position.Side.SHORT, 100, DAY)));
            assertEquals(collateral + 5_000, seekwell.collateral());
        }
    }

    @Test
    void debtBlocksNewPositionsAndIsPaidFirst(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            MinecraftServer server = s.game.server;
            AccountId acc = account(server, 1_000);
            ok(Broker.order(server, acc, Action.BUY, "fizz", 10, 1, DAY));
            Portfolio p = ExchangeData.get(server).portfolio(acc);
            // A loss the empty account cannot pay becomes debt.
            MoneyAPI.withdraw(server, acc, MoneyAPI.balance(server, acc));
            // Booking -5,000 against an empty account leaves 5,000 cents of debt, shown as $50.00
            // in the refusals.
            Broker.book(server, p, -5_000);
            assertEquals(5_000, p.debt());
            assertEquals("Margin debt $50.00: pay it first.", refusal(Broker.order(server, acc, Action.BUY, "pane", 1, 1, DAY)));
            assertEquals("Margin debt $50.00: pay it first.", refusal(Broker.order(server, acc, Action.SHORT, "pane", 1, 1, DAY)));
            // Closing stays open, and its return pays the debt before the account.
            Broker.Result sold = ok(Broker.order(server, acc, Action.SELL, "fizz", 10, 1, DAY));
            assertEquals(0, p.debt());
            // Sale proceeds come back as negative cents in the Result: if the sale returns X, the
            // balance ends at X - 5,000 after the debt is taken first.
            assertEquals(-sold.cents() - 5_000, MoneyAPI.balance(server, acc));

            // Debt left over is collected from the next money at the next settlement.
            MoneyAPI.withdraw(server, acc, MoneyAPI.balance(server, acc));
            Broker.book(server, p, -2_000);
            MoneyAPI.deposit(server, acc, 10_000);
            // Settlement takes the 2,000 of debt out of the 10,000 deposited, leaving 8,000 and no
            // debt.
            Broker.settle(server, acc, DAY);
            assertEquals(0, p.debt());
            assertEquals(8_000, MoneyAPI.balance(server, acc));
        }
    }

    @Test
    void settlementNewsForSplitsAndShortDividends(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            MinecraftServer server = s.game.server;
            // The data has no split after the calendar's start: the last is Seekwell's 10:1 of 2021-06-14.
            AccountId acc = account(server, 10_000);
            // Buying 3 shares before the split and settling after it reports them as 30.
            ok(Broker.order(server, acc, Action.BUY, "seekwell", 3, 1, day("2021-06-11")));
            assertEquals(List.of("Seekwell split its shares: your 3 became 30."),
                    Broker.settle(server, acc, day("2021-06-20")).stream().map(Component::getString).toList());
            AccountId shortAcc = account(server, 10_000);
            ok(Broker.order(server, shortAcc, Action.SHORT, "fizz", 10, 1, DAY));
            // $4.80 over 10 shorted shares is 48 cents a share owed to the lender side.
            assertEquals(List.of("Fizz Beverages paid a dividend. Your short owed $4.80."),
                    Broker.settle(server, shortAcc, day("2023-03-13")).stream().map(Component::getString).toList());
        }
    }
}
