/*
 * Defines the grid panel's two payloads and their hand-written byte layouts. The status payload is
 * a full snapshot grouped into settings, live market figures, running totals, rules and two
 * contract lists. It is written field by field and read back in exactly the same order, so
 * reordering either side shifts every later field. The action payload carries a block position, an
 * action byte and an int value.
 */
package com.obnerel.tycoonexchange.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 电网连接端子 GUI 的包定义。 */
public final class GridPayloads {
  private GridPayloads() {}

  /**
   * Row layout shared by both the contracts list and the offers list.
   */
  public record ContractRow(byte kind, long size, double price, int endDay) {
    /**
     * Wire layout: a var-int count, then for each row a byte kind, a var-long size, an 8-byte
     * double price and a var-int end day; an empty list writes only the zero count.
     */
    static void writeList(RegistryFriendlyByteBuf buf, List<ContractRow> list) {
      buf.writeVarInt(list.size());
      for (ContractRow r : list) {
        buf.writeByte(r.kind()); buf.writeVarLong(r.size());
        buf.writeDouble(r.price()); buf.writeVarInt(r.endDay());
      }
    }
    static List<ContractRow> readList(RegistryFriendlyByteBuf buf) {
      int n = buf.readVarInt();
      // The count read from the buffer also sets the list's initial capacity.
      List<ContractRow> out = new ArrayList<>(n);
      for (int i = 0; i < n; i++)
        out.add(new ContractRow(buf.readByte(), buf.readVarLong(), buf.readDouble(), buf.readVarInt()));
      return out;
    }
  }

  public record Settings(int tier, boolean sell, boolean buy, boolean stopOnNegative,
      int sellMin, int buyMax, String ownerName, boolean owner, boolean noMoney) {}

  public record Now(float spot, float eur, float usdPerEur, float[] curve, int hour, int day,
      boolean realData, long market, long demand, long rateExchange, long rateDelivered,
      long rateShort, long rateOut, boolean selling, boolean buying) {}

  public record Totals(long todaySoldFe, long todayDeliveredFe, long todayShortFe, long todayBoughtFe,
      long todayEarned, long todaySpent, long totalEarned, long totalSpent, long debt) {}

  public record Rules(double multiplier, double buyFee, double sellFee, long tierPower, long tierMarket,
      long nextCost, int maxContracts, double balancing) {}

  /** 服务器→客户端全量状态推送 */
  public record GridStatusPayload(BlockPos pos, Settings settings, Now now, Totals totals,
      Rules rules, List<ContractRow> contracts, List<ContractRow> offers)
      implements CustomPacketPayload {
    /**
     * Registered under the id grid_status; GridNetwork.register binds this type and codec to the
     * client handler.
     */
    public static final Type<GridStatusPayload> TYPE = Payloads.typeOf("grid_status");
    public static final StreamCodec<RegistryFriendlyByteBuf, GridStatusPayload> STREAM_CODEC =
        StreamCodec.of((buf, p) -> write(buf, p), buf -> read(buf));

    private static void write(RegistryFriendlyByteBuf buf, GridStatusPayload p) {
      buf.writeBlockPos(p.pos);
      Settings s = p.settings;
      buf.writeVarInt(s.tier()); buf.writeBoolean(s.sell()); buf.writeBoolean(s.buy());
      // tier is sent as a var-int, but sellMin and buyMax are fixed 4-byte ints; the reader must
      // use the same widths.
      buf.writeBoolean(s.stopOnNegative()); buf.writeInt(s.sellMin()); buf.writeInt(s.buyMax());
      buf.writeUtf(s.ownerName()); buf.writeBoolean(s.owner()); buf.writeBoolean(s.noMoney());
      Now n = p.now;
      buf.writeFloat(n.spot()); buf.writeFloat(n.eur()); buf.writeFloat(n.usdPerEur());
      // Exactly 24 curve entries are written, so curve must hold at least 24 and any extra entries
      // are not sent; the reader always rebuilds a 24-entry array.
      for (int h = 0; h < 24; h++) buf.writeFloat(n.curve()[h]);
      buf.writeVarInt(n.hour()); buf.writeVarInt(n.day()); buf.writeBoolean(n.realData());
      buf.writeVarLong(n.market()); buf.writeVarLong(n.demand());
      buf.writeVarLong(n.rateExchange()); buf.writeVarLong(n.rateDelivered());
      buf.writeVarLong(n.rateShort()); buf.writeVarLong(n.rateOut());
      buf.writeBoolean(n.selling()); buf.writeBoolean(n.buying());
      Totals t = p.totals;
      buf.writeVarLong(t.todaySoldFe()); buf.writeVarLong(t.todayDeliveredFe());
      buf.writeVarLong(t.todayShortFe()); buf.writeVarLong(t.todayBoughtFe());
      buf.writeVarLong(t.todayEarned()); buf.writeVarLong(t.todaySpent());
      buf.writeVarLong(t.totalEarned()); buf.writeVarLong(t.totalSpent()); buf.writeVarLong(t.debt());
      Rules r = p.rules;
      buf.writeDouble(r.multiplier()); buf.writeDouble(r.buyFee()); buf.writeDouble(r.sellFee());
      buf.writeVarLong(r.tierPower()); buf.writeVarLong(r.tierMarket());
      // nextCost is a fixed 8-byte long, unlike the var-longs around it, and is read back with
      // readLong.
      buf.writeLong(r.nextCost());
      buf.writeVarInt(r.maxContracts()); buf.writeDouble(r.balancing());
      ContractRow.writeList(buf, p.contracts);
      ContractRow.writeList(buf, p.offers);
    }

    private static GridStatusPayload read(RegistryFriendlyByteBuf buf) {
      BlockPos pos = buf.readBlockPos();
      // Java evaluates constructor arguments left to right, so these nested reads consume the
      // buffer in field order; each record's parameter order must match the writer.
      Settings s = new Settings(buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
          buf.readInt(), buf.readInt(), buf.readUtf(), buf.readBoolean(), buf.readBoolean());
      // These three floats come before the curve on the wire and must be read into locals first,
      // because the curve array has to be filled before Now is constructed.
      float spot = buf.readFloat(), eur = buf.readFloat(), rate = buf.readFloat();
      float[] curve = new float[24];
      for (int h = 0; h < 24; h++) curve[h] = buf.readFloat();
      Now n = new Now(spot, eur, rate, curve, buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
          buf.readVarLong(), buf.readVarLong(), buf.readVarLong(), buf.readVarLong(),
          buf.readVarLong(), buf.readVarLong(), buf.readBoolean(), buf.readBoolean());
      Totals t = new Totals(buf.readVarLong(), buf.readVarLong(), buf.readVarLong(), buf.readVarLong(),
          buf.readVarLong(), buf.readVarLong(), buf.readVarLong(), buf.readVarLong(), buf.readVarLong());
      Rules r = new Rules(buf.readDouble(), buf.readDouble(), buf.readDouble(),
          buf.readVarLong(), buf.readVarLong(), buf.readLong(), buf.readVarInt(), buf.readDouble());
      // Contracts are read before offers, matching the order in which write sends them.
      return new GridStatusPayload(pos, s, n, t, r, ContractRow.readList(buf), ContractRow.readList(buf));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /** 客户端→服务器端子操作:方块坐标、操作码与参数值。 */
  public record GridActionPayload(BlockPos pos, byte action, int value)
      implements CustomPacketPayload {
    public static final Type<GridActionPayload> TYPE = Payloads.typeOf("grid_action");
    /**
     * Wire layout: the block position, one byte for the action code, then a fixed 4-byte int
     * value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GridActionPayload> STREAM_CODEC =
        StreamCodec.of((buf, p) -> { buf.writeBlockPos(p.pos); buf.writeByte(p.action); buf.writeInt(p.value); },
            buf -> new GridActionPayload(buf.readBlockPos(), buf.readByte(), buf.readInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }
}
