package com.obnerel.tycoonexchange.stock;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableMap;

import net.minecraft.network.chat.Component;

/**
 * One tradable company: its price history, its corporate actions, and the simulation parameters
 * derived at load time.
 */
public final class Company {
    /**
     * Sentinel for no bankruptcy; listedOn and bankruptOn compare against it directly.
     */
    public static final int NEVER = Integer.MAX_VALUE;

    final String id;
    final String sector;
    final int index;
    final boolean reconstructed;
    /** Daily closes in cents, day = epoch day. First day is when the company listed. */
    final int[] days;
    final long[] cents;
    /** Daily real trading volume in shares, as delivered. Splits are accounted for on use. */
    final long[] volume;
    /**
     * Prefix sums: volumeSum[k] is the total of volume[0..k-1], one longer than volume.
     */
    final long[] volumeSum;
    /** First day the company is bankrupt, or NEVER. */
    final int bankrupt;
    /** Dividends by day: dollars per share. */
    final NavigableMap<Integer, Double> dividends;
    /** Splits by day: the two terms of the split ratio. */
    final NavigableMap<Integer, double[]> splits;
    final double driftPerDay;
    final double sigmaPerDay;
    /** Average daily volume used for days after the last real day. */
    final double futureVolume;
    /** Dividend seasons: [month, day, fraction of that day's close], oldest first, from the last
     *  year of real data; empty for companies that go bankrupt. */
    final List<double[]> dividendPattern;

    Company(String id, String sector, int index, boolean reconstructed, int[] days, long[] cents,
            long[] volume, int bankrupt, NavigableMap<Integer, Double> dividends,
            NavigableMap<Integer, double[]> splits, double driftPerDay, double sigmaPerDay,
            double futureVolume, List<double[]> dividendPattern) {
        this.id = id;
        this.sector = sector;
        this.index = index;
        this.reconstructed = reconstructed;
        this.days = days;
        this.cents = cents;
        this.volume = volume;
        this.bankrupt = bankrupt;
        this.dividends = dividends;
        this.splits = splits;
        this.driftPerDay = driftPerDay;
        this.sigmaPerDay = sigmaPerDay;
        this.futureVolume = futureVolume;
        this.dividendPattern = dividendPattern;
        this.volumeSum = new long[volume.length + 1];
        // Example: volumes 5, 7 give volumeSum 0, 5, 12.
        for (int i = 0; i < volume.length; i++) volumeSum[i + 1] = volumeSum[i] + volume[i];
    }

    public String id() { return id; }
    public String sector() { return sector; }
    public int index() { return index; }
    public boolean reconstructed() { return reconstructed; }
    public double driftPerDay() { return driftPerDay; }
    public double sigmaPerDay() { return sigmaPerDay; }
    /** The historic dividend seasons. */
    public List<double[]> dividendPattern() { return dividendPattern; }
    public int firstDay() { return days[0]; }
    public int lastRealDay() { return days[days.length - 1]; }
    /** The bankruptcy day, or {@link #NEVER} if the company never goes bankrupt. */
    public int bankruptDay() { return bankrupt; }
    /** Whether the company is listed and not yet bankrupt on {@code day}. */
    public boolean listedOn(int day) { return day >= days[0] && day < bankrupt; }
    /** Whether the company is bankrupt on {@code day}. */
    public boolean bankruptOn(int day) { return day >= bankrupt; }
    public LocalDate firstDate() { return LocalDate.ofEpochDay(days[0]); }
    public Component name() {
        return Component.translatable(
                "tycoonexchange.company." + id);
    }

    public Component ticker() {
        return Component.translatable("tycoonexchange.ticker." + id);
    }

    public Component sectorName() {
        return Component.translatable("tycoonexchange.sector." + sector);
    }

    /** Index of the last real day <= day, or -1 if day is before this company existed. */
    int floorIndex(int day) {
        int i = Arrays.binarySearch(days, day);
        return i >= 0 ? i : -i - 2;
    }

    /** Average daily volume over the last 20 real days up to {@code day}, in shares as of {@code day}. */
    double averageVolume(int day) {
        // After the real data the stored average stands in. Every result is at least 1000 shares.
        if (day > lastRealDay()) return Math.max(1000.0, futureVolume);
        int i = floorIndex(day);
        // Before listing, the first day's volume is used.
        if (i < 0) return Math.max(1000.0, volume[0]);
        int from = Math.max(0, i - 19);
        // Without a split in the window the prefix sums give the average directly.
        double avg;
        // The window is up to 20 real days ending at i. Splits on days[from] itself are excluded,
        // matching the per-day scaling below.
        if (splits.subMap(days[from], false, day, true).isEmpty()) {
            avg = (double) (volumeSum[i + 1] - volumeSum[from]) / (i + 1 - from);
        } else {
            double sum = 0.0;
            for (int k = from; k <= i; k++) {
                double f = 1.0;
                // Each day's volume is scaled by every split after that day up to day, giving
                // shares as of day. Example: a 2:1 split doubles earlier volumes.
                for (double[] s : splits.subMap(days[k], false, day, true).values()) {
                    f *= s[0] / s[1];
                }
                sum += volume[k] * f;
            }
            avg = sum / (i + 1 - from);
        }
        return Math.max(1000.0, avg);
    }
}
