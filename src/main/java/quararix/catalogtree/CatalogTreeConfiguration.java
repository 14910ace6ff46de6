/*
 * Holds catalog tree settings through getters and setters: the servlet context, kept as an untyped
 * Object, and two string settings, one for resource permission authorization and one naming the
 * catalog tree listener.
 */
package quararix.catalogtree;

public class CatalogTreeConfiguration {
	private Object servletContext;
	private String resourcePermissionAuthorization;
	private String catalogTreeListener;

	public String getResourcePermissionAuthorization() {
		return resourcePermissionAuthorization;
	}

	public void setResourcePermissionAuthorization(String resourcePermissionAuthorization) {
		this.resourcePermissionAuthorization = resourcePermissionAuthorization;
	}
	
	public Object getServletContext() {
		return servletContext;
	}

	public void setServletContext(Object servletContext) {
		this.servletContext = servletContext;
	}

	public String getCatalogTreeListener(){
		return catalogTreeListener;
	}
	
	public void setCatalogTreeListener(String catalogTreeListener){
		this.catalogTreeListener = catalogTreeListener;
	}
}
