package quararix.catalogtree.auth;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;

import quararix.catalogtree.ICatalogElement;

/**
 * An outside authority on access, named by the configuration's resourcePermissionAuthorization.
 */
public interface IResourcePermissionAuthorization {
	void config(ServletContext ctx) throws IOException;

	boolean shallValidate(ICatalogElement element);

	/**
	 * 1 allows, 2 denies, any other value leaves the decision to the built-in rules. The list is
	 * the element alone, or its path from the root.
	 */
	int isAccessible(String username, String operateType, List<ICatalogElement> elements);
}
