// Stand-in for Minecraft 1.20.1's Screen (net.minecraft.class_437), not the real game code.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class class_437 extends class_362 implements class_4068 {
    // Stand-in's own: whether Ctrl is held, set by the host driving the client.
    public static boolean controlHeld;

    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        children.clear();
        drawables.clear();
        method_25395(null);
        method_25426();
    }

    protected <T extends class_364 & class_4068> T method_37063(T child) {
        children.add(child);
        drawables.add(child);
        return child;
    }

    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    @Override
    public List<? extends class_364> method_25396() {
        return children;
    }

    // Stand-in's own, behind Fabric's Screens.getButtons: the drawn widgets as a live list whose
    // changes reach the children and drawables alike.
    public List<class_339> buttons() {
        return new AbstractList<>() {
            private List<class_339> widgets() {
                return drawables.stream().filter(class_339.class::isInstance).map(class_339.class::cast).toList();
            }

            @Override
            public class_339 get(int index) {
                return widgets().get(index);
            }

            @Override
            public int size() {
                return widgets().size();
            }

            @Override
            public class_339 set(int index, class_339 widget) {
                class_339 old = get(index);
                Collections.replaceAll(drawables, old, widget);
                Collections.replaceAll(children, old, widget);
                return old;
            }

            @Override
            public void add(int index, class_339 widget) {
                // The index is ignored, so the widget always goes to the end of both lists.
                method_37063(widget);
            }

            @Override
            public class_339 remove(int index) {
                class_339 old = get(index);
                drawables.remove(old);
                children.remove(old);
                return old;
            }
        };
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : drawables) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25420(class_332 context) {
        // A flat dark fill replaces Screen's background, which is a gradient over a world or a
        // dirt texture.
        context.method_25294(0, 0, field_22789, field_22790, 0xFF202020);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        // Screen's Tab and arrow-key focus navigation is not modelled, so every other key goes
        // only to the focused child.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public static boolean method_25441() {
        return controlHeld;
    }

    public static boolean method_25437(int keyCode) {
        return keyCode == 86 && controlHeld;
    }

    public static boolean method_25438(int keyCode) {
        return keyCode == 67 && controlHeld;
    }

    // The stand-in menus' 200 px wide button, centred.
    class_4185 menuButton(String key, int y, class_4185.class_4241 action) {
        return method_37063(new class_4185(field_22789 / 2 - 100, y, 200, 20, class_2561.method_43471(key), action,
                class_4185.field_40754));
    }
}
