package com.obnerel.tycoonexchange.power;

import java.time.LocalDate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** A customer's contract: a kind of customer, a flow size, and one fixed price. */
public final class Contract {

    /** Customer kinds; each names a {@code tycoonexchange.customer.*} translation key. */
    public static final String[] KINDS = {"residents", "factory", "datacenter"};

    /** Price premium per customer kind. */
    static final double[] PREMIUM = {1.35, 1.2, 1.15};

    /** Normalized demand profiles per hour of day. */
    private static final double[] RESIDENTS = {
            0.55, 0.48, 0.45, 0.44, 0.45, 0.52, 0.72, 0.95,
            0.92, 0.82, 0.80, 0.86, 0.92, 0.86, 0.80, 0.84,
            0.98, 1.25, 1.60, 1.78, 1.72, 1.52, 1.15, 0.82};
    private static final double[] FACTORY_WORKDAY = {
            0.30, 0.30, 0.30, 0.30, 0.30, 0.45, 1.40, 1.45,
            1.45, 1.45, 1.45, 1.40, 1.35, 1.45, 1.45, 1.45,
            1.40, 1.35, 1.30, 1.25, 1.20, 1.10, 0.50, 0.35};
    private static final double FACTORY_WEEKEND = 0.25;

    final int kind;
    /**
     * Contracted flow before the hourly profile is applied.
     */
    final long size;   // FE/tick
    final double price;
    final int endDay;

    public Contract(int kind, long size, double price, int endDay) {
        // Kind is clamped into KINDS, so any out-of-range value becomes the first or last kind
        // instead of throwing in name or save.
        this.kind = Math.max(0, Math.min(KINDS.length - 1, kind));
        this.size = size;
        this.price = price;
        this.endDay = endDay;
    }

    public int kind() {
        return kind;
    }

    public long size() {
        return size;
    }

    public double price() {
        return price;
    }

    public int endDay() {
        return endDay;
    }

    public Component name() {
        return Component.translatable("tycoonexchange.customer." + KINDS[kind]);
    }

    /** Normalized demand for a customer kind at a world day/hour. */
    public static double profile(int kind, int day, int hour) {
        // An out-of-range hour is clamped to 0..23 so the 24-entry tables are never overrun.
        hour = Math.max(0, Math.min(23, hour));
        return switch (kind) {
            case 0 -> RESIDENTS[hour];
            // The day number is taken as an epoch day, so the factory's workday or weekend profile
            // follows the calendar weekday.
            case 1 -> LoadProfile.dayKind(LocalDate.ofEpochDay(day)) == 0
                    ? FACTORY_WORKDAY[hour]
                    : FACTORY_WEEKEND;
            // Kinds with no table, such as datacenter, draw flat demand all day.
            default -> 1.0;
        };
    }

    /** FE demanded this hour = contracted size × normalized profile. */
    public long demand(int day, int hour) {
        // Example: size 1000 for residents at hour 19 gives round(1000 × 1.78) = 1780.
        return Math.round(size * profile(kind, day, hour));
    }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // Kind is stored by name, not index, so reordering KINDS keeps saved data readable.
        t.putString("kind", KINDS[kind]);
        t.putLong("size", size);
        t.putDouble("price", price);
        t.putInt("endDay", endDay);
        return t;
    }

    static Contract load(CompoundTag t) {
        // An unknown or missing kind name falls back to the first kind.
        int kind = 0;
        for (int i = 0; i < KINDS.length; i++) {
            if (KINDS[i].equals(t.getString("kind"))) {
                kind = i;
            }
        }
        return new Contract(kind, t.getLong("size"), t.getDouble("price"), t.getInt("endDay"));
    }
}
