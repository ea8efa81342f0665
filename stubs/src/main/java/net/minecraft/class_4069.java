// Stand-in for Minecraft 1.20.1's ParentElement (net.minecraft.class_4069), not the real game code.
package net.minecraft;

import java.util.List;

public interface class_4069 extends class_364 {
    List<? extends class_364> method_25396();
}
