/*
 * Keeps all stock state as SavedData on the overworld, created or loaded through get(). It holds a
 * portfolio per account, a price-impact offset per company and the last settled day. Each impact
 * is stored as an offset and the day it was set, and it decays only when read. Mutators call
 * setDirty() so the next save writes the change. save() and load() map the three parts to the NBT
 * keys portfolios, impacts and lastSettled.
 */
package com.obnerel.tycoonexchange.stock;

import com.obnerel.money.api.AccountId;
import com.obnerel.tycoonexchange.Config;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All stock state in the overworld's saved data: player portfolios, the price impact currently
 * decaying from player trades, and the settlement bookmark.
 */
public final class ExchangeData extends SavedData {
    /**
     * The storage key passed to computeIfAbsent in get(); data saved under another name would not
     * be found.
     */
    static final String NAME = "tycoonexchange_stocks";

    /**
     * Insertion order is kept, so portfolios are written and listed in creation order.
     */
    private final Map<AccountId, Portfolio> portfolios = new LinkedHashMap<>();
    /** company id -> {impact offset, day it was set}. */
    private final Map<String, double[]> impacts = new LinkedHashMap<>();
    /** The last settled day. */
    int lastSettled = Integer.MIN_VALUE;

    public static ExchangeData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ExchangeData::new, ExchangeData::load, null),
                NAME);
    }

    /**
     * Null when the account has never traded.
     */
    public Portfolio portfolio(AccountId account) {
        return portfolios.get(account);
    }

    Portfolio portfolioOrCreate(AccountId account, int day) {
        // setDirty() runs only when a new portfolio is actually created.
        return portfolios.computeIfAbsent(account, a -> {
            setDirty();
            return new Portfolio(a, day);
        });
    }

    public Collection<Portfolio> portfolios() {
        // A live view of the map, not a copy; removing through it skips setDirty().
        return portfolios.values();
    }

    /** The price impact currently live for a company, or 0 — geometrically decayed to {@code day}. */
    public double impact(String company, int day) {
        double[] o = impacts.get(company);
        if (o == null || o[0] == 0.0) return 0.0;
        // Elapsed days never go negative, so an earlier day cannot amplify the offset. An offset
        // of 0.1 with decay 0.9 becomes 0.0729 after three days; anything below 1e-5 counts as 0.
        int elapsed = Math.max(0, day - (int) o[1]);
        double decay = Config.IMPACT_DECAY.get();
        double value = o[0] * Math.pow(decay, elapsed);
        return Math.abs(value) < 1e-5 ? 0.0 : value;
    }

    void addImpact(String company, int day, double delta) {
        // The current decayed value is folded in before the decay clock restarts at day. 0.0729
        // plus a delta of 0.05 is stored as 0.1229 set on day.
        impacts.put(company, new double[]{ impact(company, day) + delta, day });
        setDirty();
    }

    public void resetImpact(String company) {
        impacts.remove(company);
        setDirty();
    }

    public void remove(AccountId account) {
        portfolios.remove(account);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Portfolio p : portfolios.values()) list.add(p.save());
        tag.put("portfolios", list);
        CompoundTag imp = new CompoundTag();
        for (Map.Entry<String, double[]> e : impacts.entrySet()) {
            CompoundTag one = new CompoundTag();
            one.putDouble("offset", e.getValue()[0]);
            // The day is kept in a double array in memory but is written as an int.
            one.putInt("day", (int) e.getValue()[1]);
            imp.put(e.getKey(), one);
        }
        tag.put("impacts", imp);
        tag.putInt("lastSettled", lastSettled);
        return tag;
    }

    public static ExchangeData load(CompoundTag tag, HolderLookup.Provider registries) {
        ExchangeData data = new ExchangeData();
        // Portfolio.load returns null for an unparsable account, and that portfolio is dropped.
        for (Tag t : tag.getList("portfolios", Tag.TAG_COMPOUND)) {
            Portfolio p = Portfolio.load((CompoundTag) t);
            if (p != null) data.portfolios.put(p.account(), p);
        }
        CompoundTag imp = tag.getCompound("impacts");
        for (String key : imp.getAllKeys()) {
            CompoundTag one = imp.getCompound(key);
            data.impacts.put(key, new double[]{ one.getDouble("offset"), one.getInt("day") });
        }
        // Without a stored bookmark nothing has been settled yet.
        data.lastSettled = tag.contains("lastSettled") ? tag.getInt("lastSettled") : Integer.MIN_VALUE;
        return data;
    }
}
