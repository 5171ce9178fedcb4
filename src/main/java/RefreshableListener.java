/**
 * Subtype of Refreshable that adds no methods of its own.
 */
public interface RefreshableListener extends Refreshable {

}
