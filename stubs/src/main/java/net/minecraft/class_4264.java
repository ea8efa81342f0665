// Stand-in for Minecraft 1.20.1's PressableWidget (net.minecraft.class_4264), not the real game code.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    public class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public abstract void method_25306();

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    // A plain box, lighter while hovered or focused, with the message centred.
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        context.method_25294(x, y, x + field_22758, y + field_22759,
                !field_22763 ? 0xFF303030 : method_25367() ? 0xFF7080A0 : 0xFF606060);
        class_327 renderer = class_310.method_1551().field_1772;
        context.method_51439(renderer, method_25369(), x + (field_22758 - renderer.method_27525(method_25369())) / 2,
                y + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }
}
