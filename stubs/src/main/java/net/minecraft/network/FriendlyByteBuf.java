// Stand-in for Minecraft's packet buffer: the reads and writes the mod uses, over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) {
        this.buf = buf;
    }

    public void writeByte(int v) { buf.writeByte(v); }
    public byte readByte() { return buf.readByte(); }
    public void writeBoolean(boolean v) { buf.writeBoolean(v); }
    public boolean readBoolean() { return buf.readBoolean(); }
    public void writeInt(int v) { buf.writeInt(v); }
    public int readInt() { return buf.readInt(); }
    public void writeLong(long v) { buf.writeLong(v); }
    public long readLong() { return buf.readLong(); }
    public void writeFloat(float v) { buf.writeFloat(v); }
    public float readFloat() { return buf.readFloat(); }
    public void writeDouble(double v) { buf.writeDouble(v); }
    public double readDouble() { return buf.readDouble(); }

    public void writeVarInt(int v) {
        writeVarLong(v & 0xFFFFFFFFL);
    }

    public int readVarInt() {
        return (int) readVarLong();
    }

    /** Seven bits a byte, the high bit marking that more follow. */
    public void writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) {
            buf.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte((int) v);
    }

    public long readVarLong() {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 64) throw new IllegalStateException("VarLong too big");
            byte b = buf.readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public void writeUtf(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
    }

    /**
     * No length limit is checked on reading or writing, unlike Minecraft, which rejects strings
     * over 32767 characters.
     */
    public String readUtf() {
        byte[] bytes = new byte[readVarInt()];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Three ints are written here, where Minecraft packs the position into one long.
     */
    public void writeBlockPos(BlockPos pos) {
        writeInt(pos.getX());
        writeInt(pos.getY());
        writeInt(pos.getZ());
    }

    public BlockPos readBlockPos() {
        return new BlockPos(readInt(), readInt(), readInt());
    }

    public int readableBytes() {
        return buf.readableBytes();
    }
}
