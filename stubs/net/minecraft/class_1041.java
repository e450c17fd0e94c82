// Stand-in for Minecraft's Window (class_1041): an 854x480 window at GUI scale 2.
package net.minecraft;

public class class_1041 {
    /** Scaled width. */
    public int method_4486() {
        return 427;
    }

    /** Scaled height. */
    public int method_4502() {
        return 240;
    }
}
