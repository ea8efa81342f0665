// Stand-in for Minecraft 1.20.1's TextFieldWidget (net.minecraft.class_342), not the real game code.
package net.minecraft;

import java.util.function.Consumer;

// The cursor is also the selection's start; the selection runs from it to selectionEnd.
public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private int selectionEnd;
    private boolean drawsBackground = true;
    private boolean editable = true;
    private int editableColor = 0xFFE0E0E0;
    private int uneditableColor = 0xFF707070;
    private Consumer<String> changedListener;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = selectionEnd = this.text.length();
        changed();
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public String method_1866() {
        return text.substring(Math.min(cursor, selectionEnd), Math.max(cursor, selectionEnd));
    }

    public int method_1881() {
        return cursor;
    }

    public void method_1875(int position) {
        cursor = clamp(position);
    }

    public void method_1884(int position) {
        selectionEnd = clamp(position);
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public void method_1868(int color) {
        this.editableColor = color;
    }

    public void method_1860(int color) {
        this.uneditableColor = color;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    // Replaces the selection, dropping control characters and '§' and whatever exceeds the max length.
    public void method_1867(String text) {
        String clean = text.replaceAll("[\\x00-\\x1f\\x7f§]", "");
        int room = maxLength - this.text.length() + Math.abs(cursor - selectionEnd);
        replaceSelection(clean.length() > room ? clean.substring(0, room) : clean);
    }

    private void replaceSelection(String insert) {
        int start = Math.min(cursor, selectionEnd);
        text = text.substring(0, start) + insert + text.substring(Math.max(cursor, selectionEnd));
        cursor = selectionEnd = start + insert.length();
        changed();
    }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    private int clamp(int position) {
        return Math.max(0, Math.min(position, text.length()));
    }

    private void moveCursor(int position) {
        cursor = selectionEnd = clamp(position);
    }

    private boolean accepting() {
        return field_22764 && method_25370() && editable;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Shift does not extend the selection, Ctrl does not jump or erase by word, and Ctrl+X is
        // not cut here; TextFieldWidget handles all three.
        if (!accepting()) return false;
        class_309 keyboard = class_310.method_1551().field_1774;
        if (class_437.method_25438(keyCode)) {
            keyboard.method_1455(method_1866());
        } else if (class_437.method_25437(keyCode)) {
            method_1867(keyboard.method_1460());
        } else if (keyCode == 65 && class_437.method_25441()) {
            cursor = text.length();
            selectionEnd = 0;
        } else if (keyCode == 259 || keyCode == 261) {
            // Backspace or Delete without a selection removes the character before or after the cursor.
            if (cursor == selectionEnd) selectionEnd = clamp(cursor + (keyCode == 259 ? -1 : 1));
            replaceSelection("");
        } else if (keyCode == 262 || keyCode == 263) {
            moveCursor(cursor + (keyCode == 262 ? 1 : -1));
        } else if (keyCode == 268 || keyCode == 269) {
            moveCursor(keyCode == 268 ? 0 : text.length());
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!accepting() || chr < ' ' || chr == 127 || chr == '§') return false;
        method_1867(String.valueOf(chr));
        return true;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        // Each character is taken as 6 px with no horizontal scroll, rounding to the nearer gap: a
        // click 10 px right of the text start gives (10 + 3) / 6 = 2. TextFieldWidget measures
        // with the renderer and its scroll offset.
        moveCursor(((int) mouseX - textX() + 3) / 6);
    }

    private int textX() {
        return drawsBackground ? method_46426() + 4 : method_46426();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        if (drawsBackground) {
            context.method_25294(x - 1, y - 1, x + field_22758 + 1, y + field_22759 + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
            context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
        }
        // The whole text is drawn with no scrolling or clipping to the box, and the cursor never
        // blinks, unlike TextFieldWidget.
        int textX = textX();
        int textY = drawsBackground ? y + (field_22759 - 8) / 2 : y;
        if (text.isEmpty() && placeholder != null) {
            context.method_51439(textRenderer, placeholder, textX, textY, 0xFF808080, true);
        } else {
            context.method_51439(textRenderer, class_2561.method_43470(text), textX, textY, editable ? editableColor : uneditableColor, true);
        }
        if (cursor != selectionEnd) {
            context.method_25294(textX + 6 * Math.min(cursor, selectionEnd), textY - 1, textX + 6 * Math.max(cursor, selectionEnd), textY + 9, 0x800000FF);
        }
        if (accepting()) context.method_25294(textX + 6 * cursor, textY - 1, textX + 6 * cursor + 1, textY + 9, 0xFFD0D0D0);
    }
}
