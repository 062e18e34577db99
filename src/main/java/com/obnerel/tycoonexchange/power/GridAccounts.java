package com.obnerel.tycoonexchange.power;

import com.obnerel.money.api.AccountId;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide grid state: one shared account per owner, the draw ledgers keyed by account and by
 * player, and the current round's per-player sales.
 */
public final class GridAccounts extends SavedData {

    static final String NAME = "tycoonexchange_grid";

    public static GridAccounts get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(GridAccounts::new, GridAccounts::load, null), NAME);
    }

    /** The shared account of an owner, created on first use. */
    public static GridAccount of(MinecraftServer server, AccountId account) {
        return get(server).accounts.computeIfAbsent(account, GridAccount::new);
    }

    /** A player's exchange activity this round, created on first use. */
    static Person person(MinecraftServer server, UUID person) {
        return get(server).persons.computeIfAbsent(person, p -> new Person());
    }

    /** One player's exchange activity this round, across every one of their accounts. */
    static final class Person {
        final long[] exchange = new long[PowerMarket.TIERS];
        /** FE drawn this round, by tier. */
        final long[] drawn = new long[PowerMarket.TIERS];
        /** FE sold per account, by tier, in insertion order. */
        final Map<GridAccount, long[]> byAccount = new LinkedHashMap<>();

        void sell(GridAccount account, int tier, long fe) {
            exchange[tier] += fe;
            byAccount.computeIfAbsent(account, a -> new long[PowerMarket.TIERS])[tier] += fe;
        }
    }

    /** Settles the round's sales, then every account, loaded or not. */
    public static void settleAll(MinecraftServer server) {
        GridAccounts data = get(server);
        // Sales are settled first so each account's settle sees the credits from this round.
        data.settleMarkets(server);
        for (GridAccount a : data.accounts.values()) a.settle(server);
    }

    /**
     * Prices each player's total sales per tier once, then credits every account its share in
     * proportion to the FE it sold. The round is cleared afterwards.
     */
    void settleMarkets(MinecraftServer server) {
        if (persons.isEmpty()) return;
        for (Person p : persons.values()) {
            for (int t = 0; t < PowerMarket.TIERS; t++) {
                long total = p.exchange[t];
                // A tier with no sales is skipped, which also keeps total from being zero in the
                // division below.
                if (total <= 0 || p.byAccount.isEmpty()) continue;
                // Market and spot are read from the first account the player sold through.
                GridAccount any = p.byAccount.keySet().iterator().next();
                double cents = PowerMarket.exchangeCents(total, any.market(server, t), any.spot(server), t);
                for (Map.Entry<GridAccount, long[]> e : p.byAccount.entrySet()) {
                    long fe = e.getValue()[t];
                    // Each account gets the price of the player's whole tier total, split by its
                    // share of the FE. For example, 300 of 1000 FE priced at 5000 cents gives that
                    // account 1500.
                    if (fe > 0) e.getKey().sold(t, fe, cents * fe / total);
                }
            }
        }
        // The round is cleared even when some tiers were skipped, so sales never carry into the
        // next settlement.
        persons.clear();
    }

    private final Map<AccountId, GridAccount> accounts = new LinkedHashMap<>();

    /** Draw ledgers, keyed "a:" + account and "p:" + player. */
    private final Map<String, Ledger> ledgers = new LinkedHashMap<>();
    /** Current round's activity by player. */
    private final Map<UUID, Person> persons = new HashMap<>();

    public GridAccount find(AccountId account) {
        return accounts.get(account);
    }

    public void remove(AccountId account) {
        accounts.remove(account);
        // Ledger keys are built the same way as in ledgerDraw, so removal only matches if
        // AccountId's string form stays stable.
        ledgers.remove("a:" + account);
        ledgers.remove("p:" + account.id());
        setDirty();
    }

    /**
     * Persons alone never mark the data dirty, and the round's sales are never written by save.
     */
    public boolean isDirty() {
        // Saved whenever there is anything to keep, and once after a removal.
        return super.isDirty() || !accounts.isEmpty() || !ledgers.isEmpty();
    }

    /**
     * The ledger under a key, created on first use. Open draw is the larger of the account's and
     * the player's ledger.
     */
    static Ledger ledger(MinecraftServer server, String key) {
        return get(server).ledgers.computeIfAbsent(key, k -> new Ledger());
    }

    static long ledgerOpen(MinecraftServer server, AccountId account, UUID person) {
        long tick = server.overworld().getGameTime();
        GridAccounts data = get(server);
        Ledger a = data.ledgers.get("a:" + account);
        Ledger p = data.ledgers.get("p:" + person);
        // The larger of the two ledgers is used, not their sum, because every draw is booked to
        // both.
        return Math.max(a == null ? 0 : a.open(tick), p == null ? 0 : p.open(tick));
    }

    static void ledgerDraw(MinecraftServer server, AccountId account, UUID person, long fe) {
        long tick = server.overworld().getGameTime();
        ledger(server, "a:" + account).add(tick, fe);
        ledger(server, "p:" + person).add(tick, fe);
    }

    static void ledgerReturn(MinecraftServer server, AccountId account, UUID person, long fe) {
        long tick = server.overworld().getGameTime();
        GridAccounts data = get(server);
        Ledger a = data.ledgers.get("a:" + account);
        Ledger p = data.ledgers.get("p:" + person);
        if (a != null) a.take(tick, fe);
        if (p != null) p.take(tick, fe);
    }

    /** Drawn FE over the current and previous fixed window of 24000 ticks. */
    static final class Ledger {
        static final long WINDOW = 24_000L;
        long window = Long.MIN_VALUE, current, previous;

        private void roll(long tick) {
            // Windows are numbered by floor division, so negative ticks still fall in whole
            // windows. Ticks 0 to 23999 are window 0, 24000 to 47999 are window 1.
            long w = Math.floorDiv(tick, WINDOW);
            if (w == window) return;
            // Only a move to the next window keeps the old current as previous. A jump of two or
            // more windows, or the first roll from Long.MIN_VALUE, starts both counts at zero.
            previous = w == window + 1 ? current : 0;
            current = 0;
            window = w;
        }

        long open(long tick) {
            roll(tick);
            return current + previous;
        }

        void add(long tick, long fe) {
            roll(tick);
            current += fe;
        }

        void take(long tick, long fe) {
            roll(tick);
            // A return pays off the older window first, then the current one. For example, with
            // previous 500 and current 300, returning 700 leaves previous 0 and current 100.
            long fromPrev = Math.min(previous, fe);
            previous -= fromPrev;
            // Current never goes below zero, so a return larger than what is open is dropped
            // rather than carried forward.
            current = Math.max(0, current - (fe - fromPrev));
        }

        boolean empty() {
            return current <= 0 && previous <= 0;
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putLong("window", window);
            t.putLong("current", current);
            t.putLong("previous", previous);
            return t;
        }

        static Ledger load(CompoundTag t) {
            Ledger l = new Ledger();
            l.window = t.getLong("window");
            l.current = t.getLong("current");
            l.previous = t.getLong("previous");
            return l;
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (GridAccount a : accounts.values()) list.add(a.save());
        tag.put("accounts", list);
        ListTag led = new ListTag();
        for (Map.Entry<String, Ledger> e : ledgers.entrySet()) {
            // Empty ledgers are dropped on save, so they come back only when a new draw creates
            // them.
            if (e.getValue().empty()) continue;   // nothing to remember
            CompoundTag t = e.getValue().save();
            t.putString("key", e.getKey());
            led.add(t);
        }
        tag.put("ledgers", led);
        return tag;
    }

    public static GridAccounts load(CompoundTag tag, HolderLookup.Provider registries) {
        GridAccounts data = new GridAccounts();
        // Accounts whose load returns null are skipped.
        for (Tag t : tag.getList("accounts", Tag.TAG_COMPOUND)) {
            GridAccount a = GridAccount.load((CompoundTag) t);
            if (a != null) data.accounts.put(a.account, a);
        }
        for (Tag t : tag.getList("ledgers", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            data.ledgers.put(c.getString("key"), Ledger.load(c));
        }
        return data;
    }
}
