/*
 * Computes where a compact child box sits inside a width-by-height area, at the left or right edge
 * or at margin, centred on y and passed through BubblePosition.clamp, and reports which edge an x
 * is near.
 */
package cn.ralnolor.xiaozhi;

final class IslandGeometry {
    static int[] place(int width, int height, String edge, int compactWidth, int compactHeight, int margin, int y) {
        int childWidth = Math.min(compactWidth, width);
        int childHeight = Math.min(compactHeight, height);
        int rawX = "left".equals(edge) ? 0 : "right".equals(edge) ? width - childWidth : margin;
        int[] safe = BubblePosition.clamp(rawX, y - childHeight / 2, childWidth, childHeight, width, height);
        return new int[]{safe[0], safe[1], childWidth, childHeight};
    }

    static String dock(int x, int childWidth, int width, int threshold) {
        if (x <= threshold) return "left";
        // The right gap is width minus x minus childWidth; for example width 1080, x 900 and
        // childWidth 160 leave 20, which docks right when threshold is 24.
        if (width - x - childWidth <= threshold) return "right";
        return "";
    }
}
