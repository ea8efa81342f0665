// Stand-in for Minecraft 1.20.1's Text (net.minecraft.class_2561), not the real game code.
package net.minecraft;

public interface class_2561 extends class_5348 {
    @Override
    String getString();

    class_7417 method_10851();

    class_5250 method_27661();

    static class_5250 method_43470(String string) {
        return new class_5250(() -> string);
    }

    static class_5250 method_43471(String key) {
        return method_43469(key);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(new class_2588(key, args));
    }

    static class_5250 method_43473() {
        return method_43470("");
    }
}
