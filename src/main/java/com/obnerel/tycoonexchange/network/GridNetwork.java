/*
 * Registers the grid connection panel's two payloads and turns a player's panel action into a call
 * on the block entity, answering with a translated result message. An action is accepted only when
 * the sender has a valid grid menu open for the exact block position named in the payload and that
 * block is still a grid connection block entity. Status pushes go the other way: a status is built
 * for each player whose grid menu points at the given position.
 */
package com.obnerel.tycoonexchange.network;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.client.ClientExchange;
import com.obnerel.tycoonexchange.power.GridConnectionBlockEntity;
import com.obnerel.tycoonexchange.power.GridMenu;
import com.obnerel.tycoonexchange.power.GridStatus;
import com.obnerel.tycoonexchange.power.PowerMarket;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** 电网连接端子 Payload 注册和处理;业务在 GridConnectionBlockEntity,面板在 GridMenu。 */
public final class GridNetwork {
  private GridNetwork() {}

  /** 在 ExchangeNetwork.register 里被调用 */
  static void register(PayloadRegistrar r) {
    r.playToServer(GridPayloads.GridActionPayload.TYPE, GridPayloads.GridActionPayload.STREAM_CODEC,
        GridNetwork::handleAction);
    r.playToClient(GridPayloads.GridStatusPayload.TYPE, GridPayloads.GridStatusPayload.STREAM_CODEC,
        (p, c) -> c.enqueueWork(() -> ClientExchange.grid(p)));
  }

  private static void handleAction(GridPayloads.GridActionPayload payload, IPayloadContext context) {
    context.enqueueWork(() -> {
      // All three menu checks must pass: the menu is open, still valid, and bound to the same
      // position the packet names, so the action applies only to the block whose panel is open.
      if (!(context.player() instanceof ServerPlayer sp) || !(sp.containerMenu instanceof GridMenu menu)
          || !menu.stillValid(sp) || !menu.pos().equals(payload.pos()))
        return;
      if (!(sp.level().getBlockEntity(payload.pos()) instanceof GridConnectionBlockEntity be)) return;
      // action returns a message key, or null when there is nothing to report, in which case no
      // reply is sent.
      String key = be.action(sp, payload.action(), payload.value());
      if (key != null) {
        // Only upgraded, signed and cancelled count as success; the upgrade message receives the
        // new tier name, both cancel messages receive the last cancellation fee formatted as
        // money, and other keys get no arguments.
        boolean ok = key.equals("grid.upgraded") || key.equals("grid.signed") || key.equals("grid.cancelled");
        Component msg = key.equals("grid.upgraded")
            ? Component.translatable("tycoonexchange.msg." + key,
                PowerMarket.tierName(be.tier()))
            : key.equals("grid.cancelled") || key.equals("grid.cancel_no_money")
                ? Component.translatable("tycoonexchange.msg." + key,
                    MoneyAPI.format(be.lastCancelFee()))
                : Component.translatable("tycoonexchange.msg." + key);
        PacketDistributor.sendToPlayer(sp, new Payloads.ResultPayload(msg, ok));
      }
    });
  }

  /** 向所有打开着该位置面板的玩家推送状态 */
  public static void sendStatus(ServerLevel level, BlockPos pos, GridConnectionBlockEntity be) {
    for (ServerPlayer sp : level.players()) {
      // Only the menu's position is compared here, and the status is built separately for each
      // recipient with GridStatus.of.
      if (sp.containerMenu instanceof GridMenu m && m.pos().equals(pos))
        PacketDistributor.sendToPlayer(sp, GridStatus.of(level, be, sp));
    }
  }
}
