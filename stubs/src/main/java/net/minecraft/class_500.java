// Stand-in for Minecraft 1.20.1's MultiplayerScreen (net.minecraft.class_500), not the real game code.
package net.minecraft;

public class class_500 extends class_437 {
    private final class_437 parent;

    public class_500(class_437 parent) {
        super(class_2561.method_43471("multiplayer.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Only a back button; the game's multiplayer screen also lists servers and can join them.
        menuButton("gui.back", field_22790 - 28, button -> method_25419());
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
