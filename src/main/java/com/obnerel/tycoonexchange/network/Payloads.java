/*
 * Declares the custom packet payloads for the exchange, each a record with a payload type and a
 * StreamCodec. Every type id comes from typeOf under one namespace, and each codec's writer and
 * reader must walk the fields in the same order with the same encodings, whether variable-length
 * VarInt/VarLong or fixed-width. Lists and arrays go out as a VarInt count followed by their
 * elements. Row and PosRow have no codec of their own: MarketPayload's codec calls their static
 * write/read once per element, and it writes Params inline field by field.
 */
package com.obnerel.tycoonexchange.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Network records exchanged between client and server.
 */
public final class Payloads {

    /**
     * Holder for the nested records and the typeOf helper; it is never instantiated.
     */
    private Payloads() {}

    /**
     * The type parameter is inferred from the field being assigned, so each call site gets a
     * correctly typed id; for example "market" gives tycoonexchange:market. Each payload below
     * passes its own distinct path.
     */
    static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tycoonexchange", path));
    }

    /**
     * Market snapshot for the client: day, balance, params, per-ticker rows,
     * open positions and the running totals.
     */
    public record MarketPayload(int day, long balance, Params params, List<Row> rows,
                                List<PosRow> positions,
                                long dividends, long interest, long realized, long turnover)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MarketPayload> TYPE = Payloads.typeOf("market");
        /**
         * Wire order is day, balance, the six Params fields, the rows, the positions, then the
         * four totals; the reader below must consume exactly this sequence.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MarketPayload> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeVarInt(p.day);
                    b.writeLong(p.balance);
                    // Params is flattened in declaration order so the reader can feed its reads
                    // straight into the Params constructor.
                    b.writeDouble(p.params.impact());
                    b.writeDouble(p.params.commissionRate());
                    b.writeVarLong(p.params.minCommission());
                    b.writeVarInt(p.params.maxLeverage());
                    b.writeDouble(p.params.maintenance());
                    b.writeDouble(p.params.marginCall());
                    // The count comes first so the reader knows how many Row entries follow and
                    // can presize its list.
                    b.writeVarInt(p.rows.size());
                    for (Row r : p.rows) {
                        Row.write(b, r);
                    }
                    b.writeVarInt(p.positions.size());
                    for (PosRow r : p.positions) {
                        PosRow.write(b, r);
                    }
                    b.writeLong(p.dividends);
                    b.writeLong(p.interest);
                    b.writeLong(p.realized);
                    b.writeLong(p.turnover);
                },
                b -> {
                    int day = b.readVarInt();
                    long balance = b.readLong();
                    // Java evaluates constructor arguments left to right, so these six reads
                    // arrive in the same order the writer emitted impact through marginCall.
                    Params params = new Params(b.readDouble(), b.readDouble(), b.readVarLong(),
                            b.readVarInt(), b.readDouble(), b.readDouble());
                    // A count that did not match the entries actually written would shift every
                    // later read, including the positions and the totals.
                    int n = b.readVarInt();
                    List<Row> rows = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        rows.add(Row.read(b));
                    }
                    int m = b.readVarInt();
                    List<PosRow> pos = new ArrayList<>(m);
                    for (int i = 0; i < m; i++) {
                        pos.add(PosRow.read(b));
                    }
                    // The four totals are read last, again left to right, giving dividends,
                    // interest, realized and turnover in their written order.
                    return new MarketPayload(day, balance, params, rows, pos,
                            b.readLong(), b.readLong(), b.readLong(), b.readLong());
                });

        /**
         * Returns the shared static TYPE that identifies this payload; the other records below
         * follow the same pattern.
         */
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Static market params the client needs for estimates. */
    public record Params(double impact, double commissionRate, long minCommission,
                         int maxLeverage, double maintenance, double marginCall) {
    }

    /**
     * Per-ticker row. Prices and volume are sent as fixed-width doubles, while firstDay and
     * maxShares use variable-length encoding, which is compact for small non-negative values but
     * takes the maximum width for negative ones.
     */
    public record Row(String id, byte status, double price, double prev, double avgVolume,
                      float yieldRate, int firstDay, float impact, long maxShares) {
        /**
         * Field order here must match the argument order in read below.
         */
        static void write(RegistryFriendlyByteBuf b, Row r) {
            b.writeUtf(r.id);
            b.writeByte(r.status);
            b.writeDouble(r.price);
            b.writeDouble(r.prev);
            b.writeDouble(r.avgVolume);
            b.writeFloat(r.yieldRate);
            b.writeVarInt(r.firstDay);
            b.writeFloat(r.impact);
            b.writeVarLong(r.maxShares);
        }

        /**
         * Reads run left to right to match write; the status byte comes back as a signed byte.
         */
        static Row read(RegistryFriendlyByteBuf b) {
            return new Row(b.readUtf(), b.readByte(), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readFloat(), b.readVarInt(), b.readFloat(), b.readVarLong());
        }
    }

    /**
     * One open position. Shares and loan use VarLong, while collateral and invested are fixed
     * 8-byte longs, so read must use the same reader for each field.
     */
    public record PosRow(String company, byte side, long shares, long loan, long collateral,
                         long invested) {
        static void write(RegistryFriendlyByteBuf b, PosRow r) {
            b.writeUtf(r.company);
            b.writeByte(r.side);
            b.writeVarLong(r.shares);
            b.writeVarLong(r.loan);
            b.writeLong(r.collateral);
            b.writeLong(r.invested);
        }

        static PosRow read(RegistryFriendlyByteBuf b) {
            return new PosRow(b.readUtf(), b.readByte(), b.readVarLong(),
                    b.readVarLong(), b.readLong(), b.readLong());
        }
    }

    /**
     * Chart series kept as two parallel arrays. cents must hold at least days.length entries, and
     * any extra cents entries are not sent.
     */
    public record ChartPayload(String company, byte range, int[] days, float[] cents)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ChartPayload> TYPE = Payloads.typeOf("chart");
        public static final StreamCodec<RegistryFriendlyByteBuf, ChartPayload> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUtf(p.company);
                    b.writeByte(p.range);
                    // Points are interleaved: two points write count 2, then day0, cents0, day1,
                    // cents1.
                    b.writeVarInt(p.days.length);
                    for (int i = 0; i < p.days.length; i++) {
                        b.writeVarInt(p.days[i]);
                        b.writeFloat(p.cents[i]);
                    }
                },
                b -> {
                    String company = b.readUtf();
                    byte range = b.readByte();
                    // Both arrays are sized from the one count, so the decoded arrays always have
                    // equal length.
                    int n = b.readVarInt();
                    int[] days = new int[n];
                    float[] cents = new float[n];
                    for (int i = 0; i < n; i++) {
                        days[i] = b.readVarInt();
                        cents[i] = b.readFloat();
                    }
                    return new ChartPayload(company, range, days, cents);
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Message text paired with a success flag; the message goes through the standard component
     * stream codec before the flag.
     */
    public record ResultPayload(Component message, boolean ok) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ResultPayload> TYPE = Payloads.typeOf("result");
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    ComponentSerialization.STREAM_CODEC.encode(b, p.message);
                    b.writeBoolean(p.ok);
                },
                b -> new ResultPayload(ComponentSerialization.STREAM_CODEC.decode(b), b.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Order carrying an action byte, a company, a share count as VarLong and a leverage byte. A
     * leverage above 127 would decode as negative because bytes are signed.
     */
    public record OrderPayload(byte action, String company, long shares, byte leverage)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OrderPayload> TYPE = Payloads.typeOf("order");
        public static final StreamCodec<RegistryFriendlyByteBuf, OrderPayload> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeByte(p.action);
                    b.writeUtf(p.company);
                    b.writeVarLong(p.shares);
                    b.writeByte(p.leverage);
                },
                b -> new OrderPayload(b.readByte(), b.readUtf(), b.readVarLong(), b.readByte()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries a company, a side byte and an amount in cents, with the amount encoded as VarLong.
     */
    public record MarginPayload(String company, byte side, long cents) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MarginPayload> TYPE = Payloads.typeOf("margin");
        public static final StreamCodec<RegistryFriendlyByteBuf, MarginPayload> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUtf(p.company);
                    b.writeByte(p.side);
                    b.writeVarLong(p.cents);
                },
                b -> new MarginPayload(b.readUtf(), b.readByte(), b.readVarLong()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Requests a chart by company and range byte, the same two fields that lead a ChartPayload.
     */
    public record ChartRequestPayload(String company, byte range) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ChartRequestPayload> TYPE = Payloads.typeOf("chart_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, ChartRequestPayload> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUtf(p.company);
                    b.writeByte(p.range);
                },
                b -> new ChartRequestPayload(b.readUtf(), b.readByte()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
