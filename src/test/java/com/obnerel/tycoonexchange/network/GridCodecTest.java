/*
 * Checks that the grid status payload survives its stream codec: a payload full of edge values is
 * encoded into a growable Netty buffer, decoded from the same buffer, and compared part by part.
 * The hourly curve is a float[], and an array inside a List compares by identity, so it is checked
 * with assertArrayEquals while the other readings go through a list of their accessors.
 */
package com.obnerel.tycoonexchange.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnerel.tycoonexchange.network.GridPayloads.ContractRow;
import com.obnerel.tycoonexchange.network.GridPayloads.GridStatusPayload;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** The grid status comes back from the wire as it was sent, every field in its place. */
class GridCodecTest {

    /**
     * Puts each scalar accessor of the readings into one list, so two instances compare value by
     * value through List.equals; the curve array stays out.
     */
    static List<Object> fields(GridPayloads.Now n) {
        return List.of(n.spot(), n.eur(), n.usdPerEur(), n.hour(), n.day(), n.realData(), n.market(), n.demand(),
                n.rateExchange(), n.rateDelivered(), n.rateShort(), n.rateOut(), n.selling(), n.buying());
    }

    @Test
    void statusRoundTrip() {
        // Gives 24 values from -40 at h = 0 to 201.5 at h = 23 in steps of 10.5, so floats of both
        // signs and with fractions cross the wire.
        float[] curve = new float[24];
        for (int h = 0; h < 24; h++) curve[h] = h * 10.5f - 40;
        // Integer.MIN_VALUE and MAX_VALUE, the non-ASCII name, 1L << 40 (beyond int range), -1L
        // and a negative contract value test the sign, width and UTF-8 handling of the fields.
        GridStatusPayload sent = new GridStatusPayload(new BlockPos(-3, 64, 12),
                new GridPayloads.Settings(3, false, true, false, Integer.MIN_VALUE, Integer.MAX_VALUE, "Zoë", true, true),
                new GridPayloads.Now(-12.5f, 80.25f, 1.07f, curve, 23, 19_373, true, 1_260_000_000_000L, 4_400L,
                        37_520L, 1_584L, 1_504L, 120_000L, false, true),
                new GridPayloads.Totals(1L << 40, 2, 3, 4, 5, 6, 7, 8, 9),
                new GridPayloads.Rules(40.0, 0.12, 0.006, 1_900_000_000L, 1_260_000_000L, -1L, 5, 316.5),
                List.of(new ContractRow((byte) 2, 900, 255.36, 19_738)),
                List.of(new ContractRow((byte) 0, 2200, 287.28, 19_738), new ContractRow((byte) 1, 2400, -3.5, 0)));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        GridStatusPayload.STREAM_CODEC.encode(buf, sent);
        GridStatusPayload got = GridStatusPayload.STREAM_CODEC.decode(buf);

        // Zero bytes left means decode read exactly what encode wrote, so a field that is written
        // but never read is caught.
        assertEquals(0, buf.readableBytes());
        assertEquals(sent.pos(), got.pos());
        assertEquals(sent.settings(), got.settings());
        assertEquals(fields(sent.now()), fields(got.now()));
        assertArrayEquals(curve, got.now().curve());
        assertEquals(sent.totals(), got.totals());
        assertEquals(sent.rules(), got.rules());
        assertEquals(sent.contracts(), got.contracts());
        assertEquals(sent.offers(), got.offers());
    }
}
