/**
 * Step built from resources that carries a fixed flag, lost, set once at construction.
 */
public final class FlagItem extends BaseStep {

    public final boolean lost;


    public FlagItem(Resources res, boolean lost) {
        super(res);
        this.lost = lost;
    }

}
