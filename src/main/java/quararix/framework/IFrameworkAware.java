/*
 * Framework.init passes itself to these modules after setting properties, before activation.
 */
package quararix.framework;

public interface IFrameworkAware {
	void setFramework(IFramework framework);
}
