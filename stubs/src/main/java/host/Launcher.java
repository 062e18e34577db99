// Stand-in for the game launcher: starts the client with its integrated server and runs the player's commands from standard input.
package host;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.obnerel.money.api.MoneyAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class Launcher {
    private final Game game;
    private final PrintStream out;
    private List<String> drawn = List.of();
    private int chatShown;

    public Launcher(Game game, PrintStream out) {
        this.game = game;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The game logs at INFO, whatever level the starting tool (mvn -q) set for its own log.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        if (args.length > 0 && args[0].equals("gametest")) {
            System.exit(GameTestRunner.run(System.out) == 0 ? 0 : 1);
        }
        Path gameDir = Path.of(args.length > 1 && args[0].equals("--gameDir") ? args[1] : "run");
        Game game = Game.open(gameDir, Dist.CLIENT);
        Launcher launcher = new Launcher(game, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && launcher.run(line)) {
            // one command a line
        }
        game.close();
        System.exit(0);
    }

    /** Runs one command line; false after {@code quit}. */
    public boolean run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return true;
        String[] a = line.split("\\s+");
        try {
            if (a[0].equals("quit")) return false;
            command(a, line);
        } catch (Exception e) {
            out.println("error: " + e);
        }
        List<String> chat = game.client.chat;
        for (; chatShown < chat.size(); chatShown++) out.println("[chat] " + chat.get(chatShown));
        return true;
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private IEnergyStorage energy(BlockPos pos) {
        IEnergyStorage storage = level().getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.UP);
        if (storage == null) throw new IllegalArgumentException("no energy storage at " + pos);
        return storage;
    }

    private ServerLevel level() {
        return game.server.overworld();
    }

    private Screen screen() {
        Screen s = Minecraft.getInstance().screen;
        if (s == null) throw new IllegalStateException("no screen open");
        return s;
    }

    private void command(String[] a, String line) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        switch (a[0]) {
            case "place" -> place(a[1].contains(":") ? a[1] : "tycoonexchange:" + a[1], pos(a, 2));
            case "cell" -> place("energycell:cell", pos(a, 1));
            case "use" -> {
                BlockPos p = pos(a, 1);
                BlockState state = level().getBlockState(p);
                state.getBlock().use(state, level(), p, game.player);
            }
            case "break" -> {
                BlockPos p = pos(a, 1);
                BlockState state = level().getBlockState(p);
                List<ItemStack> drops = Loot.drops(state, level().getBlockEntity(p));
                // The drops go straight into the player's inventory, whereas breaking a block in
                // Minecraft spawns them as item entities in the world.
                level().removeBlock(p, false);
                drops.forEach(game.player.getInventory()::add);
                out.println("broke " + Registries.BLOCK.getKey(state.getBlock()) + ", dropped " + drops.size());
            }
            case "inv" -> {
                for (ItemStack s : game.player.getInventory().items) out.println(describe(s));
            }
            case "creative" -> {
                for (CreativeModeTab tab : Registries.CREATIVE_MODE_TAB.entries().values()) {
                    out.println(tab.getDisplayName().getString());
                    for (ItemStack s : tab.getDisplayItems()) out.println("  " + describe(s));
                }
            }
            case "energy" -> out.println("took " + energy(pos(a, 1)).receiveEnergy(Integer.parseInt(a[4]), false));
            case "drain" -> out.println("got " + energy(pos(a, 1)).extractEnergy(Integer.parseInt(a[4]), false));
            case "stored" -> out.println("stored " + energy(pos(a, 1)).getEnergyStored());
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) game.tick();
            }
            case "time" -> level().setDayTime(level().getDayTime() + Long.parseLong(a[2]));
            case "money" -> {
                if (a.length > 2) MoneyAPI.deposit(game.server, MoneyAPI.accountOf(game.player),
                        MoneyAPI.dollars(Long.parseLong(a[2])));
                out.println(MoneyAPI.format(MoneyAPI.balance(game.server, MoneyAPI.accountOf(game.player))));
            }
            case "tag" -> {
                game.player.getTags().add(a[1]);
                game.client.getTags().add(a[1]);
            }
            case "click" -> screen().mouseClicked(Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                    a.length > 3 && a[3].equals("right") ? 1 : 0);
            case "scroll" -> screen().mouseScrolled(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0,
                    Double.parseDouble(a[3]));
            case "type" -> {
                for (char c : line.substring(line.indexOf("type") + 5).toCharArray()) screen().charTyped(c, 0);
            }
            case "key" -> screen().keyPressed(Integer.parseInt(a[1]), 0, 0);
            case "shift" -> Screen.shiftDown = a[1].equals("on");
            case "render" -> {
                GuiGraphics g = new GuiGraphics(Minecraft.WIDTH, Minecraft.HEIGHT);
                screen().render(g, a.length > 3 ? Integer.parseInt(a[2]) : -1, a.length > 3 ? Integer.parseInt(a[3]) : -1, 0);
                BufferedImage image = g.image();
                ImageIO.write(image, "png", new File(a[1]));
                drawn = new ArrayList<>(g.strings());
                out.println("rendered " + a[1]);
            }
            case "text" -> drawn.forEach(out::println);
            case "screen" -> {
                Screen s = mc.screen;
                out.println(s == null ? "none" : s.getClass().getSimpleName() + " " + s.getTitle().getString());
            }
            case "config" -> {
                ModContainer mod = ModList.get().mods().get("tycoonexchange");
                mc.setScreen(mod.getExtensionPoint(IConfigScreenFactory.class).createScreen(mod, mc.screen));
            }
            case "save" -> {
                game.save();
                out.println("saved");
            }
            default -> out.println("unknown command: " + a[0]);
        }
    }

    /** Takes a matching stack from the inventory when there is one, else a fresh one; the stack's components go to the new block entity. */
    private void place(String id, BlockPos pos) {
        Block block = Registries.BLOCK.get(ResourceLocation.parse(id));
        if (block == null) throw new IllegalArgumentException("unknown block " + id);
        List<ItemStack> items = game.player.getInventory().items;
        ItemStack stack = items.stream().filter(s -> s.getItem() instanceof BlockItem b && b.getBlock() == block)
                .findFirst().orElse(null);
        if (stack != null) {
            // The whole matching stack leaves the inventory, whereas placing a block in survival
            // Minecraft shrinks the used stack by one item.
            items.remove(stack);
        } else {
            stack = Registries.ITEM.entries().values().stream()
                    .filter(i -> i instanceof BlockItem b && b.getBlock() == block)
                    .findFirst().map(i -> i.getDefaultInstance()).orElse(ItemStack.EMPTY);
        }
        BlockState state = block.defaultBlockState();
        level().setBlockAndUpdate(pos, state);
        BlockEntity be = level().getBlockEntity(pos);
        if (be != null && !stack.isEmpty()) be.applyComponentsFromItemStack(stack);
        block.setPlacedBy(level(), pos, state, game.player, stack);
        out.println("placed " + id + " at " + pos);
    }

    private static String describe(ItemStack s) {
        StringBuilder b = new StringBuilder(Registries.ITEM.getKey(s.getItem()) + " x" + s.getCount()
                + " (" + s.getItem().getDescription().getString() + ")");
        for (Map.Entry<DataComponentType<?>, Object> c : s.getComponents().entrySet()) {
            b.append(" ").append(Registries.DATA_COMPONENT_TYPE.getKey(c.getKey())).append('=').append(c.getValue());
        }
        return b.toString();
    }
}
