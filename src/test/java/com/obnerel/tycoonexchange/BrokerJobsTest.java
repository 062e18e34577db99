package com.obnerel.tycoonexchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.network.Payloads;
import com.obnerel.tycoonexchange.stock.ExchangeData;
import com.obnerel.tycoonexchange.stock.Position;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 5 as a player does them at the broker terminal: screen, orders, depot, settlement. */
class BrokerJobsTest {

    // Clicks in GUI px: panel at (40, 12). Rows: ORCH 50, SEEK 62, FIZZ 206; the quantity box; order buttons.
    static final String ORCH = "click 100 50", SEEK = "click 100 62", FIZZ = "click 100 206", QUANTITY = "click 230 168";
    static final String BUY = "click 230 208", SELL = "click 288 208", SHORT = "click 346 208", COVER = "click 404 208";
    static final String DEPOT = "click 405 23", DEPOT_ROW = "click 100 62", TOP_UP = "click 106 242", CLOSE = "click 236 242";
    /**
     * ARGB with full alpha. Results are checked by colour: green for a done order, red for a
     * refusal.
     */
    static final int GREEN = 0xFF2E7D32, RED = 0xFFB02020;
    /**
     * Places the terminal at 0 1 0, gives $100,000, opens it and lets 40 ticks pass before the
     * first render.
     */
    static final String[] OPEN = {"place broker_terminal 0 1 0", "money add 100000", "use 0 1 0", "tick 40"};

    /** Runs the commands, renders and returns what was drawn; no drawn string may be a raw key. */
    static String shown(Session s, Path dir, String... lines) {
        s.run(lines);
        // The text lists every drawn string. One containing "tycoonexchange." is a translation key
        // drawn untranslated.
        String out = s.run("render " + dir.resolve("broker.png"), "text");
        assertFalse(out.contains("tycoonexchange."), out);
        return out;
    }

    static void assertLines(String out, String... lines) {
        // The leading newline and the trailing "\n" make each expected line match a whole drawn
        // line, not part of a longer one.
        for (String line : lines) assertTrue(("\n" + out).contains("\n" + line + "\n"), line + " not in\n" + out);
    }

    /** The colour of the drawn string starting with {@code prefix} (the result line may be cut). */
    static int colour(String prefix) {
        // Renders again with the mouse at (-1, -1), off the panel, and reads the colour recorded
        // for the matching string.
        GuiGraphics g = new GuiGraphics(Minecraft.WIDTH, Minecraft.HEIGHT);
        Minecraft.getInstance().screen.render(g, -1, -1, 0);
        return g.texts().stream().filter(t -> t.text().startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError(prefix + " not drawn: " + g.strings())).color();
    }

    @Test
    void job2ScreenShowsMarketCompanyAndChart(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            String out = shown(s, dir, OPEN);
            // The list with prices and day changes, the first listed company selected with its info and 1y chart.
            assertLines(out, "16 January 2023 | $100,000.00", "ORCH", "$125.16  +2.9%", "SEEK", "$99.96  +5.7%",
                    "LXH", "bankrupt", "Orchard Computer (ORCH)", "$125.16", "+2.92 %", "Yield 0.65 %, vol. 82.3M",
                    "$180.26", "$121.61", "15 Jan 2022 - 16 Jan 2023", "Fee $1.00, you pay $126.17");
            out = shown(s, dir, SEEK, "tick");
            assertLines(out, "Seekwell (SEEK)", "$99.96", "+5.67 %", "$207.26", "$90.00", "15 Jan 2022 - 16 Jan 2023");
            // The chart range buttons: 342 shows about a month (16 Dec to 16 Jan), 420 the whole
            // history from 19 Aug 2004.
            assertLines(shown(s, dir, "click 342 74"), "$99.96", "$94.60", "16 Dec 2022 - 16 Jan 2023");
            assertLines(shown(s, dir, "click 420 74"), "$250.24", "$10.03", "19 Aug 2004 - 16 Jan 2023");
        }
    }

    @Test
    void job3OrdersFromTheScreen(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            // Key 259 is Backspace, clearing the quantity box before typing 10.
            assertLines(shown(s, dir, OPEN[0], OPEN[1], OPEN[2], OPEN[3], FIZZ, QUANTITY, "key 259", "type 10", BUY, "tick"),
                    "Long 10: equity $434.60, P/L -$1.00");
            assertEquals(GREEN, colour("Bought 10 FIZZ @ $43.46, paid"));
            s.run(SELL, "tick");
            // Selling returns $434.60 less the $1.00 fee: $433.60.
            assertEquals(GREEN, colour("Sold 10 FIZZ @ $43.46, got $433.60"));
            assertLines(shown(s, dir, SHORT, "tick"), "Short 10: equity $434.60, P/L -$1.00");
            assertEquals(GREEN, colour("Shorted 10 FIZZ @ $43.46, paid"));
            s.run(COVER, "tick");
            assertEquals(GREEN, colour("Covered 10 FIZZ @ $43.46, got $433.60"));
            // Four orders at a $1.00 fee each: $100,000 - $4.00.
            assertEquals("$99,996.00\n", s.run("money"));
            // Over the balance, then over the impact cap: red refusals, nothing charged.
            s.run(QUANTITY, "type 000", BUY, "tick");
            assertEquals(RED, colour("Not enough money: $435,071.39 needed."));
            s.run(QUANTITY, "type 00000", BUY, "tick");
            assertEquals(RED, colour("Too large: at most 177379500 shares."));
            assertEquals("$99,996.00\n", s.run("money"));
            // A result arriving with no terminal open goes to chat.
            assertEquals("none\n", s.run("key 256", "screen"));
            PacketDistributor.sendToPlayer(s.game.player, new Payloads.ResultPayload(
                    Component.translatable("tycoonexchange.msg.no_money", "$1.00"), false));
            assertEquals("none\n[chat] Not enough money: $1.00 needed.\n", s.run("screen"));
        }
    }

    @Test
    void job4DepotTopUpAndClose(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            // 10 ORCH at 2x leverage, then the depot tab with the position selected.
            String out = shown(s, dir, OPEN[0], OPEN[1], OPEN[2], OPEN[3], ORCH, QUANTITY, "key 259", "type 10",
                    "click 378 169", BUY, "tick", DEPOT, "tick", DEPOT_ROW, "tick");
            // At 2x, $1,251.60 of shares carries a $625.80 loan (62,580 cents), so margin is 50%.
            // The fee is $1,251.60 x 0.001 = $1.25.
            assertLines(out, "ORCH", "Long", "10", "$125.16", "$1,251.60", "$625.80", "50%", "-$1.25",
                    "Equity $625.80   Realized $0.00   Turnover $1,251.60");
            Position pos = ExchangeData.get(s.game.server).portfolio(MoneyAPI.accountOf(s.game.player))
                    .position("orchard", Position.Side.LONG);
            assertEquals(62_580, pos.loan());
            // Top-up: 10 % of the value pays down the loan.
            assertLines(shown(s, dir, TOP_UP, "tick"), "Added $125.16 margin to ORCH.", "$750.96", "60%");
            assertEquals(GREEN, colour("Added $125.16"));
            assertEquals(50_064, pos.loan());
            // Close sells it.
            assertLines(shown(s, dir, CLOSE, "tick"), "Sold 10 ORCH @ $125.16, got $749.71", "No open positions.",
                    "Equity $0.00   Realized -$2.50   Turnover $2,503.20");
            assertEquals("$99,997.50\n", s.run("money"));
        }
    }

    @Test
    void job5SettlementNewsAndMarketPush(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.run(OPEN[0], OPEN[1], OPEN[2], OPEN[3], FIZZ, QUANTITY, "key 259", "type 100", BUY, "tick");
            // Fizz pays $0.48 a share on 13 March 2023, 56 days on; the open terminal sees the day only once pushed.
            assertLines(shown(s, dir, "time add 1344000"), "16 January 2023 | $95,649.65");
            String out = s.run("tick 40");
            // 100 shares x $0.48 = $48.00, so $95,649.65 becomes $95,697.65.
            assertEquals("[chat] Fizz Beverages paid you a dividend of $48.00.\n", out);
            assertLines(shown(s, dir), "13 March 2023 | $95,697.65");
            assertLines(shown(s, dir, DEPOT, "tick"), "Dividends $48.00   Interest and fees $0.00");
            // Settled once a day: more ticks bring no second payment.
            assertEquals("", s.run("tick 200"));
        }
    }
}
