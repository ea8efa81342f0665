// Stand-in for Minecraft 1.20.1's TitleScreen (net.minecraft.class_442), not the real game code.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 4 + 48;
        // Starts a world at once; the game opens world selection here.
        menuButton("menu.singleplayer", y, button -> field_22787.startSingleplayer());
        menuButton("menu.multiplayer", y + 24, button -> field_22787.method_1507(new class_500(this)));
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
