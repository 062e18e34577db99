package com.obnerel.tycoonexchange.power;

import static com.obnerel.tycoonexchange.power.GridConnectionBlockEntity.OFF_HIGH;
import static com.obnerel.tycoonexchange.power.GridConnectionBlockEntity.OFF_LOW;
import static com.obnerel.tycoonexchange.power.GridConnectionBlockEntity.SIGN;
import static com.obnerel.tycoonexchange.power.GridConnectionBlockEntity.TOGGLE_SELL;
import static com.obnerel.tycoonexchange.power.GridConnectionBlockEntity.UPGRADE;
import static com.obnerel.tycoonexchange.power.GridConnectionBlockEntity.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.Session;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The grid connection's rules below the screen: price limit steps, the draw ledger, refused actions. */
class GridRulesTest {

    @Test
    void stepTurnsLimitsOffBeyondTheirEndsAndClampsTheOtherEnd() {
        // Sell floor: off below -500, capped at 3000; stepping down from off stays off.
        assertEquals(OFF_LOW, step(OFF_LOW, -10, true));
        assertEquals(OFF_LOW, step(-450, -100, true));
        // Landing exactly on the end, -450 - 50 = -500, keeps the limit on; only passing it turns
        // the limit off.
        assertEquals(-500, step(-450, -50, true));
        assertEquals(3000, step(2990, 100, true));
        // Buy ceiling: off above 3000, floored at -500; stepping up from off stays off.
        assertEquals(OFF_HIGH, step(OFF_HIGH, 10, false));
        assertEquals(OFF_HIGH, step(2950, 100, false));
        // 2950 + 50 = 3000 lands on the end and stays on, while 2950 + 100 = 3050 above passed it
        // and turned off.
        assertEquals(3000, step(2950, 50, false));
        assertEquals(-500, step(-450, -100, false));
        // No step, no change, not even from off.
        assertEquals(OFF_LOW, step(OFF_LOW, 0, true));
        assertEquals(OFF_HIGH, step(OFF_HIGH, 0, false));
    }

    @Test
    void ledgerKeepsTwoDayWindowsAndReturnsPayTheOlderFirst() {
        // Windows are 24_000 ticks long. Tick 100 is in window 0 and tick 24_100 in window 1, so
        // open(47_999), also in window 1, sums both: 500 + 300.
        GridAccounts.Ledger l = new GridAccounts.Ledger();
        l.add(100, 500);
        l.add(24_100, 300);
        assertEquals(800, l.open(47_999));
        // The older window pays first: 700 takes all 500 of previous, then 200 of current's 300,
        // which leaves 100.
        l.take(24_200, 700);
        assertEquals(0, l.previous);
        assertEquals(100, l.current);
        // A return larger than what is open is dropped, not carried.
        l.take(24_300, 1000);
        assertTrue(l.empty());
        l.add(24_400, 50);
        assertEquals(50, l.open(48_000));   // the next window keeps it as previous
        assertEquals(0, l.open(96_000));    // two windows on, both are forgotten
        // Negative ticks fall in whole windows too: -1 is the window before 0.
        GridAccounts.Ledger n = new GridAccounts.Ledger();
        n.add(-1, 40);
        assertEquals(40, n.open(0));
        assertEquals(0, n.open(24_000));
    }

    @Test
    void actionsRefuseOthersRepeatsFullSlotsLockedAndTopTiers(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.run("place grid_connection 0 1 0");
            MinecraftServer server = s.game.server;
            // The placed block's entity, read from the overworld so its server-side actions can be
            // called directly.
            var be = (GridConnectionBlockEntity) server.overworld().getBlockEntity(new BlockPos(0, 1, 0));
            ServerPlayer owner = s.game.player;
            // A second player with a random UUID, so it never matches the owner.
            ServerPlayer other = new ServerPlayer(server, new GameProfile(UUID.randomUUID(), "Other"));
            assertEquals("grid.not_owner", be.action(other, TOGGLE_SELL, 0));
            assertEquals("grid.not_owner", be.action(other, SIGN, 0));
            // The refusals changed nothing: selling is still on and no contract was signed.
            assertTrue(be.sell);
            assertEquals(0, be.contracts().size());

            assertEquals("grid.signed", be.action(owner, SIGN, 0));
            assertEquals("grid.already_signed", be.action(owner, SIGN, 0));
            // There are two contract slots. The second offer fills them, so the third is refused.
            assertEquals("grid.signed", be.action(owner, SIGN, 1));
            assertEquals("grid.contracts_full", be.action(owner, SIGN, 2));
            assertEquals(2, be.contracts().size());

            // The server checks the ability too, not only the screen; a refusal charges nothing.
            MoneyAPI.deposit(server, MoneyAPI.accountOf(owner), PowerMarket.upgradeCost(1));
            assertEquals("grid.skill_locked", be.action(owner, UPGRADE, 0));
            // Set to tier 3, the top tier, to reach the max-tier refusal.
            be.configure(3, true, false, true);
            assertEquals("grid.max_tier", be.action(owner, UPGRADE, 0));
            assertEquals(3, be.tier());
            // The balance still equals the deposit, so neither refusal took any money.
            assertEquals(PowerMarket.upgradeCost(1), MoneyAPI.balance(server, MoneyAPI.accountOf(owner)));
        }
    }
}
