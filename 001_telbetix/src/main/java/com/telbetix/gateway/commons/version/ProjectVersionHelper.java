package com.telbetix.gateway.commons.version;

import javax.enterprise.context.ApplicationScoped;

/**
 * Version of the gateway, as written in the manifest of the shared library.
 */
@ApplicationScoped
public class ProjectVersionHelper {

	public String getProjectVersion() {
		String version = ProjectVersionHelper.class.getPackage().getImplementationVersion();
		return version == null ? "" : version;
	}
}
