package com.obnerel.tycoonexchange.power;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.TycoonExchange;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/**
 * One grid operator = its money account + its contracts + its settlement totals.
 * Balances live with {@link MoneyAPI}, not here.
 */
public final class GridAccount {

    final AccountId account;
    final List<Contract> contracts = new ArrayList<>();

    /** Unbooked money in cents; whole cents are booked in {@link #book}. */
    double pending;
    /**
     * MIN_VALUE means no day seen yet, so the first refresh always resets the daily counters.
     */
    int statsDay = Integer.MIN_VALUE;
    long todaySoldFe;
    long todayDeliveredFe;
    long todayShortFe;
    long todayBoughtFe;
    long todayEarned;
    long todaySpent;
    long totalEarned;
    long totalSpent;

    // cache
    private int nowDay = Integer.MIN_VALUE;
    private int nowHour = -1;
    private double spot;
    /**
     * One slot per tier, 0..3; tier arguments must stay in that range.
     */
    private final long[] market = new long[PowerMarket.TIERS];
    private long demand;
    private boolean stale = true;

    // current period, cleared at each settlement
    private boolean active;
    private long delivered;
    private long covered;
    private int settles;

    // windows of 20 settlements: the UI rates
    private final long[] windowExchange = new long[PowerMarket.TIERS];
    private long windowDelivered;
    private long windowShort;
    final long[] rateExchange = new long[PowerMarket.TIERS];
    long rateDelivered;
    long rateShort;

    boolean noMoney;

    GridAccount(AccountId account) {
        this.account = account;
    }

    public AccountId account() {
        return account;
    }

    public List<Contract> contracts() {
        return List.copyOf(contracts);
    }

    public double pending() {
        return pending;
    }

    public long totalEarned() {
        return totalEarned;
    }

    public long totalSpent() {
        return totalSpent;
    }

    // --- hour cache ---------------------------------------------------------

    /**
     * Recompute the hour cache when stale or the day/hour moved. On a new day
     * today's counters are reset; ended contracts are dropped.
     */
    void refresh(MinecraftServer server) {
        int[] n = PowerMarket.now(server.overworld());
        // Skips recomputing unless invalidated or the world day or hour has changed.
        if (!stale && n[0] == nowDay && n[1] == nowHour) {
            return;
        }
        if (n[0] != statsDay) {
            statsDay = n[0];
            todaySoldFe = todayDeliveredFe = todayShortFe = todayBoughtFe = 0;
            todayEarned = todaySpent = 0;
        }
        int day = n[0];
        // A contract whose endDay is today counts as already ended.
        contracts.removeIf(c -> c.endDay <= day);
        nowDay = n[0];
        nowHour = n[1];
        spot = PowerPrices.usdPerMwh(n[0], n[1], PowerMarket.seed(server.overworld()));
        for (int t = 0; t < PowerMarket.TIERS; t++) {
            market[t] = PowerMarket.market(t, n[0], n[1]);
        }
        long d = 0;
        for (Contract c : contracts) {
            d += c.demand(n[0], n[1]);
        }
        demand = d;
        stale = false;
    }

    /** Marks the cache stale: the next {@link #refresh} recomputes it. */
    void invalidate() {
        stale = true;
    }

    double spot(MinecraftServer server) {
        refresh(server);
        return spot;
    }

    long market(MinecraftServer server, int tier) {
        refresh(server);
        return market[tier];
    }

    long demand(MinecraftServer server) {
        refresh(server);
        return demand;
    }

    /** Marks the current period as active so it gets settled. */
    void touch() {
        active = true;
    }

    // --- delivery -------------------------------------------------------------

    /** FE this account can still absorb (open demand, plus exchange room when selling). */
    long room(MinecraftServer server, GridAccounts.Person person, int tier, boolean selling) {
        refresh(server);
        // Exchange room counts only while selling and never goes negative once the person's
        // exchange use reaches the market figure.
        return openDemand() + (selling ? Math.max(0, market[tier] - person.exchange[tier]) : 0);
    }

    private long openDemand() {
        return Math.max(0, demand - delivered - covered);
    }

    /**
     * Land {@code fe} at this account. The returned part first fills exchange
     * room, then open demand as covered FE; the fresh rest fills open demand as
     * delivered FE, and whatever is left over is sold on the exchange.
     */
    void accept(GridAccounts.Person person, int tier, long fe, long returned, boolean selling) {
        // Exchange room is read from the hour cache; a caller is expected to have refreshed it,
        // for example through room.
        long exRoom = selling ? Math.max(0, market[tier] - person.exchange[tier]) : 0;
        // Only up to fe of the returned amount counts, and a negative returned amount is treated
        // as zero.
        long back = Math.min(fe, Math.max(0, returned));
        long backExchange = Math.min(back, exRoom);
        long backCovered = Math.min(back - backExchange, openDemand());
        covered += backCovered;
        long fresh = fe - backExchange - backCovered;
        long freshDelivered = Math.min(fresh, openDemand());
        delivered += freshDelivered;
        // Returned FE placed on the exchange plus fresh FE that found no open demand. Example: fe
        // 100, returned 30, exRoom 10, open demand 50: backExchange 10, backCovered 20, fresh 70,
        // freshDelivered 30, so 50 goes to the exchange.
        long toExchange = backExchange + fresh - freshDelivered;
        if (toExchange > 0) {
            person.sell(this, tier, toExchange);
        }
        active = true;
    }

    /** {@code fe} was sold on the exchange for {@code cents}. */
    void sold(int tier, long fe, double cents) {
        pending += cents;
        todaySoldFe += fe;
        windowExchange[tier] += fe;
        active = true;
    }

    void drew(long fe, double cents) {
        pending -= cents;
        todayBoughtFe += fe;
    }

    // --- settlement ----------------------------------------------------------

    /**
     * Settle what this account delivered against its contracts and charge any
     * shortfall at the balancing price; every 20 settlements update the rates
     * and book the pending money.
     */
    void settle(MinecraftServer server) {
        // Idle accounts with no contracts skip settlement, so they do not advance the
        // 20-settlement window.
        if (!active && contracts.isEmpty()) {
            return;
        }
        active = false;
        refresh(server);
        if (demand > 0) {
            double c = 0;
            for (Contract k : contracts) {
                long want = k.demand(nowDay, nowHour);
                // Delivered FE is split among contracts by their share of demand and paid at each
                // contract's own price.
                c += delivered * ((double) want / demand) * PowerMarket.centsPerFe(k.price);
            }
            pending += c;
            // Covered FE is not paid here but still counts against the shortfall.
            long missing = demand - delivered - covered;
            if (missing > 0) {
                // The shortfall is charged at the balancing price derived from the current spot
                // price.
                pending -= missing * PowerMarket.centsPerFe(PowerMarket.balancingPrice(spot));
                todayShortFe += missing;
                windowShort += missing;
            }
            todayDeliveredFe += delivered + covered;
            windowDelivered += delivered + covered;
        }
        delivered = 0;
        covered = 0;
        // Each 20th settlement averages the windows into per-settlement rates and books money;
        // windows reset after.
        if (++settles % 20 == 0) {
            for (int t = 0; t < PowerMarket.TIERS; t++) {
                rateExchange[t] = windowExchange[t] / 20;
                windowExchange[t] = 0;
            }
            rateDelivered = windowDelivered / 20;
            rateShort = windowShort / 20;
            windowShort = windowDelivered = 0;
            book(server);
        }
    }

    /**
     * Deposit whole pending earnings; when pending is a debt, withdraw as much
     * of it as the account can pay and flag the account when it falls short.
     */
    void book(MinecraftServer server) {
        // The cast truncates toward zero, so fractions of a cent in either direction stay in
        // pending.
        long whole = (long) pending;
        if (whole > 0) {
            MoneyAPI.deposit(server, account, whole);
            todayEarned += whole;
            totalEarned += whole;
            pending -= whole;
        } else if (whole < 0) {
            // Takes at most the positive balance, so an empty or negative balance withdraws
            // nothing.
            long have = Math.max(0, MoneyAPI.balance(server, account));
            long take = Math.min(have, -whole);
            // If the withdrawal fails, pending keeps the full debt.
            if (take > 0 && MoneyAPI.withdraw(server, account, take).success()) {
                todaySpent += take;
                totalSpent += take;
                pending += take;
            }
            // Set whenever the debt could not be fully paid, even when part of it was.
            if (take < -whole) {
                noMoney = true;
            }
        }
        // Cleared only when the debt is under a cent and the balance is above 10000.
        if (noMoney && pending > -100 && MoneyAPI.balance(server, account) > 10000) {
            noMoney = false;
        }
    }

    /** The account's outstanding debt in whole cents. */
    public long debt() {
        // Rounds a fractional debt up: a pending of -12.3 reports 13.
        return pending < 0 ? (long) Math.ceil(-pending) : 0;
    }

    // --- legacy book ------------------------------------------------------------

    /** Merge a legacy book into this account, up to the tier's contract limit. */
    void absorbLegacy(CompoundTag tag, int tier) {
        int cap = PowerMarket.tierContracts(tier);
        for (Tag t : tag.getList("contracts", Tag.TAG_COMPOUND)) {
            Contract c = Contract.load((CompoundTag) t);
            boolean dup = false;
            for (Contract o : contracts) {
                // A duplicate must match on all four fields; the loop does not break on the first
                // match.
                dup |= o.kind == c.kind && o.size == c.size
                        && o.price == c.price && o.endDay == c.endDay;
            }
            if (dup) {
                continue;
            }
            // Contracts over the tier's limit are logged and dropped, not kept.
            if (contracts.size() < cap) {
                contracts.add(c);
            } else {
                TycoonExchange.LOGGER.info(
                        "Grid account {}: old contract ({} FE/t) over the limit of {} contracts, ended",
                        account, c.size, cap);
            }
        }
        pending += tag.getDouble("pending");
        totalEarned += tag.getLong("totalEarned");
        totalSpent += tag.getLong("totalSpent");
        // The merged contracts change demand, so the cache must be rebuilt.
        stale = true;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("account", account.toString());
        ListTag list = new ListTag();
        for (Contract c : contracts) {
            list.add(c.save());
        }
        tag.put("contracts", list);
        tag.putDouble("pending", pending);
        tag.putInt("statsDay", statsDay);
        tag.putLong("todaySoldFe", todaySoldFe);
        tag.putLong("todayDeliveredFe", todayDeliveredFe);
        tag.putLong("todayShortFe", todayShortFe);
        tag.putLong("todayBoughtFe", todayBoughtFe);
        tag.putLong("todayEarned", todayEarned);
        tag.putLong("todaySpent", todaySpent);
        tag.putLong("totalEarned", totalEarned);
        tag.putLong("totalSpent", totalSpent);
        return tag;
    }

    static GridAccount load(CompoundTag tag) {
        AccountId id = AccountId.parse(tag.getString("account"));
        // An unparsable account id makes the whole record unloadable, reported by returning null.
        if (id == null) {
            return null;
        }
        GridAccount a = new GridAccount(id);
        for (Tag t : tag.getList("contracts", Tag.TAG_COMPOUND)) {
            a.contracts.add(Contract.load((CompoundTag) t));
        }
        a.pending = tag.getDouble("pending");
        // A missing statsDay falls back to MIN_VALUE so the daily counters reset on the first
        // refresh.
        a.statsDay = tag.contains("statsDay") ? tag.getInt("statsDay") : Integer.MIN_VALUE;
        a.todaySoldFe = tag.getLong("todaySoldFe");
        a.todayDeliveredFe = tag.getLong("todayDeliveredFe");
        a.todayShortFe = tag.getLong("todayShortFe");
        a.todayBoughtFe = tag.getLong("todayBoughtFe");
        a.todayEarned = tag.getLong("todayEarned");
        a.todaySpent = tag.getLong("todaySpent");
        a.totalEarned = tag.getLong("totalEarned");
        a.totalSpent = tag.getLong("totalSpent");
        return a;
    }
}
