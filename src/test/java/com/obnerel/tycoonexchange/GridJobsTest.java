package com.obnerel.tycoonexchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tycoonexchange.power.PowerMarket;
import com.obnerel.tycoonexchange.power.PowerPrices;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 to 9 and the tier on the item, as a player does them at a grid connection. */
class GridJobsTest {

    // Clicks in GUI px: panel at (72, 24). Tabs; switches; sell floor and buy ceiling steps; upgrade; row buttons.
    static final String OVERVIEW = "click 130 78", CUSTOMERS = "click 240 78", SETTINGS = "click 348 78";
    static final String SELL = "click 130 112", BUY = "click 240 112", NEGATIVE = "click 348 112";
    static final String FLOOR_UP = "click 390 146", CEILING_DOWN = "click 372 164", UPGRADE = "click 240 210";
    static final String SIGN_FIRST = "click 395 191", CANCEL_FIRST = "click 395 117";
    /**
     * Ticks 20 because the status arrives with the connection's 20th tick.
     */
    static final String[] OPEN = {"place grid_connection 0 1 0", "use 0 1 0", "tick 20"};

    /** Runs the commands, renders (mouse off the panel unless given) and returns what was drawn; no raw keys. */
    static String shown(Session s, Path dir, String... lines) {
        s.run(lines);
        return render(s, dir, "");
    }

    static String render(Session s, Path dir, String mouse) {
        // The mouse coordinates follow the path, so the render hovers there and the help text for
        // that area is drawn.
        String out = s.run("render " + dir.resolve("grid.png") + mouse, "text");
        assertFalse(out.contains("tycoonexchange."), out);
        return out;
    }

    static void assertLines(String out, String... lines) {
        for (String line : lines) assertTrue(("\n" + out).contains("\n" + line + "\n"), line + " not in\n" + out);
    }

    static int count(String out, String line) {
        return (int) out.lines().filter(line::equals).count();
    }

    /** The player's balance in cents. */
    static long cents(Session s) {
        // Stripping "$", "," and "." turns "$1,000.00" into 100000 cents; this relies on two
        // decimals always being shown.
        return Long.parseLong(s.run("money").trim().replaceAll("[$,.]", ""));
    }

    static long stored(Session s, String pos) {
        return Long.parseLong(s.run("stored " + pos).replaceAll("\\D", ""));
    }

    static BufferedImage png(Path dir) throws Exception {
        return ImageIO.read(dir.resolve("grid.png").toFile());
    }

    /** The spot price at the start of the calendar, 16 January 2023, 6:00. */
    static double spot(Session s) {
        // Hour 6 matches the screen's "16 January 2023, 6:00". The world seed goes into the price,
        // so each world has its own.
        return PowerPrices.usdPerMwh((int) LocalDate.of(2023, 1, 16).toEpochDay(), 6, s.game.server.overworld().getSeed());
    }

    @Test
    void job6ScreenShowsOverviewCustomersSettingsAndHelp(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            // The status arrives with the connection's 20th tick; until then the screen waits for it.
            String out = shown(s, dir, "place grid_connection 0 1 6", "use 0 1 6", OVERVIEW, "tick 19");
            assertLines(out, "Loading...");
            out = shown(s, dir, "tick");
            assertLines(out, "Grid Connection", "Low voltage, 60.0k FE/t", "Owner: Player", "16 January 2023, 6:00",
                    "Ready", "Spot (real)", "$157.79/MWh", "147.47 EUR x 1.070", "37.5k FE/t", "0% at 100% price",
                    "Day-ahead today, $/MWh", "high 208, low 0", "0h", "24h", "Today", "All time",
                    "0.00 kWh, $0.00", "Net", "$0.00");
            // The curve: 24 blue bars, the current hour in amber.
            BufferedImage png = png(dir);
            int blue = 0, amber = 0;
            for (int y = 0; y < png.getHeight(); y++) {
                for (int x = 0; x < png.getWidth(); x++) {
                    int rgb = png.getRGB(x, y) & 0xFFFFFF;
                    if (rgb == 0x4A90D9) blue++;
                    if (rgb == 0xE3B341) amber++;
                }
            }
            // 23 other hours against one current hour: blue must outnumber amber more than 23
            // times, and amber must appear at all.
            assertTrue(blue > 23 * amber && amber > 0, blue + " blue, " + amber + " amber");
            // Area help over the curve.
            assertLines(render(s, dir, " 240 170"), "Today's price hour by hour. The");

            out = shown(s, dir, CUSTOMERS, "tick");
            assertLines(out, "Contracts: 0 of 2", "No contracts yet. Sign one of the offers below.", "Offers this week",
                    "Residents", "2,200", "$287", "Factory", "900", "$255");
            // Each of the three offers ends a year on, 16 January 2024. The "+" count matches them
            // one to one.
            assertEquals(3, count(out, "16 January 2024"), out);
            assertEquals(3, count(out, "+"), out);

            out = shown(s, dir, SETTINGS, "tick");
            assertLines(out, "Sell: on", "Buy: off", "Below 0: stop", "Sell floor: none", "Buy ceiling: none",
                    "Now: 60.0k FE/t, market 40.0k FE/t, 2 contracts");
            // A button's help.
            assertLines(render(s, dir, " 130 112"), "Sell the energy fed in at");
        }
    }

    @Test
    void job7SwitchesLimitsAndUpgrade(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.run(OPEN);
            String out = shown(s, dir, SETTINGS, "tick", SELL, BUY, NEGATIVE, "tick");
            assertLines(out, "Sell: off", "Buy: on", "Below 0: sell");
            // From off the floor comes on at 0 and the ceiling at 100; shift steps by ten times as much.
            out = shown(s, dir, FLOOR_UP, FLOOR_UP, "shift on", FLOOR_UP, CEILING_DOWN, "shift off", "tick");
            // The floor goes off -> $0 -> $10, then with shift +$100 -> $110. The ceiling comes on
            // from off at $100.
            assertLines(out, "Sell floor: $110/MWh", "Buy ceiling: $100/MWh");
            assertLines(shown(s, dir, CEILING_DOWN, "tick"), "Buy ceiling: $90/MWh");

            // Without the ability the upgrade is locked; with it, it costs $50,000.
            out = shown(s, dir, SELL, BUY, UPGRADE, "tick");
            assertLines(out, "Medium voltage needs a skill first", "Low voltage, 60.0k FE/t");
            out = shown(s, dir, "tag tycoonexchange_medium_voltage", "tick", UPGRADE, "tick");
            assertLines(out, "Upgrade to Medium voltage for $50,000.00", "Not enough money for the upgrade.",
                    "Low voltage, 60.0k FE/t");
            s.run("money add 60000");
            out = shown(s, dir, UPGRADE, "tick");
            assertLines(out, "Upgraded to Medium voltage.", "Medium voltage, 1.50M FE/t",
                    "Now: 1.50M FE/t, market 1.00M FE/t, 3 contracts", "High voltage needs a skill first");
            // $60,000 added, $50,000 paid for the upgrade: $10,000.00 = 1,000,000 cents.
            assertEquals(1_000_000, cents(s));
        }
    }

    @Test
    void job8SignAndCancelContracts(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.run(OPEN);
            String out = shown(s, dir, CUSTOMERS, "tick", SIGN_FIRST, "tick");
            assertLines(out, "Contract signed.", "Contracts: 1 of 2", "x");
            // The row buttons show beside the rows (GUI px times 3): cancel on the contract, sign on an offer.
            assertEquals(0x6F6F6F, png(dir).getRGB(390 * 3, 121 * 3) & 0xFFFFFF);
            assertEquals(0x6F6F6F, png(dir).getRGB(390 * 3, 195 * 3) & 0xFFFFFF);
            // Four rows ending 16 January 2024: the signed contract and the three offers.
            assertEquals(4, count(out, "16 January 2024"), out);

            // Cancelling costs a fee the owner must have.
            out = shown(s, dir, CANCEL_FIRST, "tick");
            Matcher fee = Pattern.compile("\nCancelling costs \\$([0-9,.]+): not enough money.\n").matcher(out);
            assertTrue(fee.find(), out);
            assertLines(out, "Contracts: 1 of 2");
            s.run("money add 10000");
            long before = cents(s);
            out = shown(s, dir, CANCEL_FIRST, "tick");
            assertLines(out, "Contract cancelled for $" + fee.group(1) + ".", "Contracts: 0 of 2");
            assertEquals(3, count(out, "16 January 2024"), out);
            // The money taken equals, to the cent, the fee the refusal showed.
            assertEquals(Long.parseLong(fee.group(1).replaceAll("[,.]", "")), before - cents(s));
        }
    }

    @Test
    void job9EnergySoldAndBought(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.run(OPEN);
            // Fed energy is sold on the exchange and booked with the next settlements.
            assertEquals("took 5000\n", s.run("energy 0 1 0 5000"));
            String out = shown(s, dir, OVERVIEW, "tick 40");
            // 5,000 FE sold over 40 ticks brings 2 cents.
            assertEquals(2, cents(s));
            assertLines(out, "0.00 kWh, $0.02", "$0.02", "+$0.02 / -$0.00");

            // Buying (selling off): paid at the spot price into the buffer, drained or pushed into a cell.
            s.run("money add 1000", SETTINGS, "tick", SELL, BUY, "tick 3");
            // Three ticks of the market draw: 3 x 37,520 = 112,560 FE.
            assertEquals("stored 112560\n", s.run("stored 0 1 0"));
            assertEquals("got 1000\n", s.run("drain 0 1 0 1000"));
            assertEquals("stored 111560\n", s.run("stored 0 1 0"));
            s.run("cell 1 1 0", "tick 20");
            assertEquals("stored 0\n", s.run("stored 0 1 0"));
            // The buffer tops up to two ticks of power, then each tick draws the hour's market, 37,520 FE.
            assertEquals(120_000 + 19 * 37520, stored(s, "1 1 0"));
            assertLines(shown(s, dir, OVERVIEW, "tick"), "Drawing power");
            // Buying off: once booked, the owner has paid the hour's spot price plus the buy fee for every FE drawn.
            s.run(SETTINGS, "tick", BUY, "tick 20");
            // Everything drawn: what the cell holds, what is left in the buffer and the 1,000 FE
            // drained earlier.
            long drawn = stored(s, "1 1 0") + stored(s, "0 1 0") + 1000;
            // 100,002 cents is the $1,000 added plus the 2 cents from the sale. A 1-cent tolerance
            // covers rounding.
            assertEquals(drawn * PowerMarket.drawCentsPerFe(spot(s), 0), 100_002 - cents(s), 1.0);
        }
    }

    @Test
    void tierTravelsWithTheItemAndBreakingRefundsTheBuffer(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.run(OPEN);
            s.run("money add 60000", "tag tycoonexchange_medium_voltage", SETTINGS, "tick", UPGRADE,
                    SELL, BUY, "tick 5");
            // Breaking refunds what the paid, undelivered buffer cost.
            long before = cents(s), buffer = stored(s, "0 1 0");
            // Two ticks at medium voltage's 1.5M FE/t.
            assertEquals(3_000_000, buffer, "two ticks of medium voltage");
            assertEquals("broke tycoonexchange:grid_connection, dropped 1\n", s.run("break 0 1 0"));
            // The refund is priced with drawCentsPerFe(spot, 1), with a 1-cent tolerance.
            assertEquals(buffer * PowerMarket.drawCentsPerFe(spot(s), 1), cents(s) - before, 1.0);
            // The dropped item carries tier=1. Placing it again restores Medium voltage and uses
            // up the item.
            assertEquals("tycoonexchange:grid_connection x1 (Grid Connection) tycoonexchange:tier=1\n", s.run("inv"));
            String out = shown(s, dir, "tick", "place grid_connection 0 1 0", "use 0 1 0", "tick 20");
            assertLines(out, "Medium voltage, 1.50M FE/t");
            assertEquals("", s.run("inv"));
        }
    }
}
