/**
 * Defines a two-phase contract: implementers supply begin and end actions.
 */
public interface Lifecycle {

	public abstract void begin();

	public abstract void end();

}
