/*
 * Round-trips the market, chart and order payloads through their stream codecs with one helper
 * that also demands every written byte be read back. The market and order payloads hold no arrays
 * and are compared whole. The chart payload carries int[] and float[] columns, so it is checked
 * field by field.
 */
package com.obnerel.tycoonexchange.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** The market, chart and order payloads come back from their codecs as they went in, reading every byte. */
class PayloadCodecTest {

    /**
     * Encodes and decodes in the same buffer, then asserts nothing is left unread, so an encoder
     * that writes a field the decoder skips fails here. The decoded value is returned so the
     * caller can compare it.
     */
    static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        return back;
    }

    @Test
    void market() {
        // The rows mix negative amounts, zero prices, a double of 8.2e7 and a long far beyond int
        // range, so each numeric width and sign crosses the codec.
        Payloads.MarketPayload m = new Payloads.MarketPayload(19_373, -12_345L,
                new Payloads.Params(0.1, 0.001, 100L, 5, 0.1, 0.15),
                List.of(new Payloads.Row("orchard", (byte) 0, 12_516.4, 12_161.0, 8.2e7, 0.0065f, 12_000, -0.25f,
                                2_305_843_009_213_693_951L),
                        new Payloads.Row("lexington", (byte) 2, 0, 0, 1, 0f, -3_000, 0f, 0)),
                List.of(new Payloads.PosRow("fizz", (byte) 1, 10, 0, -500, 43_560),
                        new Payloads.PosRow("orchard", (byte) 0, 1L << 40, 62_580, 0, -1)),
                4_800, -7, -250, 250_320);
        assertEquals(m, roundTrip(Payloads.MarketPayload.STREAM_CODEC, m));
        // Empty row lists and zero totals check that a list of size zero encodes and decodes
        // cleanly; the params are reused from the full payload.
        Payloads.MarketPayload empty = new Payloads.MarketPayload(0, 0, m.params(), List.of(), List.of(), 0, 0, 0, 0);
        assertEquals(empty, roundTrip(Payloads.MarketPayload.STREAM_CODEC, empty));
    }

    @Test
    void chart() {
        // The day and value columns have equal length here; the assertions compare each array
        // element by element rather than the payload as a whole.
        Payloads.ChartPayload c = new Payloads.ChartPayload("seekwell", (byte) 3,
                new int[] {12_648, 19_000, 19_373}, new float[] {1_003.4f, 24_200f, 9_996.5f});
        Payloads.ChartPayload back = roundTrip(Payloads.ChartPayload.STREAM_CODEC, c);
        assertEquals("seekwell", back.company());
        assertEquals(3, back.range());
        assertArrayEquals(c.days(), back.days());
        assertArrayEquals(c.cents(), back.cents());
    }

    @Test
    void order() {
        // The share count is a long well past int range, so the test checks the field is written
        // at full width.
        Payloads.OrderPayload o = new Payloads.OrderPayload((byte) 3, "seekwell", 999_999_999_999_999L, (byte) 20);
        assertEquals(o, roundTrip(Payloads.OrderPayload.STREAM_CODEC, o));
    }
}
