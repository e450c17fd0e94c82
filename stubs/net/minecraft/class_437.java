// Stand-in for Minecraft's Screen (class_437): text to show, and a parent shown again when it closes.
package net.minecraft;

public class class_437 {
    private final class_437 parent;
    private final String text;
    private final Runnable onClose;

    public class_437(class_437 parent, String text, Runnable onClose) {
        this.parent = parent;
        this.text = text;
        this.onClose = onClose;
    }

    /** Closes this screen: runs its close action and shows its parent again. */
    public void method_25419() {
        onClose.run();
        class_310.method_1551().screen = parent;
    }

    @Override
    public String toString() {
        return text;
    }
}
