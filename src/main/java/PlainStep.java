public final class PlainStep extends BaseStep {
    /**
     * The position and size are accepted but not stored; only the resources reach BaseStep.
     */
    public PlainStep(Resources resources, int x, int y, int width, int height) {
        super(resources);
    }
}
