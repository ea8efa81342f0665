// Stand-in for Minecraft 1.20.1's AbstractParentElement (net.minecraft.class_362), not the real game code.
package net.minecraft;

// Hands input to the children: a click to the first child taking it, which gains focus (none
// taking it clears focus); keys and typed characters to the focused child; scrolls to a hovered one.
public abstract class class_362 implements class_4069 {
    private class_364 focused;

    public class_364 method_25399() {
        return focused;
    }

    public void method_25395(class_364 element) {
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    @Override
    public boolean method_25370() {
        return focused != null;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : method_25396()) {
            if (child.method_25402(mouseX, mouseY, button)) {
                // No drag is started here; AbstractParentElement also starts one on a left click.
                method_25395(child);
                return true;
            }
        }
        method_25395(null);
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        for (class_364 child : method_25396()) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, amount)) return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
