package quararix.catalogtree;

/**
 * Finds the resources a resource of one type relies on, for the export.
 */
public interface IGetRelyResource {
}
