public final class PlainStep extends BaseStep {
    public final int x;
    public final int y;

    /**
     * The position is stored; the size is accepted but not stored.
     */
    public PlainStep(Resources resources, int x, int y, int width, int height) {
        super(resources);
        this.x = x;
        this.y = y;
    }
}
