package com.obnerel.tycoonexchange.stock;

import net.minecraft.nbt.CompoundTag;

/** One open stock position. */
public final class Position {
    public enum Side {
        LONG, SHORT;

        public String key() {
            return this == LONG ? "long" : "short";
        }

        public static Side of(String key) {
            // Anything other than "short", including an empty or missing value, loads as LONG.
            return "short".equals(key) ? SHORT : LONG;
        }
    }

    final String company;
    final Side side;
    long shares;
    /** Long: the borrowed part of the position, subtracted from equity. */
    long loan;
    /** Short: cash held back against the open position. */
    long collateral;
    /** Cost basis of the open shares. */
    long invested;
    double carry;

    Position(String company, Side side) {
        this.company = company;
        this.side = side;
    }

    public String company() { return company; }
    public Side side() { return side; }
    public long shares() { return shares; }
    public long loan() { return loan; }
    public long collateral() { return collateral; }
    public long invested() { return invested; }

    static String key(String company, Side side) {
        // Key format company/side, e.g. "acme/short"; used as the map key in Portfolio.
        return company + "/" + side.key();
    }

    String key() {
        return key(company, side);
    }

    /** Market value of the open shares at the given price. */
    public double value(double price) {
        return shares * price;
    }

    /** Equity: long -> what selling now would leave; short -> what covering now would leave. */
    public double equity(double price) {
        // Example: long, 10 shares at 5.0 with loan 20 gives 30; short, collateral 80 with 10
        // shares at 5.0 gives 30.
        return side == Side.LONG ? shares * price - loan : collateral - shares * price;
    }

    /** Equity as a share of market value; without market value a long counts as 1 and a short
     *  as unbounded. */
    public double marginRatio(double price) {
        double value = value(price);
        // Zero or negative value avoids dividing by zero: a long with nothing open is fully
        // covered, a short is never called.
        return value <= 0.0 ? (side == Side.LONG ? 1.0 : Double.MAX_VALUE) : equity(price) / value;
    }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("company", company);
        t.putString("side", side.key());
        t.putLong("shares", shares);
        t.putLong("loan", loan);
        t.putLong("collateral", collateral);
        t.putLong("invested", invested);
        t.putDouble("carry", carry);
        return t;
    }

    static Position load(CompoundTag t) {
        Position p = new Position(t.getString("company"), Side.of(t.getString("side")));
        p.shares = t.getLong("shares");
        p.loan = t.getLong("loan");
        p.collateral = t.getLong("collateral");
        p.invested = t.getLong("invested");
        p.carry = t.getDouble("carry");
        return p;
    }
}
