// Stand-in for the game and its Fabric loader; not the real game. It creates the entrypoints that
// fabric.mod.json names, calls onInitialize() then onInitializeClient(), and runs the client at 20 ticks a
// second, printing the HUD's draw lines whenever they change. Typed lines are input: KP_5, KP_6, KP_4 and KP_8
// press that key, F1 hides or shows the HUD, modmenu opens the mod's settings screen, back closes it, quit ends.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

public class Main {
    /** The entrypoint objects by kind ("main", "client", "modmenu"). */
    public static final Map<String, List<Object>> ENTRYPOINTS = new LinkedHashMap<>();
    private static final Map<String, Integer> KEYS = Map.of("KP_4", GLFW.GLFW_KEY_KP_4, "KP_5", GLFW.GLFW_KEY_KP_5,
            "KP_6", GLFW.GLFW_KEY_KP_6, "KP_8", GLFW.GLFW_KEY_KP_8);

    public static void load() throws Exception {
        JsonObject entrypoints;
        try (Reader in = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (String kind : entrypoints.keySet()) {
            List<Object> objects = new ArrayList<>();
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                objects.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
            ENTRYPOINTS.put(kind, objects);
        }
        for (Object mod : ENTRYPOINTS.getOrDefault("main", List.of())) ((ModInitializer) mod).onInitialize();
        for (Object mod : ENTRYPOINTS.getOrDefault("client", List.of())) ((ClientModInitializer) mod).onInitializeClient();
    }

    /** One client tick: the queued tasks, END_CLIENT_TICK, then the HUD. Returns the frame's draw lines. */
    public static List<String> tick() {
        class_310 client = class_310.method_1551();
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        class_332 drawContext = new class_332();
        HudRenderCallback.EVENT.invoker().onHudRender(drawContext, new class_9779() {});
        return drawContext.lines;
    }

    /** Acts on one typed line. Returns false for quit. */
    public static boolean input(String line) {
        class_310 client = class_310.method_1551();
        if (KEYS.containsKey(line)) {
            class_304.press(KEYS.get(line));
        } else if (line.equals("F1")) {
            client.field_1690.field_1842 = !client.field_1690.field_1842;
        } else if (line.equals("modmenu")) {
            client.screen = ((ModMenuApi) ENTRYPOINTS.get("modmenu").get(0)).getModConfigScreenFactory().create(client.screen);
            System.out.println(client.screen);
        } else if (line.equals("back") && client.screen != null) {
            client.screen.method_25419();
            System.out.println(client.screen == null ? "(no screen)" : client.screen);
        } else {
            return !line.equals("quit");
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        System.getProperties().putIfAbsent("game.dir", "run");
        load();
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(typed::add));
        reader.setDaemon(true);
        reader.start();
        List<String> shown = List.of();
        while (true) {
            for (String line; (line = typed.poll()) != null; ) if (!input(line.trim())) System.exit(0);
            List<String> lines = tick();
            if (!lines.equals(shown)) {
                shown = lines;
                System.out.println("--- HUD ---");
                lines.forEach(System.out::println);
            }
            Thread.sleep(50);
        }
    }
}
