// Stand-in for Minecraft 1.20.1's GameMenuScreen (net.minecraft.class_433), not the real game code.
package net.minecraft;

public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43471(showMenu ? "menu.game" : "menu.paused"));
        this.showMenu = showMenu;
    }

    @Override
    protected void method_25426() {
        if (!showMenu) return;
        // Three buttons only; GameMenuScreen also has Options, Advancements and Statistics.
        int y = field_22790 / 4 + 8;
        menuButton("menu.returnToGame", y, button -> field_22787.method_1507(null));
        class_1132 server = field_22787.method_1576();
        // Open to LAN works only for an integrated server not yet published.
        menuButton("menu.shareToLan", y + 24, button -> {
            server.method_3763(server.method_3790(), false, class_3521.method_15302());
            field_22787.method_1507(null);
        }).field_22763 = server != null && !server.method_3860();
        menuButton("menu.returnToMenu", y + 48, button -> field_22787.disconnect());
    }
}
