/*
 * Runs several game sessions in turn on one temporary directory to check what survives a restart
 * and how the config file is applied. The first test builds up broker positions, an orchard price
 * impact, a grid contract and block settings. It captures them in a Snapshot record inside the
 * session, reopens the world and compares a second snapshot with the first. The second test
 * creates an account, removes it and reloads to see the removal persist. The third lets a session
 * write the default config, edits it on disk, and checks that the next session follows the valid
 * edit but falls back to the default for an out-of-range commission.
 */
package com.obnerel.tycoonexchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.power.GridAccount;
import com.obnerel.tycoonexchange.power.GridAccounts;
import com.obnerel.tycoonexchange.power.GridConnectionBlockEntity;
import com.obnerel.tycoonexchange.stock.Broker;
import com.obnerel.tycoonexchange.stock.ExchangeData;
import com.obnerel.tycoonexchange.stock.Portfolio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10 and 11: the world keeps its state across a restart, and the config file rules the broker. */
class SaveLoadTest {
    /**
     * The one grid connection position, shared by the setup session and every Snapshot.of call.
     */
    private static final BlockPos GRID = new BlockPos(4, 1, 0);

    /** Everything a restart must keep, as comparable values. */
    private record Snapshot(List<String> positions, double impact, List<String> contracts, double pending,
                            CompoundTag block, long balance) {
        /**
         * Gathers the player's portfolio, grid account, block entity tag and balance into one
         * record. Its List, CompoundTag, double and long components compare by value, so record
         * equality means every part came back unchanged.
         */
        static Snapshot of(Session s) {
            MinecraftServer server = s.game.server;
            AccountId me = MoneyAPI.accountOf(s.game.player);
            Portfolio p = ExchangeData.get(server).portfolio(me);
            GridAccount a = GridAccounts.get(server).find(me);
            var be = (GridConnectionBlockEntity) server.overworld().getBlockEntity(GRID);
            // Positions are sorted, so the order the portfolio returns them in cannot affect
            // equality; contracts keep their stored order.
            return new Snapshot(
                    p.positions().stream().map(x -> x.company() + " " + x.side() + " " + x.shares() + " loan "
                            + x.loan() + " coll " + x.collateral() + " inv " + x.invested()).sorted().toList(),
                    ExchangeData.get(server).impact("orchard", Broker.today(server)),
                    a.contracts().stream().map(c -> c.kind() + " " + c.size() + " " + c.price() + " " + c.endDay()).toList(),
                    a.pending(),
                    be.saveWithoutMetadata(HolderLookup.Provider.EMPTY),
                    MoneyAPI.balance(server, me));
        }
    }

    @Test
    void leavingAndReopeningTheWorldKeepsItsState(@TempDir Path dir) throws Exception {
        Snapshot before;
        try (Session s = new Session(dir)) {
            s.run("money add 10000000", "tag tycoonexchange_medium_voltage", "place grid_connection 4 1 0");
            MinecraftServer server = s.game.server;
            AccountId me = MoneyAPI.accountOf(s.game.player);
            int today = Broker.today(server);
            // The sixth argument is leverage, as the config test's refusal message shows; this is
            // 50,000 orchard shares at leverage 1.
            assertTrue(Broker.order(server, me, Broker.Action.BUY, "orchard", 50_000, 1, today).ok());
            // A second position on another company and side, at leverage 2, so the snapshot holds
            // two positions.
            assertTrue(Broker.order(server, me, Broker.Action.SHORT, "pane", 5, 2, today).ok());

            var be = (GridConnectionBlockEntity) server.overworld().getBlockEntity(GRID);
            // Buying starts off, so one toggle turns it on; the saved block tag's "buy" flag is
            // checked below.
            be.action(s.game.player, GridConnectionBlockEntity.TOGGLE_BUY, 0);
            be.action(s.game.player, GridConnectionBlockEntity.SELL_MIN, 10);   // off -> $0/MWh
            be.action(s.game.player, GridConnectionBlockEntity.SELL_MIN, 10);   // -> $10/MWh
            // The upgrade succeeds because the medium-voltage tag and the money were both added
            // first; it moves the block to tier 1.
            assertEquals("grid.upgraded", be.action(s.game.player, GridConnectionBlockEntity.UPGRADE, 0));
            assertEquals("grid.signed", be.action(s.game.player, GridConnectionBlockEntity.SIGN, 0));
            // Fed energy plus 40 ticks gives the connection activity to process before the state
            // is captured.
            s.run("energy 4 1 0 1000", "tick 40");
            // The snapshot is taken while the first server is still running; the assertions after
            // the block only read the saved values.
            before = Snapshot.of(s);
        }
        // These checks run before the comparison. Without non-empty, non-zero state, the equality
        // after restart would hold even if nothing had been saved.
        assertEquals(2, before.positions().size());
        assertNotEquals(0.0, before.impact());
        assertEquals(1, before.contracts().size());
        assertEquals(1, before.block().getInt("tier"));
        assertTrue(before.block().getBoolean("buy"));
        assertEquals(10, before.block().getInt("sellMin"));
        // level.dat on disk shows that closing the first session wrote the world.
        assertTrue(Files.exists(dir.resolve("world/level.dat")));

        try (Session s = new Session(dir)) {
            Snapshot after = Snapshot.of(s);
            // One comparison covers the positions, impact, contracts, pending amount, block tag
            // and balance; a difference in any of them fails it.
            assertEquals(before, after);
            // The reloaded connection still works: it takes energy.
            assertTrue(s.run("energy 4 1 0 100").startsWith("took 100"));
        }
    }

    @Test
    void removedGridAccountStaysGoneAfterARestart(@TempDir Path dir) throws Exception {
        AccountId me;
        try (Session s = new Session(dir)) {
            me = MoneyAPI.accountOf(s.game.player);
            // Called only so the first session has this player's account to save.
            GridAccounts.of(s.game.server, me);
        }
        try (Session s = new Session(dir)) {
            // Removing in a middle session means the third session can only pass if the removal
            // itself was saved.
            GridAccounts.get(s.game.server).remove(me);
        }
        try (Session s = new Session(dir)) {
            assertNull(GridAccounts.get(s.game.server).find(me));
        }
    }

    @Test
    void configFileIsReadWhenTheWorldOpens(@TempDir Path dir) throws Exception {
        // The config path sits under the session directory, so this test starts with no file and
        // gets its own copy.
        Path file = dir.resolve("config/tycoonexchange-common.toml");
        try (Session s = new Session(dir)) {
            s.run("money add 100000");
            AccountId me = MoneyAPI.accountOf(s.game.player);
            // A leverage-2 order succeeds under the defaults, which contrasts with the refusal
            // after the edit.
            assertTrue(Broker.order(s.game.server, me, Broker.Action.BUY, "orchard", 1, 2, Broker.today(s.game.server)).ok());
        }
        // The missing file was written with the defaults and their comments.
        String toml = Files.readString(file);
        assertTrue(toml.contains("maxLeverage = 5"));
        // The default file also carries each value's allowed range as a comment; leverage may be 1
        // to 20.
        assertTrue(toml.contains("# Range: 1 ~ 20"));

        // The player edits it: leverage 1 only, and an out-of-range commission.
        Files.writeString(file, toml.replace("maxLeverage = 5", "maxLeverage = 1")
                .replace("commissionRate = 0.001", "commissionRate = 5"));
        try (Session s = new Session(dir)) {
            MinecraftServer server = s.game.server;
            AccountId me = MoneyAPI.accountOf(s.game.player);
            int today = Broker.today(server);
            // The same leverage-2 order is now refused because the edited maximum is 1, so the
            // message's bounds read 1 to 1.
            Broker.Result refused = Broker.order(server, me, Broker.Action.BUY, "seekwell", 1, 2, today);
            assertFalse(refused.ok());
            assertEquals("Leverage must be 1 to 1.", refused.message().getString());
            // Balance before the one-share leverage-1 buy, to bound what that buy cost.
            long balance = MoneyAPI.balance(server, me);
            assertTrue(Broker.order(server, me, Broker.Action.BUY, "seekwell", 1, 1, today).ok());
            // The commission fell back to its default: one share costs its price plus the $1 minimum.
            assertTrue(balance - MoneyAPI.balance(server, me) < 2 * 100_00, "commission 5 was used");

            // The config command prints the values in effect: leverage is the edited 1, and the
            // commission shows the default 0.001 in place of 5.
            String text = s.run("config", "render " + dir.resolve("config.png"), "text");
            assertTrue(text.contains("stocks.maxLeverage = 1\n"), text);
            assertTrue(text.contains("stocks.commissionRate = 0.001\n"), text);
        }
    }
}
