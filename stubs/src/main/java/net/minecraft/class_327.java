// Stand-in for Minecraft 1.20.1's TextRenderer (net.minecraft.class_327), not the real game code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// Every character advances 6 px.
public class class_327 {
    public int method_27525(class_5348 text) {
        return 6 * text.getString().length();
    }

    public List<class_5481> method_1728(class_5348 text, int width) {
        int max = Math.max(1, width / 6);
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                    addLine(lines, line.toString());
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
                // A word longer than a line is broken where the line ends.
                while (line.length() > max) {
                    addLine(lines, line.substring(0, max));
                    line.delete(0, max);
                }
            }
            addLine(lines, line.toString());
        }
        return lines;
    }

    private static void addLine(List<class_5481> lines, String line) {
        lines.add(() -> line);
    }
}
