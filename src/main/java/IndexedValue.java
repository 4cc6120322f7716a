/**
 * Controller event holding the key or direction it stands for.
 */
public final class IndexedValue extends BaseStep {
    public final int index;
    
    /**
     * Event of a button, whose key is looked up in the declaration.
     * 
     * @param res  resources holding the declaration
     * @param button   button number, the position of its key in the declaration's index table 
     */
    public IndexedValue(Resources res, int button) {
    	super(res);
    	// button must be within res.declaration.indexes, or ArrayIndexOutOfBoundsException
    	// is thrown.
    	this.index = res.declaration.indexes[button];
    }
    
    /**
     * Event with a given key or direction.
     * 
     * @param res  resources
     * @param button  not used
     * @param index  key or direction
     */
    public IndexedValue(Resources res, int button, int index) {
    	super(res);
    	// The index is used as given, with no table lookup.
    	this.index = index;
    }
}
