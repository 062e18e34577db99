// Stand-in for Minecraft's NBT file io: the stand-in's own plain binary form of a compound.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            write(out, tag);
        }
    }

    public static CompoundTag read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            return (CompoundTag) read(in, in.readByte());
        }
    }

    /**
     * Each list element is written with its own type byte and the root compound without a name,
     * unlike Minecraft's NBT format, so files from either are unreadable by the other.
     */
    private static void write(DataOutputStream out, Tag tag) throws IOException {
        out.writeByte(tag.getId());
        if (tag instanceof CompoundTag c) {
            out.writeInt(c.getAllKeys().size());
            for (String key : c.getAllKeys()) {
                out.writeUTF(key);
                write(out, c.get(key));
            }
        } else if (tag instanceof ListTag l) {
            out.writeInt(l.size());
            for (Tag t : l) write(out, t);
        } else {
            Object v = ((ValueTag) tag).value();
            switch (tag.getId()) {
                case 1 -> out.writeByte((Byte) v);
                case Tag.TAG_INT -> out.writeInt((Integer) v);
                case Tag.TAG_LONG -> out.writeLong((Long) v);
                case Tag.TAG_DOUBLE -> out.writeDouble((Double) v);
                default -> out.writeUTF((String) v);
            }
        }
    }

    private static Tag read(DataInputStream in, byte id) throws IOException {
        switch (id) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    c.put(key, read(in, in.readByte()));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                ListTag l = new ListTag();
                for (int n = in.readInt(); n > 0; n--) l.add(read(in, in.readByte()));
                return l;
            }
            case 1 -> { return new ValueTag(id, in.readByte()); }
            case Tag.TAG_INT -> { return new ValueTag(id, in.readInt()); }
            case Tag.TAG_LONG -> { return new ValueTag(id, in.readLong()); }
            case Tag.TAG_DOUBLE -> { return new ValueTag(id, in.readDouble()); }
            default -> { return new ValueTag(id, in.readUTF()); }
        }
    }
}
