package quararix.framework;

/**
 * A module of the framework; activate runs once its properties are set and the repository is
 * upgraded.
 */
public interface IModule {
	void activate();
}
