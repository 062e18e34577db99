/*
 * Builds, on the server, the full status payload a grid connection screen shows to one player. It
 * reads the market clock and world seed once, then gathers settings, current prices and rates,
 * today's and lifetime totals, tier rules, active contracts and this week's offers. These come
 * from the block entity, its account and the pricing helpers. A block entity without an account
 * yields zeros and false instead of failing.
 */
package com.obnerel.tycoonexchange.power;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.Config;
import com.obnerel.tycoonexchange.network.GridPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Builds a grid connection's menu sync for one viewer. */
public final class GridStatus {
    private GridStatus() {
    }

    public static GridPayloads.GridStatusPayload of(ServerLevel level, GridConnectionBlockEntity be, ServerPlayer viewer) {
        // now[0] is the epoch day and now[1] the hour; during a rehearsal override both come from
        // it, so every price below follows that clock.
        int[] now = PowerMarket.now(level);
        long seed = PowerMarket.seed(level);
        double spot = be.spot();
        // The flag is false for a null viewer or an unowned block.
        boolean owner = viewer != null && be.owner != null && be.owner.equals(MoneyAPI.accountOf(viewer));

        GridAccount a = be.account();
        GridPayloads.Settings settings = new GridPayloads.Settings(
                be.tier, be.sell, be.buy, be.stopOnNegative, be.sellMin, be.buyMax, be.ownerName, owner,
                a != null && a.noMoney);

        GridPayloads.Now nowData = new GridPayloads.Now(
                (float) spot,
                (float) PowerPrices.eurPerMwh(now[0], now[1], seed),
                (float) PowerPrices.usdPerEur(now[0]),
                PowerPrices.dayCurve(now[0], seed),
                now[1], now[0],
                PowerPrices.isReal(now[0]),
                be.marketNow(),
                be.demandNow(),
                a == null ? 0L : a.rateExchange[be.tier],
                a == null ? 0L : a.rateDelivered,
                a == null ? 0L : a.rateShort,
                be.rateOut,
                be.sellingNow(),
                be.buyingNow());

        GridPayloads.Totals totals = a == null
                ? new GridPayloads.Totals(0, 0, 0, 0, 0, 0, 0, 0, 0)
                : new GridPayloads.Totals(a.todaySoldFe, a.todayDeliveredFe, a.todayShortFe, a.todayBoughtFe,
                        a.todayEarned, a.todaySpent, a.totalEarned, a.totalSpent, a.debt());

        // At the top tier, 3 of TIERS 4, next is 4, so the upgrade cost is sent as -1 to mean no
        // further tier.
        int next = be.tier + 1;
        GridPayloads.Rules rules = new GridPayloads.Rules(
                Config.PRICE_MULTIPLIER.get(),
                Config.tierDouble(Config.TIER_BUY_FEE, be.tier),
                Config.tierDouble(Config.TIER_SELL_FEE, be.tier),
                PowerMarket.tierPower(be.tier),
                PowerMarket.tierMarket(be.tier),
                next < PowerMarket.TIERS ? PowerMarket.upgradeCost(next) : -1,
                PowerMarket.tierContracts(be.tier),
                PowerMarket.balancingPrice(spot));

        List<GridPayloads.ContractRow> contracts = new ArrayList<>();
        for (Contract c : be.contracts()) {
            contracts.add(new GridPayloads.ContractRow((byte) c.kind, c.size, c.price, c.endDay));
        }
        List<GridPayloads.ContractRow> offers = new ArrayList<>();
        // Offers depend only on seed, owner, tier and week, so reopening the screen in the same
        // week lists the same three.
        for (Contract c : PowerMarket.offers(seed, be.owner, be.tier, now[0])) {
            offers.add(new GridPayloads.ContractRow((byte) c.kind, c.size, c.price, c.endDay));
        }

        // The block position lets the client match the payload to the screen it has open.
        return new GridPayloads.GridStatusPayload(be.getBlockPos(), settings, nowData, totals, rules,
                contracts, offers);
    }
}
