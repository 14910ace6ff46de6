package quararix.config;

/**
 * System settings, such as RESOURCES_AUDIT.
 */
public interface ISystemConfigService {
	String getValue(String key);
}
