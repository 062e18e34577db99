package com.obnerel.tycoonexchange.power;

import com.obnerel.tycoonexchange.TycoonExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;

/**
 * Electricity load shape, shipped as CSV rows ({@code month,kind,h00..h23}) in the mod's resources:
 * kind 0 = weekday, 1 = Saturday, 2 = Sunday. The factors are relative to 1.
 */
public final class LoadProfile {
    private static volatile double[][][] factors; // [month 0-11][kind 0-2][hour 0-23]

    private LoadProfile() {
    }

    /** Saturday/Sunday have their own shape; everything else is a weekday. */
    public static int dayKind(LocalDate date) {
        DayOfWeek d = date.getDayOfWeek();
        // ISO day order: Saturday is 6, Sunday is 7; Monday to Friday all map to 0.
        return d == DayOfWeek.SUNDAY ? 2 : d == DayOfWeek.SATURDAY ? 1 : 0;
    }

    /** The consumption factor of a day hour: >1 = above the daily average. Flat at 1 on load error. */
    public static double factor(int day, int hour) {
        // The day is an epoch day, so month and weekday follow the calendar date, not the world
        // time.
        LocalDate date = LocalDate.ofEpochDay(day);
        // Hour is clamped to 0..23, so an out-of-range hour reads the first or last hour rather
        // than throwing.
        return table()[date.getMonthValue() - 1][dayKind(date)][Math.max(0, Math.min(23, hour))];
    }

    private static double[][][] table() {
        // Double-checked lazy load: the volatile field is read once into a local, and only the
        // first caller parses the file under the lock.
        double[][][] t = factors;
        if (t == null) {
            synchronized (LoadProfile.class) {
                if (factors == null) {
                    factors = load();
                }
                t = factors;
            }
        }
        return t;
    }

    private static double[][][] load() {
        // The table starts all at 1.0, so a failed or partial read leaves unlisted months and
        // kinds flat rather than zero.
        double[][][] t = new double[12][3][24];
        for (double[][] m : t) {
            for (double[] k : m) {
                Arrays.fill(k, 1.0);
            }
        }
        try (InputStream in = LoadProfile.class.getResourceAsStream(
                "/tycoonexchange_data/power/load_profile.csv")) {
            if (in == null) {
                throw new IOException("missing load_profile.csv");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                // Each row must carry month 1-12, kind 0-2 and 24 hourly factors; a malformed row
                // aborts the read, and rows already parsed stay.
                String[] f = line.split(",");
                int month = Integer.parseInt(f[0]) - 1;
                int kind = Integer.parseInt(f[1]);
                for (int h = 0; h < 24; h++) {
                    t[month][kind][h] = Double.parseDouble(f[2 + h]);
                }
            }
        } catch (IOException | RuntimeException failed) {
            // no load shape = no day/night spread; the factors stay at 1
            TycoonExchange.LOGGER.error("Load profile unreadable - markets stay flat", failed);
        }
        return t;
    }
}
