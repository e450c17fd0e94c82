// Stand-in for Minecraft's DrawContext (class_332): records each draw as a line of text.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> lines = new ArrayList<>();

    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        lines.add(String.format("text \"%s\" at %d,%d color %08x%s", text, x, y, color, shadow ? " shadow" : ""));
    }

    public void method_70845(class_2960 texture, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2) {
        lines.add(String.format("texture %s from %d,%d to %d,%d", texture, x1, y1, x2, y2));
    }
}
