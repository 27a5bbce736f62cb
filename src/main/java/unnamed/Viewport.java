package unnamed;

/**
 * The view over the current zone (its top-left in the world) and the place in the story that a
 * save keeps.
 */
public final class Viewport {
    public int viewX;
    public int viewY;
    public int zoneId = 1;
    public int currentSlot = 1;

    public final void scrollTo(byte axis, int to) {
    }

    public final void moveTo(byte axis, int to, byte speed) {
    }

    public final void zoomTo(int x, int y) {
        viewX = x;
        viewY = y;
        System.out.println("set camera");
    }

    public final void save() {
    }

    public final byte[] toBytes() {
        return new byte[0];
    }

    public final void load(byte[] data) {
    }
}
