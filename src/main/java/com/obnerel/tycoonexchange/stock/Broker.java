package com.obnerel.tycoonexchange.stock;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycooncalendar.api.CalendarAPI;
import com.obnerel.tycoonexchange.Config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player-facing trading logic: pricing with market impact, order execution,
 * margin accounting and daily settlement (splits, dividends, interest,
 * liquidations and bankruptcies).
 */
public final class Broker {

    /** Order type. */
    public enum Action {
        BUY, SELL, SHORT, COVER;

        /** Action for an ordinal, falling back to BUY when out of range. */
        public static Action of(int ordinal) {
            Action[] a = values();
            // Guards ordinals arriving from outside, so a bad value becomes a buy order instead of
            // an exception.
            return ordinal >= 0 && ordinal < a.length ? a[ordinal] : BUY;
        }
    }

    /** Outcome of a trade or margin action; {@code cents}/{@code shares} are the amounts moved, where applicable. */
    public record Result(boolean ok, Component message, long cents, long shares) {

        static Result fail(String key, Object... args) {
            return new Result(false, Component.translatable("tycoonexchange.msg." + key, args), 0, 0);
        }
    }

    /** Largest impact a single fill may cause; caps {@link #maxShares}. */
    static final double MAX_IMPACT = 3.0;

    private Broker() {
    }

    /* ----------------------------- day & price ----------------------------- */

    /** Seed for the price model: the overworld seed. */
    public static long seed(MinecraftServer server) {
        return server.overworld().getSeed();
    }

    public static int today(MinecraftServer server) {
        return (int) CalendarAPI.today(server).toEpochDay();
    }

    /** Impact-adjusted close of {@code c} on {@code day}; non-positive closes are returned unadjusted. */
    public static double price(MinecraftServer server, Company c, int day) {
        double close = StockPrices.close(c, day, seed(server));
        if (close <= 0) {
            return close;
        }
        // Impact is a log-price offset, so exp keeps the price positive; an impact of 0.1 raises a
        // close of 100 to about 110.52.
        return close * Math.exp(ExchangeData.get(server).impact(c.id(), day));
    }

    /** Average price factor along an impact path of size {@code x}: {@code expm1(x)/x} for buys, {@code -expm1(-x)/x} for sells. */
    static double pathFactor(double x, boolean buy) {
        // Below this the division is numerically unstable and the factor tends to 1 anyway;
        // negative sizes fall in here too.
        if (x < 1.0E-9) {
            return 1.0;
        }
        // Buys fill on a rising path and pay above the base price, sells fill on a falling one and
        // receive below it: for x = 1, 1.718 against 0.632.
        return buy ? Math.expm1(x) / x : -Math.expm1(-x) / x;
    }

    /** Log-price impact of trading {@code shares} on {@code day}. */
    static double impactOf(Company c, long shares, int day) {
        return Config.IMPACT.get() * shares / c.averageVolume(day);
    }

    /** Largest fill whose impact stays within {@link #MAX_IMPACT}; effectively unbounded when impact is disabled. */
    public static long maxShares(Company c, int day) {
        double k = Config.IMPACT.get();
        // The constant is 2^61 - 1, which leaves headroom for the share arithmetic that follows
        // without overflowing a long.
        return k <= 0 ? 2305843009213693951L : (long) (MAX_IMPACT * c.averageVolume(day) / k);
    }

    /** Total price of a market order of {@code shares}, including its impact; 0 when there is no price or no shares. */
    public static long quote(MinecraftServer server, Company c, long shares, boolean buyImpact, int day) {
        double base = price(server, c, day);
        if (base <= 0 || shares <= 0) {
            return 0;
        }
        return Math.round(base * shares * pathFactor(impactOf(c, shares, day), buyImpact));
    }

    /** Commission for trading {@code notional} cents. */
    public static long commission(long notional) {
        // Every trade pays at least the minimum commission, even when the quote is 0.
        return Math.max(Config.MIN_COMMISSION.get(), Math.round(notional * Config.COMMISSION_RATE.get()));
    }

    /** Ceiling division, so margin is rounded up. */
    static long ceilDiv(long a, long b) {
        // Rounds toward positive infinity for any sign of a, as long as b is positive: ceilDiv(7,
        // 2) = 4.
        return -Math.floorDiv(-a, b);
    }

    /* ------------------------------- trading ------------------------------- */

    /**
     * Executes a market order for the player at the current day after settling
     * their positions up to it.
     */
    public static Result order(ServerPlayer player, Action action, String companyId, long shares, int leverage) {
        MinecraftServer server = player.server;
        return order(server, MoneyAPI.accountOf(player), action, companyId, shares, leverage, today(server));
    }

    /**
     * Settles the account up to {@code day}, then executes a market order.
     * New positions are refused while the account has margin debt.
     */
    public static Result order(MinecraftServer server, AccountId account, Action action,
                               String companyId, long shares, int leverage, int day) {
        Company c = Companies.get(companyId);
        if (c == null) {
            return Result.fail("unknown");
        }
        if (day < c.firstDay()) {
            return Result.fail("not_listed", c.name(), CalendarAPI.formatShort(c.firstDate()));
        }
        if (c.bankruptOn(day)) {
            return Result.fail("bankrupt", c.name());
        }
        if (shares <= 0) {
            return Result.fail("no_shares");
        }
        // The leverage ceiling is taken from the config on every order, so a config change applies
        // to the next trade.
        int ceiling = maxLeverage();
        if (leverage < 1 || leverage > ceiling) {
            return Result.fail("leverage", ceiling);
        }

        ExchangeData data = ExchangeData.get(server);
        // Settlement comes first so splits, liquidations and debt up to today act on the portfolio
        // before this order is checked.
        settle(server, account, day);
        Portfolio p = data.portfolioOrCreate(account, day);
        // Closing trades stay allowed while there is debt, so a player can still unwind positions.
        if ((action == Action.BUY || action == Action.SHORT) && p.debt > 0) {
            return Result.fail("debt", MoneyAPI.format(p.debt));
        }
        Result r = switch (action) {
            case BUY -> open(server, data, p, c, Position.Side.LONG, shares, leverage, day);
            case SHORT -> open(server, data, p, c, Position.Side.SHORT, shares, leverage, day);
            case SELL -> close(server, data, p, c, Position.Side.LONG, shares, day);
            case COVER -> close(server, data, p, c, Position.Side.SHORT, shares, day);
        };
        data.setDirty();
        return r;
    }

    private static Result open(MinecraftServer server, ExchangeData data, Portfolio p, Company c,
                               Position.Side side, long shares, int leverage, int day) {
        // Large orders are refused rather than filled in part, so the impact never exceeds
        // MAX_IMPACT.
        if (shares > maxShares(c, day)) {
            return Result.fail("too_large", maxShares(c, day));
        }
        Position.Side other = side == Position.Side.LONG ? Position.Side.SHORT : Position.Side.LONG;
        Position opposite = p.positions.get(Position.key(c.id(), other));
        // A company may be held long or short but never both at once, because each side keeps its
        // own loan or collateral buckets.
        if (opposite != null && opposite.shares > 0) {
            return Result.fail(side == Position.Side.LONG ? "opposite_short" : "opposite_long", c.ticker());
        }

        boolean buy = side == Position.Side.LONG;
        long notional = quote(server, c, shares, buy, day);
        if (notional <= 0) {
            return Result.fail("no_price");
        }
        long commission = commission(notional);
        long margin = ceilDiv(notional, leverage);
        long own = margin + commission;
        // The balance is checked before withdrawing so a failed withdrawal is not the only guard;
        // either failure leaves the position unchanged.
        if (MoneyAPI.balance(server, p.account()) < own || !MoneyAPI.withdraw(server, p.account(), own).success()) {
            return Result.fail("no_money", MoneyAPI.format(own));
        }

        Position pos = p.positions.computeIfAbsent(Position.key(c.id(), side), k -> new Position(c.id(), side));
        pos.shares += shares;
        pos.invested += own;
        if (buy) {
            // A long borrows the part of the notional not covered by margin; for example, 1000 at
            // leverage 4 gives margin 250 and a loan of 750.
            pos.loan += notional - margin;
        } else {
            // A short holds the sale proceeds plus its margin as collateral; the buy-back cost is
            // later paid out of it.
            pos.collateral += notional + margin;
        }
        p.turnover += notional;
        double x = impactOf(c, shares, day);
        // Impact is recorded after the fill, so only later orders that day see the moved price.
        data.addImpact(c.id(), day, buy ? x : -x);

        long avg = Math.round((double) notional / shares);
        String key = buy ? "bought" : "shorted";
        return new Result(true, Component.translatable("tycoonexchange.msg." + key,
                shares, c.ticker(), MoneyAPI.format(avg), MoneyAPI.format(own), leverage), own, shares);
    }

    private static Result close(MinecraftServer server, ExchangeData data, Portfolio p, Company c,
                                Position.Side side, long shares, int day) {
        Position pos = p.positions.get(Position.key(c.id(), side));
        if (pos == null || pos.shares <= 0) {
            return Result.fail(side == Position.Side.LONG ? "no_position" : "no_short", c.ticker());
        }
        // Closing more shares than are held closes the whole position instead of failing.
        long q = Math.min(shares, pos.shares);
        if (q > maxShares(c, day)) {
            return Result.fail("too_large", maxShares(c, day));
        }

        boolean buyBack = side == Position.Side.SHORT;
        long notional = quote(server, c, q, buyBack, day);
        long commission = commission(notional);
        // Each bucket is cut in proportion to the shares closed, so the remaining position keeps
        // the same ratios.
        long investedPart = part(pos.invested, q, pos.shares);
        long payout;
        if (side == Position.Side.LONG) {
            long loanPart = part(pos.loan, q, pos.shares);
            payout = notional - commission - loanPart;
            pos.loan -= loanPart;
        } else {
            long collPart = part(pos.collateral, q, pos.shares);
            // A short's payout can turn negative when the price has risen past its collateral;
            // bookReturn then charges the loss.
            payout = collPart - notional - commission;
            pos.collateral -= collPart;
        }
        pos.shares -= q;
        pos.invested -= investedPart;
        p.realized += payout - investedPart;
        p.turnover += notional;
        if (pos.shares <= 0) {
            p.positions.remove(pos.key());
        }
        bookReturn(server, p, payout, investedPart);

        double x = impactOf(c, q, day);
        data.addImpact(c.id(), day, buyBack ? x : -x);

        long avg = Math.round((double) notional / q);
        return new Result(true, Component.translatable("tycoonexchange.msg." + (buyBack ? "covered" : "sold"),
                q, c.ticker(), MoneyAPI.format(avg), MoneyAPI.format(payout)), -payout, q);
    }

    /** Proportional slice of a position bucket, exact for full closes. */
    static long part(long total, long q, long of) {
        // A full close takes the whole bucket, so no rounding crumbs stay behind on a removed
        // position.
        if (q >= of) {
            return total;
        }
        return Math.round((double) total * q / of);
    }

    /** Adds own capital to a position: pays down a long's loan or adds to a short's collateral. */
    public static Result addMargin(MinecraftServer server, AccountId account, String companyId,
                                   Position.Side side, long cents, int day) {
        Company c = Companies.get(companyId);
        settle(server, account, day);
        Portfolio p = ExchangeData.get(server).portfolio(account);
        Position pos = p == null || c == null ? null : p.positions.get(Position.key(companyId, side));
        if (pos == null) {
            return Result.fail("no_position", c == null ? companyId : c.ticker());
        }
        // A long can only pay down as much as it owes, while a short can add any amount of
        // collateral.
        long amount = side == Position.Side.LONG ? Math.min(cents, pos.loan) : cents;
        if (amount <= 0) {
            return Result.fail("no_loan");
        }
        if (MoneyAPI.balance(server, account) < amount || !MoneyAPI.withdraw(server, account, amount).success()) {
            return Result.fail("no_money", MoneyAPI.format(amount));
        }
        if (side == Position.Side.LONG) {
            pos.loan -= amount;
        } else {
            pos.collateral += amount;
        }
        // Added margin counts as capital put in, so it is refunded before any profit is booked on
        // close.
        pos.invested += amount;
        ExchangeData.get(server).setDirty();
        return new Result(true, Component.translatable("tycoonexchange.msg.margin_added",
                MoneyAPI.format(amount), c.ticker()), amount, 0);
    }

    /* ------------------------------ accounting ----------------------------- */

    /**
     * Books a position's return: a positive amount first pays down margin debt,
     * then is refunded up to {@code principal}; the rest is booked as profit
     * or loss.
     */
    static void bookReturn(MinecraftServer server, Portfolio p, long cents, long principal) {
        // Margin debt is paid first, then up to the principal is refunded; only the rest counts as
        // gain or loss.
        long toDebt = Math.min(p.debt, Math.max(0, cents));
        p.debt -= toDebt;
        cents -= toDebt;
        long back = Math.min(Math.max(0, cents), Math.max(0, principal));
        if (back > 0) {
            MoneyAPI.refund(server, p.account(), back);
        }
        book(server, p, cents - back);
    }

    /** Books a cash amount: gains pay down debt before being deposited, losses are withdrawn and any shortfall becomes debt. */
    static void book(MinecraftServer server, Portfolio p, long cents) {
        if (cents > 0) {
            long toDebt = Math.min(p.debt, cents);
            p.debt -= toDebt;
            if (cents > toDebt) {
                MoneyAPI.deposit(server, p.account(), cents - toDebt, "tycoonexchange:stocks");
            }
        } else if (cents < 0) {
            // A negative balance counts as 0, so the loss only moves into debt.
            long have = Math.max(0, MoneyAPI.balance(server, p.account()));
            long take = Math.min(have, -cents);
            if (take > 0 && !MoneyAPI.withdraw(server, p.account(), take).success()) {
                take = 0;
            }
            // Any loss not collected, including one from a failed withdrawal, is added to debt.
            p.debt += -cents - take;
        }
    }

    /** Collects outstanding margin debt from the account, up to what it holds. */
    static void collectDebt(MinecraftServer server, Portfolio p) {
        if (p.debt <= 0) {
            return;
        }
        long take = Math.min(p.debt, Math.max(0, MoneyAPI.balance(server, p.account())));
        if (take > 0 && MoneyAPI.withdraw(server, p.account(), take).success()) {
            p.debt -= take;
        }
    }

    /**
     * Largest leverage a new position may use: the configured maximum, capped
     * so the initial margin stays above the maintenance margin.
     */
    public static int maxLeverage() {
        int cfg = Config.MAX_LEVERAGE.get();
        double m = Config.MAINTENANCE_MARGIN.get();
        if (m <= 0) {
            return cfg; // no maintenance margin: the configured maximum applies
        }
        // The largest leverage n with 1/n above m; for m = 0.25 this gives 3, so a new position
        // never starts at its liquidation line.
        int cap = Math.max(1, (int) Math.ceil(1.0 / m - 1e-9) - 1);
        return Math.max(1, Math.min(cfg, cap));
    }

    /* ----------------------------- settlement ----------------------------- */

    /**
     * Replays cash flows between the account's last settled day and {@code day}:
     * splits, dividends, interest, margin maintenance and bankruptcy wipe-outs.
     *
     * @return human-readable news lines for the player's chat
     */
    public static List<Component> settle(MinecraftServer server, AccountId account, int day) {
        ExchangeData data = ExchangeData.get(server);
        Portfolio p = data.portfolio(account);
        List<Component> news = new ArrayList<>();
        if (p == null) {
            return news;
        }
        // Debt is collected even when nothing else needs settling, so income deposited since the
        // last settle pays it off.
        if (p.debt > 0) {
            collectDebt(server, p);
            data.setDirty();
        }
        if (p.positions.isEmpty()) {
            if (p.lastDay < day) {
                p.lastDay = day;
                data.setDirty();
            }
            return news;
        }

        long seed = seed(server);
        double maintenance = Config.MAINTENANCE_MARGIN.get();
        double interestRate = Config.MARGIN_INTEREST.get() / 365.0;
        double borrowRate = Config.BORROW_FEE.get() / 365.0;

        // Days are replayed one at a time so splits, dividends, interest and liquidation happen in
        // the order they would have on each day.
        for (int d = p.lastDay + 1; d <= day && !p.positions.isEmpty(); d++) {
            // The loop iterates over a copy because closeAt removes positions during it.
            for (Position pos : new ArrayList<>(p.positions.values())) {
                Company c = Companies.get(pos.company);
                if (c == null) {
                    continue;
                }
                if (c.bankruptOn(d)) {
                    // On bankruptcy shares are worth nothing: a long still owes its loan and a
                    // short keeps all its collateral.
                    long payout = pos.side == Position.Side.LONG ? -pos.loan : pos.collateral;
                    closeAt(server, p, pos, payout);
                    news.add(Component.translatable("tycoonexchange.news.bankrupt", c.name(), MoneyAPI.format(payout)));
                    continue;
                }

                double close = price(server, c, d);
                double[] split = StockPrices.split(c, d);
                if (split != null) {
                    double exact = pos.shares * split[0] / split[1];
                    // The epsilon keeps float error from losing a whole share, as when 3 × 2/3
                    // comes out just under 2.
                    long whole = (long) Math.floor(exact + 1.0E-9);
                    // Fractional shares left by the split are cashed at the day's close: to the
                    // holder for a long, and out of the collateral for a short.
                    long fraction = Math.round((exact - whole) * close);
                    long before = pos.shares;
                    pos.shares = whole;
                    if (pos.side == Position.Side.LONG) {
                        book(server, p, fraction);
                    } else {
                        pos.collateral -= fraction;
                    }
                    news.add(Component.translatable("tycoonexchange.news.split", c.name(), before, whole));
                    if (whole <= 0) {
                        closeAt(server, p, pos, pos.side == Position.Side.LONG ? -pos.loan : pos.collateral);
                        continue;
                    }
                }

                double dividend = StockPrices.dividend(c, d, seed);
                if (dividend > 0) {
                    // The dividend is given per share in whole units and converted to cents; 10
                    // shares at 0.25 give 250 cents.
                    long cents = Math.round(pos.shares * dividend * 100);
                    if (pos.side == Position.Side.LONG) {
                        book(server, p, cents);
                        p.dividends += cents;
                        news.add(Component.translatable("tycoonexchange.news.dividend", c.name(), MoneyAPI.format(cents)));
                    } else {
                        pos.collateral -= cents; // shorts owe the dividend
                        p.dividends -= cents;
                        news.add(Component.translatable("tycoonexchange.news.dividend_short", c.name(), MoneyAPI.format(cents)));
                    }
                }

                if (pos.side == Position.Side.LONG && pos.loan > 0) {
                    // Interest and borrow fees accrue daily in fractional cents, and only whole
                    // cents are charged so that small positions still pay over time.
                    pos.carry += pos.loan * interestRate;
                } else if (pos.side == Position.Side.SHORT) {
                    pos.carry += pos.shares * close * borrowRate;
                }
                if (pos.carry >= 1) {
                    long whole = (long) pos.carry;
                    pos.carry -= whole;
                    if (pos.side == Position.Side.LONG) {
                        pos.loan += whole; // interest is added to the loan
                    } else {
                        pos.collateral -= whole;
                    }
                    p.interest += whole;
                }

                // Liquidation happens when equity falls below the maintenance share of the
                // position's value, and the position is closed at the close less commission.
                if (close > 0 && pos.equity(close) < maintenance * pos.value(close)) {
                    long value = Math.round(pos.value(close));
                    long payout = (pos.side == Position.Side.LONG ? value - pos.loan : pos.collateral - value) - commission(value);
                    p.turnover += value;
                    closeAt(server, p, pos, payout);
                    news.add(Component.translatable("tycoonexchange.news.liquidated", c.name(),
                            Component.translatable("tycoonexchange.side." + pos.side.key()), MoneyAPI.format(payout)));
                }
            }
            // Progress is saved per day, so a portfolio emptied partway through stops early.
            p.lastDay = d;
        }
        if (p.lastDay < day) {
            p.lastDay = day;
        }
        data.setDirty();
        return news;
    }

    /** Closes a forced position at {@code payout}, realizing the difference to what was put in. */
    private static void closeAt(MinecraftServer server, Portfolio p, Position pos, long payout) {
        p.positions.remove(pos.key());
        p.realized += payout - pos.invested;
        bookReturn(server, p, payout, pos.invested);
    }

    /**
     * Settles every known portfolio up to today, at most once per day, and
     * sends each online owner up to eight news lines.
     */
    public static void settleAll(MinecraftServer server) {
        ExchangeData data = ExchangeData.get(server);
        int today = today(server);
        // This stops settlement from running more than once a day; players may still settle on
        // their own through order calls.
        if (data.lastSettled == today) {
            return;
        }
        data.lastSettled = today;
        data.setDirty();
        for (Portfolio p : new ArrayList<>(data.portfolios())) {
            List<Component> news = settle(server, p.account(), today);
            if (news.isEmpty()) {
                continue;
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (MoneyAPI.accountOf(player).equals(p.account())) {
                    int shown = 0;
                    for (Component line : news) {
                        // After eight lines one summary of the remaining count is sent instead of
                        // the rest.
                        if (shown++ >= 8) {
                            player.sendSystemMessage(Component.translatable("tycoonexchange.news.more", news.size() - 8));
                            break;
                        }
                        player.sendSystemMessage(line);
                    }
                }
            }
        }
    }
}
