/*
 * Keeps a box's top-left corner inside the area; oversized boxes pin to 0.
 */
package cn.ralnolor.xiaozhi;

final class BubblePosition {
    static int[] clamp(int x, int y, int width, int height, int areaWidth, int areaHeight) {
        return new int[]{Math.max(0, Math.min(x, Math.max(0, areaWidth - width))),
                Math.max(0, Math.min(y, Math.max(0, areaHeight - height)))};
    }
}
