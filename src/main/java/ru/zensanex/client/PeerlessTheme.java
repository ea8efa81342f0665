/*
 * Supplies the colour palette, row-by-row drawing routines and themed widgets for the mod's client
 * screens. A screen calls beginFrame with its ScreenAnimation and children, draws through these
 * helpers, then calls endFrame. In between, the static frameAnimation and frameAt let layoutX,
 * layoutY, entrance and drawStatus shift coordinates and time animations for the panel's entrance
 * or slide. Rounded fills are built row by row from the precomputed CORNER_DX inset table, and
 * outlines read the same table so their edges line up with the fills. Buttons and the edit box
 * sample their hover, press and focus responses on every render call and restyle from those
 * values. The edit box passes typed, pasted and set text through RoomCode.
 */
package ru.zensanex.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

import ru.zensanex.network.RoomCode;

/**
 * Shared presentation constants and drawing primitives for the Peerless UI.
 */
@Environment(EnvType.CLIENT)
public final class PeerlessTheme {
    public static final int PEAR_ORANGE = 0xFFFFA64D;         // signature accent
    public static final int PEAR_ORANGE_BRIGHT = 0xFFFFC06A;  // brighter variant for hover
    public static final int PEAR_GREEN = 0xFFA8C66C;          // #a8c66c — leaf / success
    public static final int PEAR_RED = 0xFFD9534F;            // #d9534f — cancel / error

    public static final int TEXT_PRIMARY = 0xFFFFF4E8;        // warm off-white
    public static final int TEXT_MUTED = 0xFFD8BFA8;          // secondary / hints
    public static final int TEXT_FAINT = 0xFFA98C76;          // disabled / tertiary text

    /**
     * The alpha byte is 0xE0 rather than 0xFF, so the card fill lets what is behind it show
     * through slightly. OBSIDIAN_CARD and M3_SURFACE_CONTAINER alias this value and share that
     * translucency.
     */
    public static final int CARD = 0xE0140D08;                // card fill
    public static final int CARD_INNER = 0xFF1E140C;          // inner surface
    /**
     * BORDER aliases PEAR_ORANGE, so changing the accent also recolours the outer card outline
     * that drawCard draws with BORDER.
     */
    public static final int BORDER = PEAR_ORANGE;             // solid border = default state
    public static final int BORDER_INNER = 0xFF5C331B;        // dim secondary line
    public static final int BORDER_DIM = 0xFF9E6A3C;          // softer secondary-button outline
    public static final int BORDER_DISABLED = 0xFF4A3428;     // outline when inactive
    public static final int DIVIDER = BORDER_INNER;

    // Three-tier depth model: the whole card family is ONE cohesive element.
    public static final int OBSIDIAN_CARD = CARD;             // primary tablets
    public static final int OBSIDIAN_SURFACE = CARD_INNER;    // fields & status well
    public static final int OBSIDIAN_SURFACE_HIGH = 0xFF261910;
    public static final int OBSIDIAN_BORDER = BORDER_INNER;   // hairline ring
    public static final int OBSIDIAN_BORDER_ACTIVE = BORDER_DIM; // secondary buttons
    // Aliases:
    public static final int M3_SURFACE_CONTAINER = OBSIDIAN_CARD;
    public static final int M3_PRIMARY = 0xFF8A461A;
    public static final int M3_OUTLINE_VARIANT = OBSIDIAN_BORDER;

    // ── Buttons: primary = orange, secondary = neutral ──
    public static final int ACCENT_PRIMARY = 0xFFD97706;          // заливка основной кнопки
    public static final int ACCENT_PRIMARY_HOVER = 0xFFF59E0B;    // наведение
    public static final int ACCENT_PRIMARY_PRESS = 0xFFB45309;    // нажатие
    public static final int ACCENT_PRIMARY_BORDER = PEAR_ORANGE;

    private static final class_2960 ICON_TEXTURE =
            new class_2960("zensanex", "textures/gui/peerless_icon.png");

    /** Per-frame animation context: motion clock + persistent per-widget positions. */
    @Environment(EnvType.CLIENT)
    public static final class ScreenAnimation {
        /**
         * -1 means the entrance clock has not started; the next beginFrame stamps it with that
         * frame's time, and setSlideDirection puts it back to -1.
         */
        private long entranceAt = -1;
        /**
         * Kept per screen so the colour transition persists across frames. Only drawStatus samples
         * it, and only while this animation is the active frame.
         */
        private final PeerlessMotion.ColorTransition status = new PeerlessMotion.ColorTransition();
        /**
         * Snapshot of each widget's unshifted position and size, filled by the first beginFrame
         * after construction or resetLayout, in the order of the children list passed then.
         */
        private final List<WidgetBounds> widgets = new ArrayList<>();
        /**
         * Rebuilt on every beginFrame from the body rectangle and the current entrance value;
         * layoutX and layoutY read it, so it is null until the first beginFrame.
         */
        private PeerlessMotion.Geometry geometry;
        /** ≠ 0 → следующий layout — переезд панели в этом направлении; 0 = обычное раскрытие. */
        private int slideDirection;

        /** Следующий beginFrame проиграет переезд панели вместо раскрытия. */
        public void setSlideDirection(int direction) {
            this.slideDirection = direction;
            // Clearing entranceAt makes the slide start from entrance 0 on the next beginFrame
            // instead of continuing a finished entrance, so the 260 ms slide window is measured
            // from that frame.
            this.entranceAt = -1;
        }

        public int getSlideDirection() { return this.slideDirection; }

        public void resetLayout() {
            // After clearing, the next beginFrame re-reads positions from the children it is
            // given, so call this after widgets are rebuilt; otherwise the old snapshot keeps
            // pushing its stored coordinates onto the old widget objects each frame.
            this.widgets.clear();
        }
    }

    /** Виджет, высоту которого можно задать напрямую в пикселях. */
    @Environment(EnvType.CLIENT)
    private interface PixelWidget { void setPixelHeight(int height); }

    /** Неизменяемые координаты виджета, снятые один раз при первом beginFrame. */
    @Environment(EnvType.CLIENT)
    private record WidgetBounds(class_339 widget,
                                int x, int y, int width, int height) {}

    private static ScreenAnimation frameAnimation;
    /** Момент начала кадра — часы анимаций. */
    private static long frameAt;

    private PeerlessTheme() {
    }

    public static void beginFrame(ScreenAnimation animation, List<? extends class_364> children,
                                  int bodyX, int bodyY, int bodyWidth, int bodyHeight) {
        // Every helper that runs during this frame reads this one frameAt, so all animations in a
        // frame share a single timestamp.
        frameAt = class_156.method_658();
        frameAnimation = animation;
        // Set only while entranceAt is -1, so elapsed time keeps growing across frames until
        // setSlideDirection clears it again.
        if (animation.entranceAt < 0) animation.entranceAt = frameAt;
        // entrance() reads frameAnimation and frameAt, so it has to run after both assignments
        // above.
        float sample = entrance();
        // The slide geometry is still used for the frame in which 260 ms is reached; only later
        // frames switch to the plain entrance geometry.
        if (animation.slideDirection != 0) {
            animation.geometry = new PeerlessMotion.Geometry(bodyX, bodyY, bodyWidth, bodyHeight, sample, animation.slideDirection);
            // Переезд — свой сегмент (~260 мс); сбрасываем, чтобы будущие beginFrame'ы не переезжали.
            if (frameAt - animation.entranceAt >= 260) animation.slideDirection = 0;
        } else {
            animation.geometry = new PeerlessMotion.Geometry(bodyX, bodyY, bodyWidth, bodyHeight, sample);
        }
        // Исходные координаты снимаются один раз; каждый кадр виджеты ставятся от них заново.
        if (animation.widgets.isEmpty()) {
            // Only class_339 children are recorded; other class_364 entries are never moved. The
            // snapshot is taken before the loop below moves anything, so it holds unshifted
            // coordinates.
            for (class_364 child : children) if (child instanceof class_339 widget)
                animation.widgets.add(new WidgetBounds(widget, widget.method_46426(), widget.method_46427(), widget.method_25368(), widget.method_25364()));
        }
        // Each widget is placed from its snapshot, not from where it is now, so the shift never
        // builds up across frames. Width, and height for PixelWidget, are written back as well,
        // which undoes any size change made elsewhere.
        for (WidgetBounds bounds : animation.widgets) {
            class_339 widget = bounds.widget();
            widget.method_46421(layoutX(bounds.x()));
            widget.method_46419(layoutY(bounds.y()));
            widget.method_25358(bounds.width());
            if (widget instanceof PixelWidget pixel) pixel.setPixelHeight(bounds.height());
            // Рамка поля следует за сдвигом панели.
            if (widget instanceof ThemedEditBox box) box.updateFrameBounds();
        }
    }

    /**
     * Outside a beginFrame/endFrame pair this returns x unchanged; inside it maps x through the
     * current Geometry, so drawing code can pass unshifted panel coordinates.
     */
    public static int layoutX(int x) {
        return frameAnimation == null ? x : frameAnimation.geometry.x(x);
    }

    /**
     * Vertical counterpart of layoutX, with the same unchanged result when no frame is active.
     */
    public static int layoutY(int y) {
        return frameAnimation == null ? y : frameAnimation.geometry.y(y);
    }

    /**
     * Call this once drawing is done after every beginFrame. While frameAnimation stays set,
     * layoutX, layoutY, entrance and drawStatus keep applying this screen's geometry and clocks to
     * any later caller. frameAt is not cleared.
     */
    public static void endFrame() {
        frameAnimation = null;
    }

    /** 0→1 появление текущего кадра; вне beginFrame — сразу полное. */
    public static float entrance() {
        // Elapsed time since entranceAt is eased over 260 ms, the same span beginFrame uses to end
        // a slide.
        return frameAnimation == null ? 1f : PeerlessMotion.easeOut(frameAt - frameAnimation.entranceAt, 260);
    }

    /** Точка для затухания цветов; сейчас цвет возвращается без изменений. */
    public static int fade(int color) {
        return color;
    }

    /** Filled circle — used for the status dot. */
    public static void drawCircleFill(class_332 graphics, int cx, int cy, int radius, int color) {
        // Each row y from -radius to radius gets a half-width of floor(sqrt(r² − y²)). With radius
        // 4, rows ±4 are 1 px wide, rows ±3 are 5 px and the middle row is 9 px, so the disc is
        // 2·radius+1 pixels tall.
        int rSq = radius * radius;
        for (int y = -radius; y <= radius; y++) {
            int dx = (int) Math.sqrt(rSq - y * y);
            // The +1 on the right and bottom makes the span include column cx+dx and exactly one
            // row.
            graphics.method_25294(cx - dx, cy + y, cx + dx + 1, cy + y + 1, color);
        }
    }

    /**
     * Corner inset tables: CORNER_DX[r][row] — горизонтальный отступ ряда угла от
     * сплошной грани для радиусов 1..16, округлённый через Math.round.
     */
    private static final int[][] CORNER_DX = new int[17][];
    static {
        // Index 0 stays null, so callers need r ≥ 1. Row 0 is the row farthest from the straight
        // edge and has the largest inset. For r = 3 the table is {1, 0, 0}; for r = 8 it is {4, 3,
        // 2, 1, 1, 0, 0, 0}.
        for (int r = 1; r <= 16; r++) {
            CORNER_DX[r] = new int[r];
            int rSq = r * r;
            for (int row = 0; row < r; row++) {
                // dy counts rows back from the last one, so row r−1 has dy 0 and inset 0 and meets
                // the straight side flush.
                int dy = r - 1 - row;
                CORNER_DX[r][row] = (int) Math.round(r - Math.sqrt(Math.max(0, rSq - dy * dy)));
            }
        }
    }

    /**
     * Solid rounded-rectangle fill. Radius is clamped to half the box size, so radius 0
     * degenerates to a plain rect.
     */
    public static void drawRoundedRect(class_332 graphics, int x, int y, int width, int height, int radius, int color) {
        // Example: width 20, height 10, radius 8 gives r = 5, so the top and bottom corner bands
        // exactly meet.
        int r = Math.min(radius, Math.min(width / 2, height / 2));
        if (r <= 0) {
            graphics.method_25294(x, y, x + width, y + height, color);
            return;
        }
        // Radii above 16 have no table entry, so each inset is computed inline with the same
        // formula as the static block; rSq is only needed on that path.
        int[] offsets = r <= 16 ? CORNER_DX[r] : null;
        int rSq = offsets == null ? r * r : 0; // запас для необычно больших радиусов
        // Top band: row 0 takes the largest inset, so with r = 8 the first row starts 4 px in from
        // each side.
        for (int row = 0; row < r; row++) {
            int dx = offsets != null ? offsets[row] : (int) Math.round(r - Math.sqrt(Math.max(0, rSq - (r - 1 - row) * (r - 1 - row))));
            graphics.method_25294(x + dx, y + row, x + width - dx, y + row + 1, color);
        }
        // The middle block covers rows r through height−r−1 at full width; when height is exactly
        // 2r the two bands meet and this is skipped.
        if (height > 2 * r) graphics.method_25294(x, y + r, x + width, y + height - r, color);
        for (int row = height - r; row < height; row++) {
            // rowIdx counts from the top of the bottom band and the table is read in reverse, so
            // the box's last row gets offsets[0], mirroring the top.
            int rowIdx = row - (height - r);
            int dx = offsets != null ? offsets[r - 1 - rowIdx] : (int) Math.round(r - Math.sqrt(Math.max(0, rSq - rowIdx * rowIdx)));
            graphics.method_25294(x + dx, y + row, x + width - dx, y + row + 1, color);
        }
    }

    /**
     * 1px rounded-rectangle outline built from the same inset table as the fill
     * (CORNER_DX). prevDx/nextDx — отступ соседнего ряда, ближнего к прямой грани:
     * каждый ряд угла дорисовывает разрыв до него.
     */
    public static void drawRoundedOutline(class_332 graphics, int x, int y, int width, int height, int radius, int color) {
        // Same clamp as drawRoundedRect; a radius that clamps to zero or below falls back to the
        // square drawOutline.
        int r = Math.min(radius, Math.min(width / 2, height / 2));
        if (r <= 0) {
            drawOutline(graphics, x, y, width, height, color);
            return;
        }
        int[] offsets = r <= 16 ? CORNER_DX[r] : null;
        int rSq = offsets == null ? r * r : 0; // запас для необычно больших радиусов
        for (int row = 0; row < r; row++) {
            int dx = offsets != null ? offsets[row] : (int) Math.round(r - Math.sqrt(Math.max(0, rSq - (r - 1 - row) * (r - 1 - row))));
            int x1 = x + dx;
            int x2 = x + width - dx;
            // Rows whose two insets meet or cross are skipped rather than drawn with a negative
            // width.
            if (x2 <= x1) continue;
            // The row farthest from the straight edge is drawn solid; it forms the flat top edge
            // between the two corners.
            if (row == 0) {
                graphics.method_25294(x1, y + row, x2, y + row + 1, color);
            } else {
                // Example with r = 8: row 1 has dx 3 and prevDx 4, so each side gets one column at
                // x+3 and its mirror. Row 6 has dx 0 and prevDx 0, and the Math.max still keeps it
                // 1 px wide.
                int prevDx = offsets != null ? offsets[row - 1] : (int) Math.round(r - Math.sqrt(Math.max(0, rSq - (r - row) * (r - row))));
                int leftEnd = Math.max(x1 + 1, x + prevDx);
                graphics.method_25294(x1, y + row, leftEnd, y + row + 1, color);
                int rightStart = Math.min(x2 - 1, x + width - prevDx);
                graphics.method_25294(rightStart, y + row, x2, y + row + 1, color);
            }
        }
        // The straight sides are 1 px columns over the same middle rows that the fill's middle
        // block covers.
        if (height > 2 * r) {
            graphics.method_25294(x, y + r, x + 1, y + height - r, color);
            graphics.method_25294(x + width - 1, y + r, x + width, y + height - r, color);
        }
        for (int row = height - r; row < height; row++) {
            int rowIdx = row - (height - r);
            int dx = offsets != null ? offsets[r - 1 - rowIdx] : (int) Math.round(r - Math.sqrt(Math.max(0, rSq - rowIdx * rowIdx)));
            int x1 = x + dx;
            int x2 = x + width - dx;
            if (x2 <= x1) continue;
            // The bottom-most row is drawn solid as the flat bottom edge.
            if (row == height - 1) {
                graphics.method_25294(x1, y + row, x2, y + row + 1, color);
            } else {
                // nextDx is the inset of the row just below, one table index lower. The last row
                // takes the solid branch above, so this index never reaches -1.
                int nextDx = offsets != null ? offsets[r - 2 - rowIdx] : (int) Math.round(r - Math.sqrt(Math.max(0, rSq - (rowIdx + 1) * (rowIdx + 1))));
                int leftEnd = Math.max(x1 + 1, x + nextDx);
                graphics.method_25294(x1, y + row, leftEnd, y + row + 1, color);
                int rightStart = Math.min(x2 - 1, x + width - nextDx);
                graphics.method_25294(rightStart, y + row, x2, y + row + 1, color);
            }
        }
    }

    /**
     * Периметровый «луч» поверх уже отрисованного контура: короткий угасающий хвост,
     * бегущий по контуру с постоянной скоростью. {@code anim} масштабирует яркость.
     */
    public static void drawPerimeterRay(class_332 graphics, int x, int y, int width, int height, float anim, long now, float maxAlphaFactor) {
        // Returns early when anim is 0.08 or less or either side is under 8 px, so small widgets
        // and buttons that are barely hovered get no ray.
        if (anim <= 0.08f || width < 8 || height < 8) return;
        final int topLen = width - 4;           // длина верхней/нижней грани
        final int rightLen = height - 4;        // длина правой/левой грани
        // P is the number of steps on the path: two edges of width−4, two of height−4 and four
        // corner pixels, which adds up to 2·(width+height−6). A 100×20 box gives P = 228.
        int P = 2 * (width + height - 2 * 3);
        if (P <= 0) return;
        // Beam length is P/10 clamped to 14..26 pixels; the 100×20 box gets 22.
        int beamLen = Math.min(26, Math.max(14, P / 10));
        // The head moves one step every 4 ms of now, so a lap of the 100×20 box takes 912 ms. The
        // adjustment below only matters if now were negative.
        int head = (int) ((now / 4) % P);
        if (head < 0) head += P;
        for (int k = 0; k < beamLen; k++) {
            // k counts back from the head, so k = 0 is the brightest pixel and the tail trails
            // behind it; the modulo wraps the tail across the path's start point.
            int d = (head - k) % P;
            if (d < 0) d += P;
            // The chain below subtracts each segment's length from d as it goes, so every branch
            // sees d relative to its own segment start. The corner branches test == 0 and then --d
            // uses up that single pixel.
            int px, py;
            // верхняя грань — слева направо
            if (d < topLen) { px = x + 2 + d; py = y; }
            else if ((d -= topLen) == 0)  { px = x + width - 2; py = y + 1; }           // правый-верхний угол
            else if (--d < rightLen)      { px = x + width - 1;  py = y + 2 + d; }      // правая грань — сверху вниз
            else if ((d -= rightLen) == 0) { px = x + width - 2; py = y + height - 2; }   // правый-нижний угол
            else if (--d < topLen)         { px = x + width - 3 - d; py = y + height - 1; } // нижняя грань — справа налево
            else if ((d -= topLen) == 0)   { px = x + 1;         py = y + height - 2; }  // левый-нижний угол
            else if (--d < rightLen)       { px = x;              py = y + height - 3 - d; } // левая грань — снизу вверх
            else                           { px = x + 1;         py = y + 1; }           // левый-верхний угол
            float tail = 1f - (float) k / beamLen; // угасание к хвосту
            // Alpha is 255·maxAlphaFactor·anim·tail, truncated. With factor 0.6 and anim 1, the
            // head gets 153 and the last of 22 pixels gets 6; pixels whose alpha truncates to 0
            // are not drawn.
            int a = (int) (255f * maxAlphaFactor * anim * tail);
            if (a > 0) {
                int ray = (a << 24) | 0xFFFFFF; // белый луч
                graphics.method_25294(px, py, px + 1, py + 1, ray);
            }
        }
    }

    /** 1px rectangle outline. */
    public static void drawOutline(class_332 graphics, int x, int y, int width, int height, int color) {
        // Top and bottom rows span the full width, and the side columns start one row lower and
        // end one row higher, so no corner pixel is drawn twice; with a translucent colour a
        // doubled pixel would come out darker.
        graphics.method_25294(x, y, x + width, y + 1, color);
        graphics.method_25294(x, y + height - 1, x + width, y + height, color);
        graphics.method_25294(x, y + 1, x + 1, y + height - 1, color);
        graphics.method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public static void drawCenteredString(class_332 graphics, class_327 font, class_2561 text, int centerX, int y, int color) {
        // Centres the text by subtracting half its measured width; an odd width rounds the start
        // one pixel toward the left.
        graphics.method_51439(font, text, centerX - font.method_27525(text) / 2, y, color, true);
    }

    /** 2-px bevel frame: light top/left, shadow bottom/right. */
    public static void drawBevel(class_332 graphics, int x, int y, int width, int height, int light, int shadow) {
        // Light covers the top two rows across the full width and the left two columns below them.
        // Shadow covers the bottom two rows from x+2 and the right columns in between. So the
        // light owns the top-left, top-right and bottom-left corners, and the shadow owns only the
        // bottom-right.
        graphics.method_25294(x, y, x + width, y + 2, light);
        graphics.method_25294(x, y + 2, x + 2, y + height, light);
        graphics.method_25294(x + 2, y + height - 2, x + width, y + height, shadow);
        graphics.method_25294(x + width - 2, y + 2, x + width, y + height - 2, shadow);
    }

    /**
     * Card panel: soft black shadow in two offset passes, translucent fill, orange outer
     * outline, dim inner rim and a divider under the header.
     */
    public static void drawCard(class_332 graphics, int x, int y, int width, int height) {
        // Card corners go through layoutX/Y so the card follows the moving panel.
        int right = layoutX(x + width);
        int bottom = layoutY(y + height);
        // x and y are overwritten only after both far corners are mapped. Width and height then
        // become the distance between the mapped corners, which differs from the original size
        // whenever the Geometry does not move both corners by the same amount.
        x = layoutX(x);
        y = layoutY(y);
        width = right - x;
        height = bottom - y;
        // Both shadow passes are drawn before the fill. The first is 1 px wider on each side, 3 px
        // lower, radius 9, alpha 0x30; the second is 1 px lower, radius 8, alpha 0x48. The fill
        // then hides them except below and around the edges.
        drawRoundedRect(graphics, x - 1, y + 3, width + 2, height + 3, 9, 0x30000000);
        drawRoundedRect(graphics, x, y + 1, width, height + 1, 8, 0x48000000);
        drawRoundedRect(graphics, x, y, width, height, 8, CARD);
        // The orange ring and a second ring 1 px inside it with radius 7 make a double border, the
        // inner radius one smaller so it follows the outer curve.
        drawRoundedOutline(graphics, x, y, width, height, 8, BORDER);
        // The divider drawn next sits 49 px below the card top, 16 px in from each side, and 9 px
        // under the 26 px badge that drawHeader places 14 px down. Moving either one means moving
        // the other.
        drawRoundedOutline(graphics, x + 1, y + 1, width - 2, height - 2, 7, BORDER_INNER);
        // Разделитель под шапкой.
        graphics.method_25294(x + 16, y + 49, x + width - 16, y + 50, fade(BORDER_INNER));
    }

    /**
     * Panel header: the Peerless icon badge followed by a title line and a muted subtitle.
     */
    public static void drawHeader(class_332 graphics, class_327 font, class_2561 title, class_2561 subtitle,
                                  int centerX, int panelX, int panelY, int panelWidth) {
        drawHeader(graphics, font, title, subtitle, centerX, panelX, panelY, panelWidth, false, PEAR_GREEN);
    }

    /** waiting и signalColor сейчас не влияют на отрисовку. */
    public static void drawHeader(class_332 graphics, class_327 font, class_2561 title, class_2561 subtitle,
                                  int centerX, int panelX, int panelY, int panelWidth, boolean waiting, int signalColor) {
        // Only the panel's top-left point is mapped, so the badge and text move with the panel but
        // keep their sizes.
        int badgeX = layoutX(panelX) + 16;
        int badgeY = layoutY(panelY + 14);
        // A 16 px icon at +5 inside the 26 px badge leaves 5 px on every side. The title starts 32
        // px right of the badge edge at +2, and the subtitle 12 px below the title.
        drawRoundedRect(graphics, badgeX, badgeY, 26, 26, 6, 0xFF22170E);
        drawRoundedOutline(graphics, badgeX, badgeY, 26, 26, 6, BORDER_INNER);
        drawPearMark(graphics, badgeX + 5, badgeY + 5);
        graphics.method_51439(font, title, badgeX + 32, badgeY + 2, TEXT_PRIMARY, true);
        graphics.method_51439(font, subtitle, badgeX + 32, badgeY + 14, TEXT_MUTED, true);
    }

    /** Ничего не рисует. */
    public static void drawButtonFocus(class_332 graphics, int x, int y, int width, int height) {
    }

    // ── Status well ─────────────────────────────────────────
    /** Полка статуса: фон слегка окрашен цветом состояния. */
    public static void drawStatus(class_332 graphics, class_327 font, class_2561 status,
                                  int x, int y, int width, int height, int stateColor) {
        drawStatus(graphics, font, status, x, y, width, height, stateColor, false);
    }

    public static void drawStatus(class_332 graphics, class_327 font, class_2561 status,
                                  int x, int y, int width, int height, int stateColor, boolean pulsing) {
        int right = layoutX(x + width);
        int bottom = layoutY(y + height);
        x = layoutX(x);
        y = layoutY(y);
        width = right - x;
        height = bottom - y;
        // Tint smoothly follows the state colour instead of jumping.
        int accentBase = frameAnimation == null ? stateColor : frameAnimation.status.sample(stateColor, frameAt);
        // Uses the frame clock when a frame is active, so the pulse lines up with the other
        // animations; otherwise it reads the current time.
        long now = frameAnimation == null ? class_156.method_658() : frameAt;
        // The well background is 8% of the way from the surface colour toward the state colour,
        // and the rim 40% of the way from BORDER_INNER, so the state shows as a faint tint with a
        // clearer ring.
        int bannerBg = blend(OBSIDIAN_SURFACE, accentBase, 0.08f);
        drawRoundedRect(graphics, x, y, width, height, 6, bannerBg);
        drawRoundedOutline(graphics, x, y, width, height, 6, blend(BORDER_INNER, accentBase, 0.40f));
        int dotX = x + 12;
        int dotY = y + height / 2;
        int dotColor = accentBase;
        // The pulse completes a sine cycle every 1200 ms, mapped to 0..1, and blends the dot up to
        // 70% toward a pale yellow; 300 ms into a cycle the dot reaches that full 70%.
        if (pulsing) {
            // Мягкий пульс точки при ожидании.
            float pulse = 0.5f + 0.5f * (float) Math.sin((now % 1200) * Math.PI * 2.0 / 1200.0);
            dotColor = blend(accentBase, 0xFFFFF6A8, pulse * 0.70f);
        }
        // A radius-4 disc in the state colour with a white radius-2 core on top, 12 px in from the
        // left and centred vertically.
        drawCircleFill(graphics, dotX, dotY, 4, dotColor);
        drawCircleFill(graphics, dotX, dotY, 2, 0xFFFFFFFF);
        // Wrapping to width−36 keeps the text clear of the dot column; only the first two wrapped
        // lines are drawn and any further lines are dropped.
        List<class_5481> lines = font.method_1728(status, width - 36);
        int lineCount = Math.min(lines.size(), 2);
        // One line is centred for an 8 px glyph height; two lines are centred as an 18 px block
        // with a 10 px step. With height 28, one line sits at y+10 and two lines at y+5 and y+15.
        // An empty wrap result draws no text.
        int textY = y + (lineCount == 1 ? (height - 8) / 2 : (height - 18) / 2);
        for (int index = 0; index < lineCount; index++) {
            graphics.method_51430(font, lines.get(index), x + 24, textY + index * 10, TEXT_PRIMARY, true);
        }
    }

    /**
     * The Peerless icon (textures/gui/peerless_icon.png) with a looping two-spark animation
     * and a bridge glint between them, on a 1.6 s cycle.
     */
    public static void drawPearMark(class_332 graphics, int x, int y) {
        graphics.method_25290(ICON_TEXTURE, x, y, 0f, 0f, 16, 16, 16, 16);
        // Reuses frameAt whenever any frame has started, so every mark drawn in one frame shows
        // the same phase.
        long now = frameAt > 0 ? frameAt : class_156.method_658();
        // On the 1600 ms cycle, spark A rises and falls over 0–600 ms, the bridge over 400–900 ms
        // and spark B over 700–1300 ms; the last 300 ms have all three at their base colours.
        long t1 = now % 1600;
        float p1 = t1 < 600 ? (float) Math.sin(t1 / 600.0 * Math.PI) : 0f;
        float bridgeGlow = (t1 >= 400 && t1 < 900) ? (float) Math.sin((t1 - 400) / 500.0 * Math.PI) : 0f;
        float p2 = (t1 >= 700 && t1 < 1300) ? (float) Math.sin((t1 - 700) / 600.0 * Math.PI) : 0f;
        // Squaring and cubing the 0..1 hump sharpen the peak: at p1 = 0.5 the mid colour is 25% of
        // the way to its bright end and the core only 12.5%.
        int midA = blend(0xFF38BDF8, 0xFFE0F7FF, p1 * p1);
        int coreA = blend(0xFF50E4FF, 0xFFFFFFFF, p1 * p1 * p1);
        // Relative to the icon, spark A is a 2×2 block at (12,1) with a 1 px core at (12,2), the
        // bridge pixel is at (10,2), and spark B is a 2×2 block at (12,4) with its core at (12,4).
        graphics.method_25294(x + 12, y + 1, x + 14, y + 3, midA);
        graphics.method_25294(x + 12, y + 2, x + 13, y + 3, coreA);
        int midBridge = blend(0xFF0284C7, 0xFFBAE6FD, bridgeGlow);
        graphics.method_25294(x + 10, y + 2, x + 11, y + 3, midBridge);
        int midB = blend(0xFF38BDF8, 0xFFE0F7FF, p2 * p2);
        int coreB = blend(0xFF50E4FF, 0xFFFFFFFF, p2 * p2 * p2);
        graphics.method_25294(x + 12, y + 4, x + 14, y + 6, midB);
        graphics.method_25294(x + 12, y + 4, x + 13, y + 5, coreB);
    }

    /** Top-right button styled as a Peerless control, drawn by {@link PeerlessTopButton}. */
    public static class_4185 createTopRightButton(int x, int y, int width, int height, class_4185.class_4241 onPress) {
        return new PeerlessTopButton(x, y, width, height, class_2561.method_43470("Peerless"), onPress);
    }

    @Environment(EnvType.CLIENT)
    public static class PeerlessTopButton extends class_4185 implements PixelWidget {
        @Override
        public void setPixelHeight(int height) {
            // Writes field_22759 directly so beginFrame can restore the snapshot height every
            // frame.
            this.field_22759 = height;
        }

        /**
         * Sampled with the hover state and time on every render, so it eases in or out frame by
         * frame.
         */
        private final PeerlessMotion.Response hover = new PeerlessMotion.Response();
        /**
         * -1 means no press animation is running; render sets it back to -1 once 200 ms have
         * passed.
         */
        private long pressedAt = -1;
        private int clickX;
        private int clickY;

        public PeerlessTopButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
            this.method_47400(class_7919.method_47407(class_2561.method_43471("zensanex.join_by_code")));
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            // The press is stamped only while field_22763 is set, and before the super call.
            if (this.field_22763) {
                this.pressedAt = class_156.method_658();
                this.clickX = (int) Math.round(mouseX);
                this.clickY = (int) Math.round(mouseY);
            }
            super.method_25348(mouseX, mouseY);
        }

        @Override
        public void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.field_22763 && this.method_25367();
            float amount = hover.sample(hovered, class_156.method_658());
            float press = 0f;
            if (this.pressedAt >= 0) {
                // Press progress runs 0→1 over 200 ms, and sin(π·progress) turns it into a 0→1→0
                // pulse that peaks at 100 ms.
                float rawPress = class_3532.method_15363((class_156.method_658() - this.pressedAt) / 200f, 0f, 1f);
                press = (float) Math.sin(rawPress * Math.PI);
                if (rawPress >= 1f) this.pressedAt = -1;
            }
            int bx = this.method_46426();
            int by = this.method_46427();
            int bw = this.method_25368();
            int bh = this.method_25364();
            // py is 1 (pushed down) while the pulse is above 0.25, about 16–184 ms after the
            // press; otherwise it is -1 (lifted) once hover passes 0.45, and 0 below that. A press
            // takes precedence over hover.
            int py = press > 0.25f && this.field_22763 ? 1 : (amount > 0.45f && this.field_22763 ? -1 : 0);
            // Нейтральный фон + hairline; hover поднимает яркость и контур.
            int btnBase = this.field_22763 ? blend(OBSIDIAN_SURFACE, 0xFF2A1C12, amount) : 0xFF140D08;
            // Without field_22763 the button gets a fixed dark fill and BORDER_DISABLED instead of
            // the hover blends.
            int outlineColor = this.field_22763 ? blend(BORDER_DIM, PEAR_ORANGE_BRIGHT, amount) : BORDER_DISABLED;
            // During a press the fill moves up to 70% toward a brown and the outline flashes
            // toward PeerlessButton.PRESS_FLASH at the full pulse strength.
            if (press > 0f && this.field_22763) {
                btnBase = blend(btnBase, 0xFF352216, press * 0.70f);
                outlineColor = blend(outlineColor, PeerlessButton.PRESS_FLASH, press);
            }
            if (this.field_22763) {
                // Мягкая тень.
                int shadowAlpha = (int) (0x20 + 0x24 * amount);
                // The shadow rect ends 2 px below the body's bottom edge for every py; its alpha
                // runs from 0x20 to 0x44 as hover rises.
                drawRoundedRect(graphics, bx, by + py + 1, bw, bh - py + 1, 6, shadowAlpha << 24);
            }
            // The body is drawn from by+py with height bh−py, so its bottom stays at by+bh while
            // its top moves: a lifted button grows 1 px upward and a pressed one shrinks 1 px.
            drawRoundedRect(graphics, bx, by + py, bw, bh - py, 6, PeerlessTheme.fade(btnBase));
            drawRoundedOutline(graphics, bx, by + py, bw, bh - py, 6, PeerlessTheme.fade(outlineColor));
            if (this.field_22763 && amount > 0.15f) {
                long now = frameAt > 0 ? frameAt : class_156.method_658();
                drawPerimeterRay(graphics, bx, by + py, bw, bh - py, amount, now, 0.6f);
            }
            // The icon sits 5 px in and 2 px below the moving top edge.
            drawPearMark(graphics, bx + 5, by + py + 2);

            class_327 font = class_310.method_1551().field_1772;
            class_2561 text = this.method_25369();
            // Text is centred in the space right of the icon, starting no earlier than bx+22. With
            // bw 80 and 40 px of text it starts at bx+30; text wider than bw−24 starts flush at
            // bx+22.
            int textX = bx + 22 + Math.max(0, (bw - 24 - font.method_27525(text)) / 2);
            // Centred vertically in the moved body, assuming an 8 px glyph height.
            int textY = by + py + (bh - py - 8) / 2;
            int textColor = blend(TEXT_MUTED, TEXT_PRIMARY, amount);
            // Any press pulse above zero turns the text pure white.
            if (press > 0f) textColor = 0xFFFFFFFF;
            graphics.method_51439(font, text, textX, textY, textColor, true);
        }
    }

    /** Linear per-channel ARGB blend. */
    public static int blend(int from, int to, float t) {
        // The endpoints return the inputs untouched, so a t outside 0..1 never extrapolates.
        if (t <= 0f) return from;
        if (t >= 1f) return to;
        int fa = (from >>> 24) & 0xFF;
        int fr = (from >>> 16) & 0xFF;
        int fg = (from >>> 8) & 0xFF;
        int fb = from & 0xFF;
        int ta = (to >>> 24) & 0xFF;
        int tr = (to >>> 16) & 0xFF;
        int tg = (to >>> 8) & 0xFF;
        int tb = to & 0xFF;
        // Each channel is interpolated and rounded: blend(0xFF000000, 0xFFFFFFFF, 0.5f) gives
        // 127.5 → 128 per colour channel, which is 0xFF808080. Alpha is blended too, so mixing
        // with a translucent colour changes the opacity.
        int alpha = Math.round(class_3532.method_16439(t, fa, ta));
        int red = Math.round(class_3532.method_16439(t, fr, tr));
        int green = Math.round(class_3532.method_16439(t, fg, tg));
        int blue = Math.round(class_3532.method_16439(t, fb, tb));
        // The clamps keep each channel within a byte before it is shifted into place.
        return (Math.min(255, Math.max(0, alpha)) << 24)
                | (Math.min(255, Math.max(0, red)) << 16)
                | (Math.min(255, Math.max(0, green)) << 8)
                | Math.min(255, Math.max(0, blue));
    }

    // ── Button system (one wrapper, several roles) ────────────────────

    /** Plain button with the secondary look. */
    public static class_4185 button(class_2561 message, int x, int y, int width, int height, class_4185.class_4241 onPress) {
        // primary stays false, so this button renders with the secondary branch.
        return new PeerlessButton(x, y, width, height, message, onPress);
    }

    /** Primary action button; only one should be visually dominant on a screen. */
    public static class_4185 primaryButton(class_2561 message, int x, int y, int width, int height, class_4185.class_4241 onPress) {
        PeerlessButton button = new PeerlessButton(x, y, width, height, message, onPress);
        // primary is set after construction; render picks its branch from it every frame.
        button.primary = true;
        return button;
    }

    /** Secondary button with a neutral fill. */
    public static class_4185 secondaryButton(class_2561 message, int x, int y, int width, int height, class_4185.class_4241 onPress) {
        // Builds the same thing as button(): primary stays false.
        return new PeerlessButton(x, y, width, height, message, onPress);
    }

    /**
     * Text field drawn inside a bevelled frame; the whole frame is clickable and room
     * codes are formatted as they are typed or pasted.
     */
    @Environment(EnvType.CLIENT)
    public static class ThemedEditBox extends class_342 implements PixelWidget {
        private static final int FIELD_BG = 0xFF0A0705;
        private static final int BORDER_IDLE = BORDER_INNER;

        /**
         * Kept for drawing the hint and the read-only value with the same font the field uses.
         */
        private final class_327 fieldFont;
        private final PeerlessMotion.Response focus = new PeerlessMotion.Response();
        /**
         * Outer frame rectangle in unshifted coordinates as passed to the constructor; super only
         * receives the smaller text area inside it.
         */
        private final int outerX;
        private final int outerY;
        private final int outerWidth;
        private final int outerHeight;
        /**
         * -1 means no flash; otherwise it holds the time of the last copy or paste, which
         * drawFrame fades over 450 ms.
         */
        private long clipboardAt = -1;
        /**
         * Held here rather than in the superclass so render can draw it with its own colour and
         * conditions.
         */
        private class_2561 hint;
        /** false → поле только для чтения: клик копирует значение в буфер. */
        private boolean fieldEditable = true;
        /** Границы рамки с учётом сдвига панели. */
        private int frameX, frameY, frameWidth, frameHeight;

        @Override
        public void setPixelHeight(int height) {
            // For this box field_22759 is the 12 px text-area height, not the frame height.
            this.field_22759 = height;
        }

        public void setFieldEditable(boolean editable) { this.fieldEditable = editable; }
        public boolean isFieldEditable() { return this.fieldEditable; }

        public ThemedEditBox(class_327 font, int x, int y, int width, int height, class_2561 label) {
            // The text area is inset 8 px on each side and is 12 px tall, centred vertically: a
            // 200×24 frame at (x, y) gives a 184×12 area at (x+8, y+6).
            super(font, x + 8, y + (height - 12) / 2, width - 16, 12, label);
            this.fieldFont = font;
            this.outerX = x;
            this.outerY = y;
            this.outerWidth = width;
            this.outerHeight = height;
            this.method_1858(false);
            this.method_1868(TEXT_PRIMARY);
            this.method_1860(TEXT_PRIMARY);
            // With no frame active the mapping is identity, so the frame starts at the unshifted
            // rectangle; beginFrame calls this again every frame.
            updateFrameBounds();
        }

        private void updateFrameBounds() {
            // Both corners are mapped instead of adding the width to the mapped x, so the frame
            // size follows the Geometry the same way drawCard does.
            this.frameX = layoutX(this.outerX);
            this.frameY = layoutY(this.outerY);
            this.frameWidth = layoutX(this.outerX + this.outerWidth) - this.frameX;
            this.frameHeight = layoutY(this.outerY + this.outerHeight) - this.frameY;
        }

        /** Кратковременно подсвечивает рамку зелёным после копирования или вставки. */
        public void flashClipboard() {
            this.clipboardAt = class_156.method_658();
        }

        @Override
        public void method_47404(class_2561 hint) {
            this.hint = hint;
            // Подсказку рисуем сами, а не средствами ванильного поля.
            super.method_47404(null);
        }

        @Override
        public void method_1852(String value) {
            // Every value set through this method, including the reformat in method_1867, goes
            // through RoomCode.format first.
            super.method_1852(RoomCode.format(value));
        }

        @Override
        public void method_1867(String text) {
            // If RoomCode.extract finds a code in the inserted text, only that code is inserted;
            // otherwise the raw text is.
            String extracted = RoomCode.extract(text);
            super.method_1867(extracted != null ? extracted : text);
            String value = this.method_1882();
            String formatted = RoomCode.format(value);
            if (!formatted.equals(value)) {
                // The cursor is rebuilt from how many normalized characters came before it: the
                // old prefix is normalized, and one is added once it exceeds 4. A normalized
                // prefix of 6 gives position 7, capped at the formatted length.
                int cursor = RoomCode.normalize(value.substring(0, this.method_1881())).length();
                this.method_1852(formatted);
                int position = Math.min(formatted.length(), cursor + (cursor > 4 ? 1 : 0));
                this.method_1875(position);
                this.method_1884(position);
            }
        }

        @Override
        public boolean method_25404(int keyCode, int scanCode, int modifiers) {
            // Copy and paste are detected before super handles the key, because it can change the
            // value and method_1866(); a copy only counts when method_1866() is non-empty.
            boolean copy = class_437.method_25438(keyCode) && !this.method_1866().isEmpty();
            boolean paste = class_437.method_25437(keyCode);
            String before = this.method_1882();
            boolean handled = super.method_25404(keyCode, scanCode, modifiers);
            // A paste flashes only if the value actually changed, and nothing flashes unless super
            // reports the key as handled.
            if (handled && (copy || (paste && !before.equals(this.method_1882())))) flashClipboard();
            return handled;
        }

        private void drawFrame(class_332 graphics) {
            float focusAmount = focus.sample(this.method_25370(), class_156.method_658());
            int border = blend(BORDER_IDLE, PEAR_ORANGE, focusAmount);
            if (focusAmount > 0.01f) {
                // Пока поле в фокусе, рамка пульсирует.
                long now = class_156.method_658();
                // The breathing sine has a period of 2π·220 ≈ 1382 ms and blends
                // focusAmount·(0.3..1.0) of the way to the bright orange, so at full focus the mix
                // swings between 30% and 100%.
                float breathe = 0.5f + 0.5f * (float) Math.sin(now / 220.0);
                border = blend(border, PEAR_ORANGE_BRIGHT, focusAmount * (0.3f + 0.7f * breathe));
            }
            // The clipboard flash is applied last so it overrides the focus colour: full green at
            // the copy, half at 225 ms, and none from 450 ms on.
            if (this.clipboardAt >= 0L) {
                float flash = class_3532.method_15363(1.0f - (class_156.method_658() - this.clipboardAt) / 450.0f, 0.0f, 1.0f);
                border = blend(border, PEAR_GREEN, flash);
            }
            // The background is filled first; the bevel then uses the animated border as its light
            // side and BORDER_INNER as its shadow.
            graphics.method_25294(this.frameX, this.frameY, this.frameX + this.frameWidth, this.frameY + this.frameHeight, FIELD_BG);
            drawBevel(graphics, this.frameX, this.frameY, this.frameWidth, this.frameHeight, border, BORDER_INNER);
            // A 1 px glow row sits just inside the top bevel and fades in with focus.
            if (focusAmount > 0.05f) {
                int innerGlow = blend(FIELD_BG, 0xFF2A1A0E, focusAmount);
                graphics.method_25294(this.frameX + 2, this.frameY + 2, this.frameX + this.frameWidth - 2, this.frameY + 3, innerGlow);
            }
        }

        @Override
        public void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            this.method_1868(TEXT_PRIMARY);
            drawFrame(graphics);
            // The hint is drawn only for an empty value, and then either while method_25370() is
            // false or when the field is read-only. It is placed at the text-area origin, not at
            // the frame.
            if (this.method_1882().isEmpty() && this.hint != null && (!this.method_25370() || !this.fieldEditable)) {
                graphics.method_51439(fieldFont, hint, this.method_46426(), this.method_46427(), TEXT_MUTED, true);
            }
            // Read-only fields skip the superclass render and draw only the value as plain text;
            // an empty read-only field shows just the hint.
            if (this.fieldEditable) {
                super.method_48579(graphics, mouseX, mouseY, partialTick);
            } else if (!this.method_1882().isEmpty()) {
                graphics.method_51439(fieldFont, class_2561.method_43470(this.method_1882()), this.method_46426(), this.method_46427(), TEXT_PRIMARY, true);
            }
        }

        // Клик по всей рамке, а не только по области текста, попадает в поле.
        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // Hit-testing uses the shifted frame bounds, which reach 8 px past the text area on
            // each side horizontally.
            boolean insideOuter = mouseX >= this.frameX && mouseX < this.frameX + this.frameWidth
                    && mouseY >= this.frameY && mouseY < this.frameY + this.frameHeight;
            // An editable field clamps x into method_46426() through method_46426()+field_22758−1,
            // and y likewise, so a click on the frame's left border at frameX reaches super as a
            // click on the text's first column.
            if (insideOuter) {
                if (!this.fieldEditable) {
                    // Заблокированное поле: фокус не трогаем. Пустое → ничего;
                    // заполненное → копируем в буфер и подсвечиваем рамку.
                    if (!this.method_1882().isEmpty()) {
                        copyToClipboard(this.method_1882());
                        flashClipboard();
                    }
                    // Returning true consumes the click even for an empty read-only field, and
                    // super is never called.
                    return true;
                }
                // Координаты клика прижимаются к области текста.
                return super.method_25402(class_3532.method_15350(mouseX, this.method_46426(), this.method_46426() + this.field_22758 - 1.0),
                        class_3532.method_15350(mouseY, this.method_46427(), this.method_46427() + this.field_22759 - 1.0), button);
            }
            // Clicks outside the frame go to super with their real coordinates.
            return super.method_25402(mouseX, mouseY, button);
        }

        private void copyToClipboard(String text) {
            try {
                class_310 mc = class_310.method_1551();
                // A direct call, so the names are mapped as in the rest of the mod; on failure the
                // static clipboard field of class_342 is tried, and if both fail the copy is
                // silently dropped.
                mc.field_1774.method_1455(text);
            } catch (Throwable ignored) {
                try {
                    class_342.class.getField("clipboard").set(null, text);
                } catch (Throwable ignoredAgain) {
                    // no clipboard → silent noop.
                }
            }
        }
    }

    /** Button that advances through a list of values on each click. */
    @Environment(EnvType.CLIENT)
    public static class PeerlessCycleButton<T> extends PeerlessButton {
        private final class_2561 label;
        private final List<T> values;
        private final Function<T, class_2561> display;
        private final Consumer<T> onChange;
        private int index;

        public PeerlessCycleButton(int x, int y, int width, int height, class_2561 label, List<T> values,
                                   T initialValue, Function<T, class_2561> display, Consumer<T> onChange) {
            // The press handler passed to super is empty; cycling happens in the method_25306
            // override. The first message is built from initialValue.
            super(x, y, width, height, compose(label, initialValue, display), b -> {
            });
            this.label = label;
            this.values = values;
            this.display = display;
            this.onChange = onChange;
            // indexOf uses equals and returns the first match. When initialValue is absent the
            // index falls back to 0 while the message still shows initialValue, so with two or
            // more values the first click shows values.get(1).
            this.index = Math.max(0, values.indexOf(initialValue));
        }

        private static <T> class_2561 compose(class_2561 label, T value, Function<T, class_2561> display) {
            // Joins the label, ": " and display.apply(value) into one text, such as Mode: Fast.
            return label.method_27661().method_27693(": ").method_10852(display.apply(value));
        }

        @Override
        public void method_25306() {
            // Wraps around: with three values, index 2 goes back to 0. An empty list makes the
            // modulo throw ArithmeticException.
            this.index = (this.index + 1) % this.values.size();
            T value = this.values.get(this.index);
            // The message is updated before onChange runs, so the callback sees the button already
            // showing the new value.
            this.method_25355(compose(this.label, value, this.display));
            this.onChange.accept(value);
        }
    }

    public static <T> PeerlessCycleButton<T> cycle(class_2561 label, List<T> values, T initialValue,
                                                   Function<T, class_2561> display, Consumer<T> onChange,
                                                   int x, int y, int width, int height) {
        // Only reorders the arguments into the constructor's order.
        return new PeerlessCycleButton<>(x, y, width, height, label, values, initialValue, display, onChange);
    }

    /** Shared button visuals; primary buttons use the orange accent. */
    @Environment(EnvType.CLIENT)
    public static class PeerlessButton extends class_4185 implements PixelWidget {
        /**
         * Also read by PeerlessTopButton for its press flash.
         */
        private static final int PRESS_FLASH = 0xFFFFE9A0;

        @Override
        public void setPixelHeight(int height) {
            this.field_22759 = height;
        }

        private final PeerlessMotion.Response hover = new PeerlessMotion.Response();
        /**
         * Set only by primaryButton; render chooses the orange branch from it.
         */
        private boolean primary;
        /**
         * -1 means no press animation; it is reset to -1 once 200 ms have passed, as in
         * PeerlessTopButton.
         */
        private long pressedAt = -1;
        private int clickX;
        private int clickY;

        public PeerlessButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            if (this.field_22763) {
                this.pressedAt = class_156.method_658();
                this.clickX = (int) Math.round(mouseX);
                this.clickY = (int) Math.round(mouseY);
            }
            super.method_25348(mouseX, mouseY);
        }

        @Override
        public void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.field_22763 && this.method_25367();
            // Sampled on every render, hovered or not, so the value eases back down after the
            // mouse leaves.
            float anim = hover.sample(hovered, class_156.method_658());
            float press = 0f;
            if (this.pressedAt >= 0) {
                float rawPress = class_3532.method_15363((class_156.method_658() - this.pressedAt) / 200f, 0f, 1f);
                press = (float) Math.sin(rawPress * Math.PI);
                if (rawPress >= 1f) this.pressedAt = -1;
            }
            int bx = this.method_46426();
            int by = this.method_46427();
            int bw = this.method_25368();
            int bh = this.method_25364();
            // При нажатии кнопка опускается на 1 px, при наведении приподнимается.
            int py = press > 0.25f && this.field_22763 ? 1 : (anim > 0.45f && this.field_22763 ? -1 : 0);

            // Both branches have the same structure but different strengths. Primary uses the
            // orange fill, shadow alpha 36..72, a top highlight of 8–24% white and a 0.85 ray.
            // Secondary uses the dark surface, alpha 28..60, 5–15% white and a 0.6 ray.
            if (this.primary) {
                // Without field_22763, a primary button drops its orange for a dark brown fill,
                // BORDER_DISABLED outline and TEXT_FAINT text, and draws no shadow, highlight or
                // ray.
                int btnBase = this.field_22763 ? blend(ACCENT_PRIMARY, ACCENT_PRIMARY_HOVER, anim) : 0xFF2A1C12;
                if (press > 0f && this.field_22763) btnBase = blend(btnBase, ACCENT_PRIMARY_PRESS, press * 0.70f);
                int outlineColor = this.field_22763 ? blend(ACCENT_PRIMARY_BORDER, PEAR_ORANGE_BRIGHT, anim) : BORDER_DISABLED;
                if (press > 0f && this.field_22763) outlineColor = blend(outlineColor, PRESS_FLASH, press);
                if (this.field_22763) {
                    int shadowAlpha = (int) (36f + 36f * anim);
                    drawRoundedRect(graphics, bx, by + py + 1, bw, bh - py + 1, 4, shadowAlpha << 24);
                }
                drawRoundedRect(graphics, bx, by + py, bw, bh - py, 4, PeerlessTheme.fade(btnBase));
                drawRoundedOutline(graphics, bx, by + py, bw, bh - py, 4, PeerlessTheme.fade(outlineColor));
                if (this.field_22763) {
                    // The highlight row sits one pixel below the moving top, inset 3 px so it
                    // stays inside the 4 px corners, and drops to 4% white while the button is
                    // pushed down (py > 0).
                    int hl = PeerlessTheme.blend(btnBase, 0xFFFFFFFF, py > 0 ? 0.04f : 0.08f + 0.16f * anim);
                    graphics.method_25294(bx + 3, by + py + 1, bx + bw - 3, by + py + 2, PeerlessTheme.fade(hl));
                    if (anim > 0.15f) {
                        long now = frameAt > 0 ? frameAt : class_156.method_658();
                        drawPerimeterRay(graphics, bx, by + py, bw, bh - py, anim, now, 0.85f);
                    }
                }

                class_327 font = class_310.method_1551().field_1772;
                int textColor = this.field_22763 ? blend(TEXT_MUTED, TEXT_PRIMARY, anim) : TEXT_FAINT;
                if (press > 0f && this.field_22763) textColor = 0xFFFFFFFF;
                // Centred vertically in the moved body for an 8 px glyph height, the same as the
                // top button.
                int textY = by + py + (bh - py - 8) / 2;
                drawCenteredString(graphics, font, this.method_25369(), bx + bw / 2, textY, PeerlessTheme.fade(textColor));
            } else {
                // On hover the secondary fill moves from the surface colour toward a lighter
                // brown, and a press darkens it up to 70% toward another brown.
                int btnBase = this.field_22763 ? blend(OBSIDIAN_SURFACE, 0xFF281A10, anim) : 0xFF140D08;
                if (press > 0f && this.field_22763) btnBase = blend(btnBase, 0xFF352216, press * 0.70f);
                int outlineColor = this.field_22763 ? blend(BORDER_DIM, PEAR_ORANGE_BRIGHT, anim) : BORDER_DISABLED;
                if (press > 0f && this.field_22763) outlineColor = blend(outlineColor, PRESS_FLASH, press);
                if (this.field_22763) {
                    int shadowAlpha = (int) (28f + 32f * anim);
                    drawRoundedRect(graphics, bx, by + py + 1, bw, bh - py + 1, 4, shadowAlpha << 24);
                }
                drawRoundedRect(graphics, bx, by + py, bw, bh - py, 4, PeerlessTheme.fade(btnBase));
                drawRoundedOutline(graphics, bx, by + py, bw, bh - py, 4, PeerlessTheme.fade(outlineColor));
                if (this.field_22763) {
                    // Weaker highlight than the primary branch: 3% white while pushed, 5–15%
                    // otherwise.
                    int hl = PeerlessTheme.blend(btnBase, 0xFFFFFFFF, py > 0 ? 0.03f : 0.05f + 0.10f * anim);
                    graphics.method_25294(bx + 3, by + py + 1, bx + bw - 3, by + py + 2, PeerlessTheme.fade(hl));
                    if (anim > 0.15f) {
                        long now = frameAt > 0 ? frameAt : class_156.method_658();
                        drawPerimeterRay(graphics, bx, by + py, bw, bh - py, anim, now, 0.6f);
                    }
                }

                class_327 font = class_310.method_1551().field_1772;
                int textColor = this.field_22763 ? blend(TEXT_MUTED, TEXT_PRIMARY, anim) : TEXT_FAINT;
                if (press > 0f && this.field_22763) textColor = 0xFFFFFFFF;
                int textY = by + py + (bh - py - 8) / 2;
                drawCenteredString(graphics, font, this.method_25369(), bx + bw / 2, textY, PeerlessTheme.fade(textColor));
            }
        }
    }

}
