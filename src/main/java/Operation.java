/**
 * code and owner are fixed at creation; label starts as null.
 */
public abstract class Operation {
	public String label;
	public int code;

	ConnectionManager owner;
	protected Operation(int _code, ConnectionManager _owner) {
		label = null;
		code = _code;
		owner = _owner;
	}
	
	// Called when this operation is started; does nothing by default
	protected void onStart() {}
}
