package quararix.user;

/**
 * A function of the product that roles grant, such as MANAGE_TOOLKIT_EXPORTRESOURCE.
 */
public interface IFunction {
}
