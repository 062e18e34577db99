/*
 * Registers the exchange's network payloads and answers a player's order, margin and chart
 * requests on the server thread, replying with a result line, a market snapshot and chart points.
 * Each serverbound handler first checks that the sender still has a valid broker terminal open,
 * and silently drops the packet otherwise. After an order, replies go out in a fixed sequence: the
 * result, then the market snapshot, then the chart for the traded company at the player's last
 * chosen range. Chart ranges are remembered per player in a shared concurrent map. A server tick
 * hook settles accounts and pushes fresh snapshots to open terminals.
 */
package com.obnerel.tycoonexchange.network;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.Config;
import com.obnerel.tycoonexchange.broker.BrokerMenu;
import com.obnerel.tycoonexchange.client.ClientExchange;
import com.obnerel.tycoonexchange.stock.Broker;
import com.obnerel.tycoonexchange.stock.Companies;
import com.obnerel.tycoonexchange.stock.Company;
import com.obnerel.tycoonexchange.stock.ExchangeData;
import com.obnerel.tycoonexchange.stock.Portfolio;
import com.obnerel.tycoonexchange.stock.Position;
import com.obnerel.tycoonexchange.stock.StockPrices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** 交易所网络包的注册与处理;经纪操作只在玩家打开着终端时受理。 */
public final class ExchangeNetwork {
  /**
   * Version string given to the payload registrar for every payload registered below, including
   * the grid payloads added through GridNetwork.
   */
  public static final String VERSION = "2";
  private ExchangeNetwork() {}
  /** 玩家上次选择的图表区间 */
  private static final Map<UUID, Byte> LAST_RANGE = new ConcurrentHashMap<>();

  /**
   * Serverbound handlers are registered first, then the grid payloads on the same registrar, then
   * clientbound payloads whose handlers queue each update onto the client main thread before
   * handing it to ClientExchange.
   */
  public static void register(RegisterPayloadHandlersEvent e) {
    PayloadRegistrar r = e.registrar(VERSION);
    r.playToServer(Payloads.OrderPayload.TYPE, Payloads.OrderPayload.STREAM_CODEC, ExchangeNetwork::handleOrder);
    r.playToServer(Payloads.ChartRequestPayload.TYPE, Payloads.ChartRequestPayload.STREAM_CODEC, ExchangeNetwork::handleChart);
    r.playToServer(Payloads.MarginPayload.TYPE, Payloads.MarginPayload.STREAM_CODEC, ExchangeNetwork::handleMargin);
    GridNetwork.register(r);
    r.playToClient(Payloads.MarketPayload.TYPE, Payloads.MarketPayload.STREAM_CODEC,
        (p, c) -> c.enqueueWork(() -> ClientExchange.market(p)));
    r.playToClient(Payloads.ChartPayload.TYPE, Payloads.ChartPayload.STREAM_CODEC,
        (p, c) -> c.enqueueWork(() -> ClientExchange.chart(p)));
    r.playToClient(Payloads.ResultPayload.TYPE, Payloads.ResultPayload.STREAM_CODEC,
        (p, c) -> c.enqueueWork(() -> ClientExchange.result(p)));
  }

  /**
   * True only when the player's open container is a broker menu that still reports itself valid
   * for that player; a closed or swapped menu makes every request handler ignore the packet.
   */
  private static boolean atTerminal(ServerPlayer player) {
    return player.containerMenu instanceof BrokerMenu m && m.stillValid(player);
  }

  private static void handleOrder(final Payloads.OrderPayload payload, final IPayloadContext context) {
    // enqueueWork moves the body onto the server main thread, so the menu, money and exchange data
    // are read there rather than on the network thread.
    context.enqueueWork(() -> {
      final Player player = context.player();
      if (player instanceof ServerPlayer sp && atTerminal(sp)) {
        // Action.of turns the raw action byte into a broker action; the company, shares and
        // leverage go to Broker.order exactly as the client sent them.
        Broker.Result r = Broker.order(sp, Broker.Action.of(payload.action()), payload.company(), payload.shares(), payload.leverage());
        PacketDistributor.sendToPlayer(sp, new Payloads.ResultPayload(r.message(), r.ok()));
        sendMarket(sp);
        // Range -1 tells sendChart to reuse this player's stored range, so the chart refreshes
        // without resetting the player's view.
        sendChart(sp, payload.company(), (byte) -1);
      }
    });
  }

  private static void handleMargin(final Payloads.MarginPayload payload, final IPayloadContext context) {
    context.enqueueWork(() -> {
      final Player player = context.player();
      if (player instanceof ServerPlayer sp && atTerminal(sp)) {
        // A side byte of 1 means short and any other value is taken as long; unlike an order, a
        // margin top-up replies without a chart.
        Broker.Result r = Broker.addMargin(sp.server, MoneyAPI.accountOf(sp), payload.company(),
            payload.side() == 1 ? Position.Side.SHORT : Position.Side.LONG, payload.cents(), Broker.today(sp.server));
        PacketDistributor.sendToPlayer(sp, new Payloads.ResultPayload(r.message(), r.ok()));
        sendMarket(sp);
      }
    });
  }

  private static void handleChart(final Payloads.ChartRequestPayload payload, final IPayloadContext context) {
    context.enqueueWork(() -> {
      final Player player = context.player();
      if (player instanceof ServerPlayer sp && atTerminal(sp))
        sendChart(sp, payload.company(), payload.range());
    });
  }

  /**
   * A negative range falls back to the stored range, or 1 (one year) if none is stored. The
   * resolved range is saved before the company lookup, so an unknown company id still updates the
   * stored range but sends nothing.
   */
  static void sendChart(ServerPlayer sp, String company, byte range) {
    if (range < 0) range = LAST_RANGE.getOrDefault(sp.getUUID(), (byte) 1);
    LAST_RANGE.put(sp.getUUID(), range);
    Company c = Companies.get(company);
    if (c == null) return;
    MinecraftServer server = sp.server;
    int today = Broker.today(server);
    PacketDistributor.sendToPlayer(sp, chart(server, c, range, today));
  }

  /** range: 0 1月,1 1年,2 5年,3 60年 */
  @SuppressWarnings("SwitchIntDef")
  public static Payloads.ChartPayload chart(MinecraftServer server, Company c, byte range, int today) {
    // Span in days by range: 0 gives 31, 2 gives 1827, 3 gives 21900, and 1 or any other byte
    // gives 366.
    int span = switch (range) { case 0 -> 31; case 2 -> 1827; case 3 -> 365 * 60; default -> 366; };
    // The window ends today, or the day before the bankruptcy day if that is earlier, and starts
    // span days back but never before the first day; when end falls before the first day, the
    // empty chart below is returned.
    int end = Math.min(today, c.bankruptDay() - 1);
    int from = Math.max(c.firstDay(), end - span);
    if (end < from) return new Payloads.ChartPayload(c.id(), range, new int[0], new float[0]);
    // 点位数封顶 240,在区间内均匀抽样,不逐天计算
    int n = Math.min(240, end - from + 1);
    int[] days = new int[n];
    float[] cents = new float[n];
    long seed = Broker.seed(server);
    for (int i = 0; i < n; i++) {
      // Each sample index maps linearly onto the window with rounding, so the first point is from
      // and the last is end. For from 0 and end 366, n is 240 and i=1 gives round(366/239)=2. A
      // window of 240 days or fewer lists every day once, and the n==1 branch avoids dividing by
      // zero.
      int d = n == 1 ? end : from + (int) Math.round((double) (end - from) * i / (n - 1));
      // Only today's point uses the live Broker.price; earlier days use the seeded closing price.
      double p = d == today ? Broker.price(server, c, d) : StockPrices.close(c, d, seed);
      // splitFactor rescales every sampled price to the share basis at end, so a split inside the
      // window does not show as a jump.
      days[i] = d; cents[i] = (float) (p * StockPrices.splitFactor(c, d, end));
    }
    return new Payloads.ChartPayload(c.id(), range, days, cents);
  }

  /** 只推送给该玩家 */
  public static void sendMarket(ServerPlayer sp) {
    PacketDistributor.sendToPlayer(sp, market(sp.server, MoneyAPI.accountOf(sp)));
  }

  /**
   * Settles the account for today before reading the balance and portfolio, so the snapshot
   * already includes that settlement.
   */
  public static Payloads.MarketPayload market(MinecraftServer server, AccountId id) {
    int today = Broker.today(server);
    Broker.settle(server, id, today);
    long seed = Broker.seed(server);
    List<Payloads.Row> rows = new ArrayList<>();
    ExchangeData data = ExchangeData.get(server);
    for (Company c : Companies.list()) {
      // Status 1 means today is before the first day and 2 means bankrupt today; price and
      // previous close are computed only for status 0 and stay 0 otherwise.
      byte status = (byte) (today < c.firstDay() ? 1 : c.bankruptOn(today) ? 2 : 0);
      double price = status == 0 ? Broker.price(server, c, today) : 0;
      // 前一交易日收盘价按拆股换算到今日基准,避免拆股日出现虚假的涨跌幅
      double prev = status == 0 ? StockPrices.close(c, StockPrices.previousTradingDay(c, today), seed) : 0;
      if (prev > 0) prev *= StockPrices.splitFactor(c, StockPrices.previousTradingDay(c, today), today);
      rows.add(new Payloads.Row(c.id(), status, price, prev, StockPrices.averageVolume(c, today),
          (float) StockPrices.dividendYield(c, today, seed),
          c.firstDay(), (float) data.impact(c.id(), today),
          Broker.maxShares(c, today)));
    }
    List<Payloads.PosRow> positions = new ArrayList<>();
    Portfolio p = data.portfolio(id);
    // A missing portfolio gives an empty position list and zero dividend, interest, realized and
    // turnover totals; sides are encoded as 1 for short and 0 for long.
    if (p != null) for (Position pos : p.positions()) {
      positions.add(new Payloads.PosRow(pos.company(), (byte) (pos.side() == Position.Side.SHORT ? 1 : 0), pos.shares(), pos.loan(), pos.collateral(), pos.invested()));
    }
    // Current config values travel with every snapshot, so the client always receives the server's
    // impact, commission, leverage and margin settings.
    Payloads.Params prm = new Payloads.Params(Config.IMPACT.get(), Config.COMMISSION_RATE.get(),
        Config.MIN_COMMISSION.get(), Broker.maxLeverage(), Config.MAINTENANCE_MARGIN.get(), Config.MARGIN_CALL.get());
    return new Payloads.MarketPayload(today, MoneyAPI.balance(server, id), prm, rows, positions,
        p == null ? 0 : p.dividends(), p == null ? 0 : p.interest(), p == null ? 0 : p.realized(),
        p == null ? 0 : p.turnover());
  }

  /** 每 100 tick 及每次推送前结算,每 40 tick 向打开终端的玩家推送行情。 */
  public static void tick(MinecraftServer server) {
    int t = server.getTickCount();
    // Fires on ticks that are multiples of 40 or 100, for example 0, 40, 80, 100, 120, 160 and
    // 200, so every push tick settles before it sends.
    if (t % 100 == 0 || t % 40 == 0) Broker.settleAll(server); // 低频结算; also before a push, whose settle drops news
    // Only the menu type is checked here, not stillValid as in the request handlers.
    if (t % 40 == 0) for (ServerPlayer sp : server.getPlayerList().getPlayers())
      if (sp.containerMenu instanceof BrokerMenu) sendMarket(sp); // 每 2s 推给开着终端的人即可
  }
}
