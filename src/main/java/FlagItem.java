public final class FlagItem extends BaseStep {

    /**
     * Fixed at construction.
     */
    public final boolean enabled;


    public FlagItem(Resources res, boolean flag) {
        // Resources are passed unchanged to BaseStep.
        super(res);
        enabled = flag;
    }

}
