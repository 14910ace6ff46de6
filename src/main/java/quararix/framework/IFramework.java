/*
 * What modules may ask of the running framework; Framework implements it.
 */
package quararix.framework;

import javax.servlet.ServletContext;

public interface IFramework {
	FrameworkConfiguration getFrameworkConfiguraion();

	ServletContext getServletContext();

	Object getModule(String name);
}
