// Stand-in for Fabric API's Screens (client screen API v1), not the real library.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {
    }

    // A live list: adding, replacing or removing a button changes what the screen draws and sends input to.
    public static List<class_339> getButtons(class_437 screen) {
        return screen.buttons();
    }
}
