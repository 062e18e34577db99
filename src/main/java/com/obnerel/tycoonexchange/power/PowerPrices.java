package com.obnerel.tycoonexchange.power;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.tycoonexchange.TycoonExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Day-ahead power prices (EUR/MWh) from a bundled CSV, rows {@code date,usdPerEur,h00..h23}.
 *
 * Two regimes, strictly separated:
 * - up to the last day in the file: 1:1, the price of THAT day and hour;
 * - after that: a matching past day (same day type, near the same date), scaled by a per-seed
 * monthly random walk.
 * Every USD price uses the EUR/USD rate of that very day ({@link #usdPerEur}).
 */
public final class PowerPrices {
    private static final String FILE = "/tycoonexchange_data/power/dayahead_de.csv";

    private static volatile Data data;
    // per world seed
    private static final Map<Long, double[]> LEVELS = new ConcurrentHashMap<>(); // cumulative log level per month

    private PowerPrices() {
    }

    // float[][], not double, to keep the table small.
    private record Data(int first, int realFrom, float[][] eur, float[] rate) {
        int last() {
            return first + eur.length - 1;
        }
    }

    private static Data data() {
        Data d = data;
        if (d == null) {
            synchronized (PowerPrices.class) {
                if (data == null) {
                    data = load();
                }
                d = data;
            }
        }
        return d;
    }

    private static Data load() {
        List<float[]> rows = new ArrayList<>();
        List<Float> rates = new ArrayList<>();
        // These defaults apply when the file or meta.json cannot be read.
        int first = (int) LocalDate.of(2000, 1, 1).toEpochDay();
        int realFrom = (int) LocalDate.of(2015, 1, 5).toEpochDay();
        try (InputStream in = PowerPrices.class.getResourceAsStream(FILE)) {
            if (in == null) {
                throw new IOException("missing " + FILE);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            int expected = Integer.MIN_VALUE;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                String[] f = line.split(",");
                int day = (int) LocalDate.parse(f[0]).toEpochDay();
                if (expected == Integer.MIN_VALUE) {
                    first = day;
                } else {
                    // Missing dates repeat the previous row, so the index day - first stays exact;
                    // rows must be in ascending date order, since an earlier date adds no bridge
                    // and shifts the following days.
                    for (; expected < day; expected++) { // bridge holes with the predecessor
                        // The same array is shared, not copied; rows must not be modified after
                        // loading.
                        rows.add(rows.get(rows.size() - 1));
                        rates.add(rates.get(rates.size() - 1));
                    }
                }
                float[] hours = new float[24];
                for (int h = 0; h < 24; h++) {
                    hours[h] = Float.parseFloat(f[2 + h]);
                }
                rows.add(hours);
                rates.add(Float.parseFloat(f[1]));
                expected = day + 1;
            }
        } catch (IOException | RuntimeException failed) {
            // missing prices must not take down the economy
            TycoonExchange.LOGGER.error("Power prices unreadable - the grid connection uses 50 EUR/MWh", failed);
        }
        try (InputStream in = PowerPrices.class.getResourceAsStream("/tycoonexchange_data/power/meta.json")) {
            if (in != null) {
                JsonObject meta = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                realFrom = (int) LocalDate.parse(meta.get("realFrom").getAsString()).toEpochDay();
            }
        } catch (IOException | RuntimeException ignored) {
            // keeps the default date
        }
        // With no readable rows a single flat day at 50 EUR/MWh and rate 1.10 is used, so every
        // index clamps into bounds.
        if (rows.isEmpty()) {
            float[] flat = new float[24];
            Arrays.fill(flat, 50f);
            rows.add(flat); // never empty, so lookups stay in bounds
            rates.add(1.10f);
        }
        float[] rate = new float[rates.size()];
        for (int i = 0; i < rate.length; i++) {
            rate[i] = rates.get(i);
        }
        return new Data(first, realFrom, rows.toArray(new float[0][]), rate);
    }

    public static int firstDay() {
        return data().first;
    }

    /** The last day with REAL prices - until then 1:1 from history. */
    public static int lastRealDay() {
        return data().last();
    }

    public static boolean isReal(int day) {
        Data d = data();
        // Days from realFrom up to the last row count as real; earlier file days do not, even
        // though they come from the file.
        return day >= d.realFrom && day <= d.last();
    }

    /**
     * The reference price (EUR/MWh) at day and hour - see class header.
     */
    public static double eurPerMwh(int day, int hour, long seed) {
        Data d = data();
        hour = Math.max(0, Math.min(23, hour));
        if (day < d.first) { // before the file: the same day of year in the file's first year
            LocalDate date = LocalDate.ofEpochDay(day);
            // Day of year is capped at 365, so 31 December of a leap year maps to the first year's
            // last regular day rather than past it; the index is clamped to the loaded rows for a
            // file that starts after 1 January or holds less than a year.
            LocalDate same = LocalDate.ofEpochDay(d.first).withDayOfYear(Math.min(date.getDayOfYear(), 365));
            return d.eur[(int) Math.max(0, Math.min(d.eur.length - 1, same.toEpochDay() - d.first))][hour];
        }
        if (day <= d.last()) {
            return d.eur[day - d.first][hour];
        }
        // future: day-type matched, season roughly right, cumulative random level
        return d.eur[sourceDay(d, day, seed) - d.first][hour] * level(d, day, seed);
    }

    /** USD per EUR on that day, clamped to the days in the file. */
    public static double usdPerEur(int day) {
        Data d = data();
        int i = Math.max(0, Math.min(d.rate.length - 1, day - d.first));
        return d.rate[i];
    }

    /** The spot price in USD/MWh: EUR price times that day's EUR/USD rate. */
    public static double usdPerMwh(int day, int hour, long seed) {
        return eurPerMwh(day, hour, seed) * usdPerEur(day);
    }

    /** One whole day as USD/MWh curve - for the chart. */
    public static float[] dayCurve(int day, long seed) {
        float[] out = new float[24];
        for (int h = 0; h < 24; h++) {
            out[h] = (float) usdPerMwh(day, h, seed);
        }
        return out;
    }

    // ---- Future (deterministic from the world seed) --------------------

    /** Maps a market day onto a matching real day: weekend to weekend, within three weeks of the same date. */
    private static int sourceDay(Data d, int day, long seed) {
        LocalDate date = LocalDate.ofEpochDay(day);
        boolean weekend = date.getDayOfWeek().getValue() >= 6;
        LocalDate last = LocalDate.ofEpochDay(d.last());
        long h = mix(seed ^ day * 0x9E3779B97F4A7C15L ^ 0x51ED270B27L);
        for (int attempt = 0; attempt < 40; attempt++) {
            // Years back 1..3 counted from the year of the last real day.
            int yearsBack = 1 + Math.floorMod(h, 3); // the last three real years
            // floorMod(...,43) - 21 gives a shift of -21..+21 days.
            int shift = Math.floorMod(h >>> 8, 43) - 21; // up to three weeks around the same date
            LocalDate candidate = date.withYear(last.getYear() - yearsBack + 1);
            // A same-date candidate after the last real day moves one year earlier.
            if (candidate.toEpochDay() > d.last()) {
                candidate = candidate.minusYears(1);
            }
            candidate = candidate.plusDays(shift);
            boolean candWeekend = candidate.getDayOfWeek().getValue() >= 6;
            int c = (int) candidate.toEpochDay();
            // A candidate must match weekday/weekend and lie inside the file; otherwise the hash
            // is remixed, up to 40 tries.
            if (candWeekend == weekend && c >= d.first && c <= d.last()) {
                return c;
            }
            h = mix(h + 1);
        }
        return d.last(); // no match - the last real day
    }

    /** Cumulative random level: log-normal drift 2 %/year, monthly noise +-6 %, kept between 0.25 and 6. */
    private static double level(Data d, int day, long seed) {
        LocalDate last = LocalDate.ofEpochDay(d.last());
        LocalDate date = LocalDate.ofEpochDay(day);
        // Whole calendar months after the month of the last real day; the same month keeps a level
        // of 1.
        int months = (date.getYear() - last.getYear()) * 12 + date.getMonthValue() - last.getMonthValue();
        if (months <= 0) {
            return 1.0;
        }
        // compute is atomic per seed; the walk is extended to at least twice its old length so
        // repeated growth stays rare, and recomputing from m = 1 reproduces the same values.
        double[] walk = LEVELS.compute(seed, (k, old) -> {
            if (old != null && old.length > months) {
                return old;
            }
            int n = Math.max(months + 1, old == null ? 240 : old.length * 2);
            double[] w = new double[n];
            double acc = 0.0;
            for (int m = 1; m < n; m++) {
                long a = mix(seed ^ m * 0xD1B54A32D192ED03L ^ 0x7F4A7C15L);
                long b = mix(a + 1);
                // The +1 keeps u1 above 0 so the log in the Box-Muller step stays finite.
                double u1 = ((a >>> 11) + 1.0) / (1L << 53);
                double u2 = (b >>> 11) / (double) (1L << 53);
                double z = Math.sqrt(-2.0 * Math.log(u1)) * Math.cos(2.0 * Math.PI * u2);
                // Monthly drift ln(1.02)/12 gives about 2 % per year; noise is 6 % standard
                // deviation per month.
                acc += Math.log(1.02) / 12.0 + 0.06 * z;
                // The accumulated log level is clamped, so the factor stays between 0.25 and 6.
                acc = Math.max(Math.log(0.25), Math.min(Math.log(6.0), acc));
                w[m] = acc;
            }
            return w;
        });
        return Math.exp(walk[months]);
    }

    /** Stafford's variant 13 bit mixer. */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
