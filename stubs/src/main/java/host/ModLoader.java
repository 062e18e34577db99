// Stand-in for NeoForge's mod loader: reads neoforge.mods.toml, constructs the @Mod classes and fires the loading events.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    /** Mod ids the stand-ins provide, reported loaded. */
    private static final List<String> STAND_INS = List.of("minecraft", "neoforge", "money", "tycooncalendar", "tycoonskills");

    private static Dist dist;
    private static final List<IEventBus> MOD_BUSES = new ArrayList<>();

    private ModLoader() {}

    public static Dist dist() {
        return dist;
    }

    /** Loads every mod once per JVM for the given side; later calls do nothing. */
    public static synchronized void load(Dist side) {
        if (dist != null) return;
        dist = side;
        try {
            for (String id : STAND_INS) ModList.get().mods().put(id, new ModContainer(id));
            EnergyCell.register(bus(new ModContainer("energycell")));
            for (URL url : java.util.Collections.list(ModLoader.class.getClassLoader()
                    .getResources("META-INF/neoforge.mods.toml"))) {
                loadMods(url);
            }
            for (Registry<?> registry : Registries.ORDER) post(new RegisterEvent(registry));
            post(new RegisterPayloadHandlersEvent());
            post(new RegisterCapabilitiesEvent());
            if (side == Dist.CLIENT) post(new RegisterMenuScreensEvent());
        } catch (Exception e) {
            throw new IllegalStateException("mod loading failed", e);
        }
    }

    private static IEventBus bus(ModContainer container) {
        IEventBus bus = new EventBus();
        MOD_BUSES.add(bus);
        ModList.get().mods().put(container.getModId(), container);
        return bus;
    }

    private static void post(Event event) {
        for (IEventBus bus : MOD_BUSES) bus.post(event);
    }

    private static void loadMods(URL toml) throws Exception {
        Config config;
        try (var in = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
            config = new TomlParser().parse(in);
        }
        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<Class<?>> classes = scan(root);
        List<Config> mods = config.get("mods");
        for (Config mod : mods) {
            String modId = mod.get("modId");
            ModContainer container = new ModContainer(modId);
            IEventBus modBus = bus(container);
            for (Class<?> c : classes) {
                Mod m = c.getAnnotation(Mod.class);
                if (m != null && m.value().equals(modId) && Arrays.asList(m.dist()).contains(dist)) {
                    construct(c, modBus, container);
                }
            }
            for (Class<?> c : classes) {
                EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
                if (s != null && s.modid().equals(modId) && Arrays.asList(s.value()).contains(dist)) {
                    subscribe(c, modBus);
                }
            }
        }
    }

    /** Every class under the mod's root, loaded but not initialised; common mods sort before client-only ones. */
    private static List<Class<?>> scan(Path root) throws Exception {
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(p).toString().replace(File.separatorChar, '.');
                out.add(Class.forName(name.substring(0, name.length() - 6), false, ModLoader.class.getClassLoader()));
            }
        }
        out.sort((a, b) -> Integer.compare(distCount(b), distCount(a)));
        return out;
    }

    private static int distCount(Class<?> c) {
        Mod m = c.getAnnotation(Mod.class);
        return m == null ? 0 : m.dist().length;
    }

    private static void construct(Class<?> c, IEventBus modBus, ModContainer container) throws Exception {
        // Only the first public constructor is used, and any parameter that is not a bus,
        // container or dist gets null; NeoForge instead rejects a mod constructor with an
        // unsupported parameter type.
        Constructor<?> ctor = c.getConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = types[i] == IEventBus.class ? modBus : types[i] == ModContainer.class ? container
                    : types[i] == Dist.class ? dist : null;
        }
        ctor.newInstance(args);
    }

    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> c, IEventBus modBus) {
        for (Method m : c.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(m.getModifiers())) continue;
            m.setAccessible(true);
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            bus.addListener((Class<Event>) type, e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            });
        }
    }
}
