/*
 * Holds one account's positions and running counters, read and written through ExchangeData.
 * Positions are keyed company/side, so an account holds at most one long and one short per
 * company. save() writes the account as a string, the counters and each position into one compound
 * tag. load() reverses this and returns null when the account string does not parse.
 */
package com.obnerel.tycoonexchange.stock;

import com.obnerel.money.api.AccountId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * One account's trading state: open positions plus the running counters.
 */
public final class Portfolio {
    private final AccountId account;
    /**
     * Keys come from Position.key, such as the long key of a company id plus "/long".
     */
    final Map<String, Position> positions = new LinkedHashMap<>();
    int lastDay;

    long dividends;
    long interest;
    long realized;
    long turnover;
    /**
     * Saved and loaded like the other counters, but no getter here exposes it.
     */
    long forgiven;
    long debt;

    Portfolio(AccountId account, int day) {
        this.account = account;
        this.lastDay = day;
    }

    public AccountId account() { return account; }

    public List<Position> positions() {
        // A copy, so callers cannot add or remove positions in the map.
        return new ArrayList<>(positions.values());
    }

    public Position position(String company, Position.Side side) {
        return positions.get(Position.key(company, side));
    }

    public long dividends() { return dividends; }
    public long interest() { return interest; }
    public long realized() { return realized; }
    public long turnover() { return turnover; }
    public long debt() { return debt; }
    public int lastDay() { return lastDay; }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("account", account.toString());
        t.putInt("lastDay", lastDay);
        t.putLong("dividends", dividends);
        t.putLong("interest", interest);
        t.putLong("realized", realized);
        t.putLong("turnover", turnover);
        t.putLong("forgiven", forgiven);
        t.putLong("debt", debt);
        ListTag list = new ListTag();
        for (Position p : positions.values()) list.add(p.save());
        t.put("positions", list);
        return t;
    }

    static Portfolio load(CompoundTag t) {
        AccountId account = AccountId.parse(t.getString("account"));
        if (account == null) return null;
        // CompoundTag getters yield 0 for absent keys, so older tags without a counter load it as
        // 0.
        Portfolio p = new Portfolio(account, t.getInt("lastDay"));
        p.dividends = t.getLong("dividends");
        p.interest = t.getLong("interest");
        p.realized = t.getLong("realized");
        p.turnover = t.getLong("turnover");
        p.forgiven = t.getLong("forgiven");
        p.debt = t.getLong("debt");
        for (Tag pt : t.getList("positions", Tag.TAG_COMPOUND)) {
            Position pos = Position.load((CompoundTag) pt);
            // Positions are re-keyed from their own company and side; two entries with the same
            // key keep the later one.
            p.positions.put(pos.key(), pos);
        }
        return p;
    }
}
