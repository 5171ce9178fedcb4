/**
 * Refreshable subtype that adds no members of its own.
 */
public interface ExtendedHandle extends Refreshable {
}
