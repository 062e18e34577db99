// Stand-in for the money mod's API: balances in cents, kept in the overworld's saved data.
package com.obnerel.money.api;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;

public final class MoneyAPI {
    private MoneyAPI() {}

    /** Whether a transfer went through. */
    public record Result(boolean success) {}

    /** The balances, saved with the world. */
    public static final class Balances extends SavedData {
        final Map<AccountId, Long> cents = new LinkedHashMap<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            cents.forEach((id, c) -> tag.putLong(id.toString(), c));
            return tag;
        }

        static Balances load(CompoundTag tag, HolderLookup.Provider registries) {
            Balances b = new Balances();
            for (String key : tag.getAllKeys()) {
                AccountId id = AccountId.parse(key);
                if (id != null) b.cents.put(id, tag.getLong(key));
            }
            return b;
        }
    }

    private static Balances balances(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Balances::new, Balances::load, null), "money");
    }

    public static AccountId accountOf(Player player) {
        return AccountId.of("player", player.getUUID());
    }

    public static long balance(MinecraftServer server, AccountId account) {
        return balances(server).cents.getOrDefault(account, 0L);
    }

    private static void add(MinecraftServer server, AccountId account, long cents) {
        Balances b = balances(server);
        b.cents.merge(account, cents, Long::sum);
        b.setDirty();
    }

    public static Result deposit(MinecraftServer server, AccountId account, long cents) {
        if (cents < 0) return new Result(false);
        add(server, account, cents);
        return new Result(true);
    }

    /** The reason is for the money mod's ledger, which the stand-in does not keep. */
    public static Result deposit(MinecraftServer server, AccountId account, long cents, String reason) {
        return deposit(server, account, cents);
    }

    public static Result refund(MinecraftServer server, AccountId account, long cents) {
        return deposit(server, account, cents);
    }

    /** Fails without funds. */
    public static Result withdraw(MinecraftServer server, AccountId account, long cents) {
        if (cents < 0 || balance(server, account) < cents) return new Result(false);
        add(server, account, -cents);
        return new Result(true);
    }

    /** Takes from the player's own account; fails without funds. */
    public static Result charge(ServerPlayer player, long cents) {
        return withdraw(player.server, accountOf(player), cents);
    }

    public static long dollars(long dollars) {
        return dollars * 100;
    }

    /** {@code $1,234.56}, {@code -$12.34}. */
    public static String format(long cents) {
        long abs = Math.abs(cents);
        return (cents < 0 ? "-" : "") + String.format(Locale.ROOT, "$%,d.%02d", abs / 100, abs % 100);
    }
}
