/*
 * Boots the server from an XML configuration: start reads it, builds a Jetty servlet context with
 * a per-request filter and the configured servlets, and starts Jetty. When the context
 * initializes, init creates each module element in document order, injects property values or
 * references to other modules, hands the framework to aware modules, upgrades the repository
 * through the DAOModule, activates modules, then fires afterStartup and registers session
 * listeners. The modules map is shared by all these steps and keeps configuration order, which
 * shutdown hooks also follow when the context is destroyed.
 */
package quararix.framework;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.repository.DAOModule;
import quararix.state.StateModule;
import quararix.util.XmlUtility;

/**
 * Starts the server: reads the framework configuration, serves it with Jetty, and when the
 * servlet context starts creates the configured modules, sets their properties, upgrades the
 * repository, activates the modules and tells them the start is done.
 */
public class Framework implements IFramework {
	private static final Logger log = Logger.getLogger(Framework.class);

	private static Framework instance = new Framework();

	public static Framework getInstance() {
		return instance;
	}

	private FrameworkConfiguration configuration;
	private ServletContextHandler context;
	/**
	 * Module name to instance; a LinkedHashMap so every phase of init and the shutdown loop visit
	 * modules in configuration order.
	 */
	private final Map<String, Object> modules = new LinkedHashMap<String, Object>();
	/**
	 * Both are picked out of the modules in init; the request filter and the upgrade call them
	 * directly, so the configuration must contain a StateModule and a DAOModule.
	 */
	private StateModule stateModule;
	private DAOModule daoModule;

	protected Framework() {
	}

	/**
	 * Starts the server with the configuration file given, or the shipped framework.xml.
	 */
	public static void main(String[] args) throws Exception {
		// join blocks the main thread until the server stops.
		Server server = getInstance().start(args.length > 0 ? args[0] : null);
		server.join();
	}

	/**
	 * Starts the server; port 0 in the configuration picks a free port, which getPort tells.
	 */
	public Server start(String configFile) throws Exception {
		// Without a file name the configuration comes from the classpath resource framework.xml;
		// the stream is closed once parsed.
		try (InputStream is = configFile == null ? Framework.class.getClassLoader().getResourceAsStream("framework.xml") : new FileInputStream(configFile)) {
			configuration = new FrameworkConfiguration(XmlUtility.parse(is));
		}
		Element root = configuration.getDocument().getDocumentElement();
		// The port attribute must parse as an integer, so a missing attribute throws
		// NumberFormatException; 0 lets Jetty choose a port, readable afterwards through getPort.
		Server server = new Server(Integer.parseInt(root.getAttribute("port")));
		// SESSIONS gives the context a session handler, which init later hands the
		// HttpSessionListener modules to.
		context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setInitParameter("ProductName", root.getAttribute("productName"));
		// Module creation waits for context initialization, which happens inside server.start
		// below, so servlets are only served after every module is active.
		context.addEventListener(new ServletContextListener() {
			public void contextInitialized(ServletContextEvent event) {
				init();
			}

			public void contextDestroyed(ServletContextEvent event) {
				for (Object module : modules.values()) {
					if (module instanceof IShutdownHook) {
						((IShutdownHook) module).shutdown();
					}
				}
			}
		});
		context.addFilter(new FilterHolder(new Filter() {
			public void init(FilterConfig filterConfig) {
			}

			// Binds the request state for the call, then in finally rolls back repository work and
			// unbinds, even when the chain throws; rollback comes first while the state is still
			// bound.
			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
				stateModule.bind((HttpServletRequest) request);
				try {
					chain.doFilter(request, response);
				} finally {
					daoModule.doRollback();
					stateModule.unbind();
				}
			}

			public void destroy() {
			}
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		// Each servlet element maps a class name to a path.
		for (Node node : XmlUtility.getChildNodesByTagName(root, "servlet")) {
			Element servlet = (Element) node;
			context.addServlet(servlet.getAttribute("class"), servlet.getAttribute("path"));
		}
		server.setHandler(context);
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}

	public int getPort() {
		// Port of the first connector; with port 0 configured this is the one Jetty picked, so
		// read it after start.
		return ((ServerConnector) context.getServer().getConnectors()[0]).getLocalPort();
	}

	private void init() {
		Element root = configuration.getDocument().getDocumentElement();
		try {
			// Phase one creates every module before any property is set, so a ref can name a
			// module declared later in the file.
			for (Node node : XmlUtility.getChildNodesByTagName(root, "module")) {
				Element element = (Element) node;
				Class<?> clazz = DAOModule.classLoader.loadClass(element.getAttribute("class"));
				Object module;
				// A static getInstance gives the shared singleton; classes without one need an
				// accessible no-arg constructor.
				try {
					module = clazz.getMethod("getInstance").invoke(null);
				} catch (NoSuchMethodException e) {
					module = clazz.getDeclaredConstructor().newInstance();
				}
				// A repeated name replaces the earlier module, and phase two then applies both
				// elements' properties to the later instance.
				modules.put(element.getAttribute("name"), module);
			}
		} catch (ReflectiveOperationException e) {
			// Any reflective failure aborts context initialization.
			throw new IllegalStateException(e);
		}
		for (Node node : XmlUtility.getChildNodesByTagName(root, "module")) {
			Element element = (Element) node;
			Object module = modules.get(element.getAttribute("name"));
			for (Node prop : XmlUtility.getChildNodesByTagName(element, "property")) {
				Element property = (Element) prop;
				// ref takes precedence over value; a ref naming no module injects null.
				Object value = property.hasAttribute("ref") ? modules.get(property.getAttribute("ref")) : property.getAttribute("value");
				XmlUtility.setProperty(module, property.getAttribute("name"), value);
			}
		}
		// If several modules are StateModule or DAOModule instances, the last in configuration
		// order is the one kept.
		for (Object module : modules.values()) {
			if (module instanceof IFrameworkAware) {
				((IFrameworkAware) module).setFramework(this);
			}
			if (module instanceof StateModule) {
				stateModule = (StateModule) module;
			}
			if (module instanceof DAOModule) {
				daoModule = (DAOModule) module;
			}
		}
		// Upgrading before any activate lets modules activate against the current repository
		// schema.
		daoModule.upgrade(modules.values());
		for (Object module : modules.values()) {
			if (module instanceof IModule) {
				((IModule) module).activate();
			}
		}
		// afterStartup runs only once every module is active, and session listeners are attached
		// at this point.
		for (Object module : modules.values()) {
			if (module instanceof IFrameworkListener) {
				((IFrameworkListener) module).afterStartup();
			}
			if (module instanceof HttpSessionListener) {
				context.getSessionHandler().addEventListener((HttpSessionListener) module);
			}
		}
		log.info(getVersionInfo());
	}

	public FrameworkConfiguration getFrameworkConfiguraion() {
		return configuration;
	}

	public ServletContext getServletContext() {
		return context.getServletContext();
	}

	public Object getModule(String name) {
		return modules.get(name);
	}

	/**
	 * Product name, version and build date, and the Java that runs it.
	 */
	public StringBuilder getVersionInfo() {
		// Without version.properties, Version and BuildDate read "null", because a null String
		// appended to a StringBuilder becomes that text.
		Properties version = new Properties();
		try (InputStream is = Framework.class.getResourceAsStream("version.properties")) {
			if (is != null) {
				version.load(is);
			}
		} catch (IOException e) {
			log.warn("No version information", e);
		}
		StringBuilder buff = new StringBuilder();
		buff.append("Product: ").append(configuration.getDocument().getDocumentElement().getAttribute("productName")).append("\r\n");
		buff.append("Version: ").append(version.getProperty("version")).append("\r\n");
		buff.append("BuildDate: ").append(version.getProperty("buildDate")).append("\r\n");
		buff.append("Java: ").append(System.getProperty("java.version")).append(" (").append(System.getProperty("java.vendor")).append(")\r\n");
		return buff;
	}
}
