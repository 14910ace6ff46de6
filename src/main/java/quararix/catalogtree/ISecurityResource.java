package quararix.catalogtree;

/**
 * A resource whose access the permission rules decide.
 */
public interface ISecurityResource {
}
