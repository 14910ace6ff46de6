/*
 * Maps a service name to the framework module registered under it and wraps that module in a new
 * RMIService per call; getService needs setFramework to have run, which Framework.init does at
 * start-up.
 */
package quararix.framework.rmi;

import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.repository.IDAOModule;
import quararix.util.StringUtil;

/**
 * Remote calls: every framework module is a service under its configured name.
 */
public class RMIModule implements IFrameworkAware {
	private static RMIModule instance = new RMIModule();

	public static RMIModule getInstance() {
		return instance;
	}

	private IFramework framework;

	private IDAOModule daoModule;

	protected RMIModule() {
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public RMIService getService(String name) {
		Object module = framework.getModule(name);
		if (module == null) {
			// Unknown names fail with the localized Nosuchservice text plus the name.
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Nosuchservice") + ": " + name);
		}
		return new RMIService(name, module);
	}
}
