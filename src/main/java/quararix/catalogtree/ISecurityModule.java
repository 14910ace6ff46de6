package quararix.catalogtree;

/**
 * The security module the catalog tree may be given.
 */
public interface ISecurityModule {
}
