package com.core.cbx.deploy;

/**
 * Property keys read by deploy and import operations.
 */
public interface DeployConstants {

	/**
	 * the objects to be deployed
	 */
	public static final String KEY_DEPLOY_OBJECT = "deploy.object";

	/**
	 * whether existing objects are overwritten on import
	 */
	public static final String KEY_DEPLOY_OVERWRITE = "deploy.overwrite";

	/**
	 * the configuration with the given configuration key to be deployed/imported
	 */
	public static final String KEY_DEPLOY_CONFIG = "deploy.configuration";

	/**
	 * the object path to be imported
	 */
	public static final String KEY_DEPLOY_OBJECT_PATH = "deploy.objectPath";

	/**
	 * the domain to be deployed
	 */
	public static final String KEY_DEPLOY_DOMAIN = "deploy.domain";

	/**
	 * the import user id
	 */
	public static final String KEY_DEPLOY_IMPORT_USER = "deploy.importUser";

}
