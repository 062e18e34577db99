package com.obnerel.tycoonexchange.stock;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Prices come in two phases. Up to a company's last real day the companies trade at their recorded
 * closes. After that each stock follows a seeded random walk with a shared market factor, and its
 * projected dividend pattern marks the price down on each ex-dividend date.
 *
 * Future closes and future dividends are one consistent sample path built from the seed, so two
 * readers that share a seed see the same market.
 *
 * Stateless apart from the memoised simulation: any day's data derives from the company data and the
 * game seed.
 */
public final class StockPrices {
  // One simulation per game seed.
  private static final Map<Long, Simulation> SIMULATIONS = new ConcurrentHashMap<>();

  private StockPrices() {}

  /** Close in cents; 0 at or after bankruptcy day, -1 before listing. */
  public static double close(Company c, int day, long seed) {
    if (day < c.days[0]) return -1;
    if (day >= c.bankrupt) return 0;
    // Between two recorded days, the most recent recorded close on or before the day is carried
    // forward.
    if (day <= c.lastRealDay()) return c.cents[c.floorIndex(day)];
    int t = tradingDaysAfter(c.lastRealDay(), day);
    // Projected dividends paid so far mark the price down by their yield.
    double markdown = exDividendLog(c, day);
    // On a projected day with no trading day since the last real close, the walk has not moved and
    // only dividend mark-downs apply.
    if (t == 0) return c.cents[c.cents.length - 1] * Math.exp(markdown);
    return c.cents[c.cents.length - 1]
        * Math.exp(SIMULATIONS.computeIfAbsent(seed, Simulation::new).cumulative(c, t) + markdown);
  }

  /** The ex-dividend mark-down factor (log) currently in effect for a projected day. */
  public static double exDividendLog(Company c, int day) {
    if (c.dividendPattern.isEmpty() || day <= c.lastRealDay()) return 0;
    // Several projected dividends can fall before the day; their factors compound, so they add in
    // log space.
    int y0 = LocalDate.ofEpochDay(c.lastRealDay() + 1).getYear();
    int y1 = LocalDate.ofEpochDay(day).getYear();
    double sum = 0;
    for (int y = y0; y <= y1; y++) {
      for (double[] p : c.dividendPattern) {
        int m = (int) p[0], d = (int) p[1];
        // Pattern days that do not exist in a month, such as the 31st in a 30-day month, are
        // skipped for that year.
        if (d > YearMonth.of(y, m).lengthOfMonth()) continue;
        long e = LocalDate.of(y, m, d).toEpochDay();
        // Clamping at 1e-6 keeps the log finite when a pattern entry pays 100% or more.
        if (e > c.lastRealDay() && e <= day) sum += Math.log(Math.max(1e-6, 1 - p[2]));
      }
    }
    return sum;
  }

  /** Yearly log yield of the company's projected dividend pattern. */
  static double yieldLog(Company c) {
    double sum = 0;
    for (double[] p : c.dividendPattern) sum -= Math.log(Math.max(1e-6, 1 - p[2]));
    return sum;
  }

  /** Number of weekdays strictly after {@code from} up to and including {@code to} (weekend proxy for holidays). */
  public static int tradingDaysAfter(int from, int to) {
    if (to <= from) return 0;
    int days = to - from;
    int weeks = days / 7;
    int count = weeks * 5;
    // Whole weeks give exactly 5 weekdays each; only the leftover 0 to 6 days are checked one by
    // one. For example, from Monday to the Wednesday 10 days later: 1 week gives 5, then Tuesday
    // and Wednesday give 7.
    LocalDate d = LocalDate.ofEpochDay(from + weeks * 7L);
    for (int i = weeks * 7; i < days; i++) {
      d = d.plusDays(1);
      if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY) count++;
    }
    return count;
  }

  /**
   * Dividend per share posted on the day (0 if none). Historical days use the recorded dividends;
   * projected days apply the pattern entries falling on that date to the cum-dividend price of the
   * seeded path.
   */
  public static double dividend(Company c, int day, long seed) {
    if (day >= c.bankrupt || day < c.days[0]) return 0;
    if (day <= c.lastRealDay()) {
      Double d = c.dividends.get(day);
      return d == null ? 0 : d;
    }
    if (c.dividendPattern.isEmpty()) return 0;
    LocalDate date = LocalDate.ofEpochDay(day);
    double share = 0, keep = 1;
    for (double[] p : c.dividendPattern) {
      if ((int) p[0] == date.getMonthValue() && (int) p[1] == date.getDayOfMonth()) {
        share += p[2];
        keep *= Math.max(1e-6, 1 - p[2]);
      }
    }
    if (share <= 0) return 0;
    // Close on an ex-date already includes that day's mark-down, so dividing by keep brings back
    // the pre-dividend price. For example, a 2% entry with a close of 98 gives a cum price of 100
    // and a dividend of 2 in currency units.
    double cum = close(c, day, seed) / keep; // undo the day's ex-dividend mark-down
    return share * cum / 100.0;
  }

  /** @return {oldShares, newShares} for the day, or null. */
  public static double[] split(Company c, int day) {
    return c.splits.get(day);
  }

  /** Dividend yield on the day: trailing 12 months of split-adjusted dividends as a fraction of the
   * close historically, the summed pattern fractions after that. */
  public static double dividendYield(Company c, int day, long seed) {
    double price = close(c, day, seed);
    if (price <= 0) return 0;
    double sum = 0;
    if (day <= c.lastRealDay()) {
      for (Map.Entry<Integer, Double> d : c.dividends.subMap(day - 365, false, day, true).entrySet()) {
        double factor = 1;
        // Each dividend is scaled by the splits after it, up to the day, so it is measured in the
        // same shares as today's close.
        for (double[] s : c.splits.subMap(d.getKey(), false, day, true).values()) factor *= s[1] / s[0];
        sum += d.getValue() * factor;
      }
      return sum * 100 / price;
    }
    for (double[] p : c.dividendPattern) sum += p[2]; // the pattern fraction, not the adjusted amount
    return sum;
  }

  /** Product of new/old split ratios over (day, to]. */
  public static double splitFactor(Company c, int day, int to) {
    double f = 1;
    if (to > day) for (double[] s : c.splits.subMap(day, false, to, true).values()) f *= s[1] / s[0];
    return f;
  }

  /**
   * The trading day before {@code day}: the previous listed day historically, the previous weekday
   * after that.
   */
  public static int previousTradingDay(Company c, int day) {
    if (day <= c.lastRealDay()) {
      int i = c.floorIndex(day);
      // The first listed day has no predecessor and returns itself.
      return i <= 0 ? c.days[0] : c.days[i - 1];
    }
    LocalDate d = LocalDate.ofEpochDay(day);
    // A weekend day is first moved back to Friday, so the result is the weekday before that
    // Friday.
    while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY)
      d = d.minusDays(1);
    d = d.minusDays(1);
    while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY)
      d = d.minusDays(1);
    return (int) d.toEpochDay();
  }

  public static double averageVolume(Company c, int day) {
    return c.averageVolume(day);
  }

  // --- projected path: random walk with a market factor --------------------------------

  private static final class Simulation {
    private final long seed;
    private double[][] cumulative = new double[0][]; // [companyIndex][tDays-1] = cumulative log return
    private int length;

    Simulation(long seed) {
      this.seed = seed;
    }

    /**
     * Synchronized because a Simulation is shared across threads through the concurrent map, and
     * grow replaces the arrays.
     */
    synchronized double cumulative(Company c, int t) {
      if (t > length) grow(t);
      return cumulative[c.index][t - 1];
    }

    private void grow(int needed) {
      // Extending by at least 260 steps at once keeps repeated one-day-further requests from
      // recopying every row each time.
      int newLength = Math.max(needed, length + 260); // grow by at least about a trading year
      List<Company> companies = Companies.list();
      double[][] next = new double[companies.size()][newLength];
      for (Company c : companies) {
        double[] row = next[c.index];
        double prev = 0;
        // Rows already drawn are copied, not redrawn, so earlier cumulative values stay fixed as
        // the path grows; a company whose index is past the old array starts from 0.
        if (length > 0 && c.index < cumulative.length) {
          System.arraycopy(cumulative[c.index], 0, row, 0, length);
          prev = row[length - 1];
        }
        // Drift with the Ito correction, plus the yearly dividend yield spread over 252 trading
        // days to offset the ex-dividend mark-downs.
        double step = c.driftPerDay - 0.5 * c.sigmaPerDay * c.sigmaPerDay + yieldLog(c) / 252.0;
        for (int t = length; t < newLength; t++) {
          // Each step draws from seed, step and index alone, so the values do not depend on how
          // often or in what order the path was grown.
          double market = gauss(seed, t, -1);
          double own = gauss(seed, t, c.index);
          // 0.5² + 0.8660254² ≈ 1, so z keeps unit variance while sharing half of its weight with
          // the market draw.
          double z = 0.5 * market + 0.8660254 * own; // unit variance, 0.5 correlation with the market
          prev += step + c.sigmaPerDay * z;
          row[t] = prev;
        }
      }
      cumulative = next;
      length = newLength;
    }
  }

  /** Deterministic ~N(0,1) at walk step t for a "company" (-1 = the market factor). */
  static double gauss(long seed, int t, int company) {
    // The index is shifted into the high bits so that company -1, company 0 and different steps
    // mix to different inputs.
    long a = mix(seed ^ (t * 0x9E3779B97F4A7C15L) ^ ((long) company << 40));
    long b = mix(a + 7146057691288625177L);
    // Adding 1 keeps u1 in (0, 1], so log(u1) stays finite; u2 may be 0.
    double u1 = ((a >>> 11) + 1) / (double) (1L << 53);
    double u2 = (b >>> 11) / (double) (1L << 53);
    return Math.sqrt(-2 * Math.log(u1)) * Math.cos(2 * Math.PI * u2);
  }

  static long mix(long z) {
    z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
    return z ^ (z >>> 31);
  }

  public static void clearCache() {
    SIMULATIONS.clear();
  }
}
