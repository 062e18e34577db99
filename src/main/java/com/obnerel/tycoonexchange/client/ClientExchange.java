/*
 * Static store of the latest server payloads, replaced whole on each arrival and read by screens
 * through package-private fields. A result also keeps its ok flag and arrival time, and is echoed
 * to chat when no Broker or Grid screen is open to show it.
 */
package com.obnerel.tycoonexchange.client;

import com.obnerel.tycoonexchange.network.GridPayloads;
import com.obnerel.tycoonexchange.network.Payloads;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The latest server snapshot, read by whichever screen is open. */
public final class ClientExchange {

    private ClientExchange() {}

    /**
     * These fields stay null until the first payload of each kind arrives, so readers must handle
     * null.
     */
    static Payloads.MarketPayload market;
    static Payloads.ChartPayload chart;
    static GridPayloads.GridStatusPayload grid;
    static Component result;
    static boolean resultOk;
    static long resultAt;

    public static void market(Payloads.MarketPayload data) { market = data; }
    public static void chart(Payloads.ChartPayload data) { chart = data; }
    public static void grid(GridPayloads.GridStatusPayload data) { grid = data; }

    public static void result(Payloads.ResultPayload data) {
        result = data.message();
        resultOk = data.ok();
        // Arrival time in milliseconds, stored beside the message for the screens that read it.
        resultAt = System.currentTimeMillis();
        // outside the Broker and Grid screens, surface the outcome as a normal chat line.
        if (!(Minecraft.getInstance().screen instanceof BrokerScreen)
                && !(Minecraft.getInstance().screen instanceof GridScreen)
                && Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.displayClientMessage(data.message(), false);
        }
    }
}
