/**
 * Stream reference holding a stream index.
 */
public final class IndexedValue extends BaseStep {
    public final int index;
    
    /**
     * Stream reference whose index is looked up in the declaration.
     * 
     * @param res  resources holding the declaration
     * @param messageIndex   position of the index in the declaration's index table 
     */
    public IndexedValue(Resources res, int messageIndex) {
    	super(res);
    	// messageIndex must be within res.declaration.indexes, or ArrayIndexOutOfBoundsException
    	// is thrown.
    	this.index = res.declaration.indexes[messageIndex];
    }
    
    /**
     * Stream reference with a given index.
     * 
     * @param res  resources
     * @param messageIndex  not used
     * @param index  stream index
     */
    public IndexedValue(Resources res, int messageIndex, int index) {
    	super(res);
    	// The index is used as given, with no table lookup.
    	this.index = index;
    }
}
