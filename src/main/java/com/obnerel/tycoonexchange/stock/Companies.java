/*
 * Loads the company list and its price history from classpath resources once, then serves it
 * read-only. map() builds the volatile field lazily under the class lock. load() walks
 * companies.json and calls read() for each entry. read() parses the company's price CSV and event
 * CSV and derives drift, volatility, average volume and the dividend pattern into a Company. A
 * company whose files fail to read is logged and skipped. Indices are counted only over companies
 * that loaded, so they stay consecutive.
 */
package com.obnerel.tycoonexchange.stock;

import com.google.gson.JsonElement;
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * The fixed list of companies and their loaded price history. Company names, tickers and sectors
 * are translation keys. Data files are read defensively: an unreadable stock file loses one
 * company, not the whole list.
 */
public final class Companies {
    private static final String ROOT = "/tycoonexchange_data/";
    /**
     * Volatile so a thread that sees a non-null map also sees it fully built; it is written only
     * inside the lock in map().
     */
    private static volatile Map<String, Company> all;

    private Companies() {}

    public static List<Company> list() {
        // A snapshot in the order of companies.json, since load() fills a LinkedHashMap.
        return List.copyOf(map().values());
    }

    public static Company get(String id) {
        // Returns null for an id that did not load or does not exist.
        return map().get(id);
    }

    private static Map<String, Company> map() {
        // Reading the volatile field once into a local, then checking again under the lock, lets
        // only the first caller run load().
        Map<String, Company> m = all;
        if (m == null) {
            synchronized (Companies.class) {
                if (all == null) all = Collections.unmodifiableMap(load());
                m = all;
            }
        }
        return m;
    }

    private static Map<String, Company> load() {
        Map<String, Company> out = new LinkedHashMap<>();
        try (InputStream in = Companies.class.getResourceAsStream(ROOT + "companies.json")) {
            if (in == null) {
                TycoonExchange.LOGGER.error("companies.json missing - no stocks");
                return out;
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // The index advances only after a successful read, so if the second of three companies
            // fails, the third gets index 1.
            int index = 0;
            for (JsonElement e : root.getAsJsonArray("companies")) {
                JsonObject o = e.getAsJsonObject();
                // The id is read outside the inner try, so an entry that is not an object or has
                // no id escapes to the outer catch. The loop then stops, but the companies loaded
                // so far are still returned.
                String id = o.get("id").getAsString();
                try {
                    Company c = read(id, o.get("sector").getAsString(), index,
                            "reconstructed".equals(o.get("source").getAsString()));
                    out.put(id, c);
                    index++;
                } catch (IOException | RuntimeException failed) {
                    TycoonExchange.LOGGER.error("Stock data for {} unreadable", id, failed);
                }
            }
        } catch (IOException | RuntimeException failed) {
            TycoonExchange.LOGGER.error("companies.json unreadable", failed);
        }
        return out;
    }

    private static List<String> lines(String path) throws IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = Companies.class.getResourceAsStream(path)) {
            if (in == null) throw new IOException("missing " + path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped and the rest trimmed; there is no header handling, so a
                // header row would fail date parsing and lose the company.
                if (!line.isBlank()) lines.add(line.trim());
            }
        }
        return lines;
    }

    private static Company read(String id, String sector, int index, boolean reconstructed)
            throws IOException {
        // Rows are date,cents,volume in ascending date order; floor() binary-searches days and
        // logReturn() pairs each row with the one before it. An empty file makes days[last] throw
        // below, and load() skips the company.
        List<String> rows = lines(ROOT + "stocks/" + id + ".csv");
        int n = rows.size();
        int[] days = new int[n];
        long[] cents = new long[n];
        long[] volume = new long[n];
        for (int i = 0; i < n; i++) {
            String[] t = rows.get(i).split(",");
            days[i] = (int) LocalDate.parse(t[0]).toEpochDay();
            cents[i] = Long.parseLong(t[1]);
            volume[i] = Long.parseLong(t[2]);
        }

        NavigableMap<Integer, Double> dividends = new TreeMap<>();
        NavigableMap<Integer, double[]> splits = new TreeMap<>();
        int bankrupt = Company.NEVER;
        for (String row : lines(ROOT + "stocks/" + id + "_events.csv")) {
            String[] t = row.split(",");
            int day = (int) LocalDate.parse(t[0]).toEpochDay();
            switch (t[1]) {
                // Several dividends on the same day add up into one amount.
                case "div" -> dividends.merge(day, Double.parseDouble(t[2]), Double::sum);
                case "split" -> splits.put(day, new double[]{ Double.parseDouble(t[2]),
                        Double.parseDouble(t[3]) });
                // Only the earliest bankrupt event counts.
                case "bankrupt" -> bankrupt = Math.min(bankrupt, day);
                default -> TycoonExchange.LOGGER.warn("Unknown stock event {} for {}", t[1], id);
            }
        }

        // Volatility from the trailing five years of split-adjusted daily returns, clamped.
        int last = n - 1;
        double sum = 0.0, sumSq = 0.0;
        int count = 0;
        // 1260 rows is about five years of 252 trading days. The loop starts at 1 because each
        // return needs the previous close.
        for (int i = Math.max(1, n - 1260); i < n; i++) {
            double r = logReturn(days, cents, splits, i);
            sum += r;
            sumSq += r * r;
            count++;
        }
        double mean = count > 0 ? sum / count : 0.0;
        // This is the population standard deviation; max(0, …) keeps rounding from yielding a
        // negative variance. With fewer than two returns, 0.02 is used before the clamp to [0.008,
        // 0.04].
        double sigma = count > 1 ? Math.sqrt(Math.max(0.0, sumSq / count - mean * mean)) : 0.02;
        sigma = Math.max(0.008, Math.min(0.04, sigma));
        // Drift blends the company's own rate over the trailing ten years with a 7% yearly
        // baseline, clamped.
        int from = Math.max(1, n - 2520);
        double tenYears = 0.0;
        for (int i = from; i < n; i++) tenYears += logReturn(days, cents, splits, i);
        // Years are counted in calendar days from the close before the first return, with a floor
        // of one year.
        double years = Math.max(1.0, (days[last] - days[from - 1]) / 365.25);
        // If the company's own rate is ln(1.20) ≈ 0.182, the blend is (0.182 + 0.068) / 2 ≈ 0.125.
        // That is clamped down to ln(1.12) ≈ 0.113, and read() divides it by 252.
        double yearly = 0.5 * (tenYears / years) + 0.5 * Math.log(1.07);
        yearly = Math.max(Math.log(0.98), Math.min(Math.log(1.12), yearly));

        double volumeAvg = 0.0;
        // Averages the last 250 rows; the divisor's floor of 1 only matters for an empty file.
        int vFrom = Math.max(0, n - 250);
        for (int i = vFrom; i < n; i++) volumeAvg += volume[i];
        volumeAvg /= Math.max(1, n - vFrom);

        // The dividend seasons of the last year, only for companies that never go bankrupt:
        // month, day of month, and the dividend as a fraction of that day's close, oldest first.
        List<double[]> pattern = new ArrayList<>();
        if (bankrupt == Company.NEVER) {
            // Only dividends strictly later than 365 days before the last close are taken. Dollars
            // times 100 over cents gives the fraction: $0.50 on a 2500-cent close gives 0.02.
            for (Map.Entry<Integer, Double> d : dividends.tailMap(days[last] - 365, false).entrySet()) {
                // The fraction is taken against the close on or before the dividend day; dividends
                // before the first close or on a zero close are skipped.
                int i = floor(days, d.getKey());
                if (i < 0 || cents[i] <= 0L) continue;
                LocalDate date = LocalDate.ofEpochDay(d.getKey());
                pattern.add(new double[]{ date.getMonthValue(), date.getDayOfMonth(),
                        d.getValue() * 100.0 / cents[i] });
            }
        }
        return new Company(id, sector, index, reconstructed, days, cents, volume, bankrupt,
                dividends, splits, yearly / 252.0, sigma, volumeAvg, List.copyOf(pattern));
    }

    /** ln(p[i] / p_prev) plus the log of every split ratio falling in (d[i-1], d[i]]. */
    private static double logReturn(int[] days, long[] cents, NavigableMap<Integer, double[]> splits, int i) {
        // A split between the two closes is added back. A 2-for-1 split stored as {2, 1} that
        // takes the price from 100 to 50 gives ln(0.5) + ln(2) = 0.
        double r = Math.log((double) cents[i] / cents[i - 1]);
        for (double[] s : splits.subMap(days[i - 1], false, days[i], true).values()) {
            r += Math.log(s[0] / s[1]);
        }
        return r;
    }

    private static int floor(int[] days, int day) {
        int i = Arrays.binarySearch(days, day);
        // A miss returns -(insertion point) - 1, so -i - 2 is the row before the insertion point.
        // For days {10, 20, 30}, day 25 gives -3 and then 1; any day before 10 gives -1.
        return i >= 0 ? i : -i - 2;
    }
}
