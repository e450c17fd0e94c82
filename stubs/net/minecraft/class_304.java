// Stand-in for Minecraft's KeyBinding (class_304): counts presses of its GLFW key code until they are consumed.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    /** The bindings the host knows, through KeyBindingHelper. */
    public static final List<class_304> REGISTERED = new ArrayList<>();

    private final int key;
    private int timesPressed;

    public class_304(String name, int key, class_11900 category) {
        this.key = key;
    }

    /** The host's part: one press of the key with this GLFW code. */
    public static void press(int key) {
        for (class_304 binding : REGISTERED) if (binding.key == key) binding.timesPressed++;
    }

    /** True once for each press not yet consumed. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Stand-in for the key binding category. */
    public enum class_11900 {
        field_62556
    }
}
