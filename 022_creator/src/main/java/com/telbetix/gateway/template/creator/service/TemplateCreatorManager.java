/*
 * Generates a Maven project from an archetype inside the JVM temp directory and then builds it,
 * returning true only when both Maven runs exit with code 0. createTemplate reads the archetype
 * coordinates from build.properties on the classpath and derives the project name. It checks that
 * the project path resolves under the temp directory, deletes any older copy, and runs
 * archetype:generate with properties chosen by the external flag and the ConfigType. It then runs
 * package or deploy inside the generated directory, and every Maven run streams its output to
 * OutputHandlerImpl and ErrorHandlerImpl.
 */
package com.telbetix.gateway.template.creator.service;

import com.telbetix.gateway.template.creator.log.ErrorHandlerImpl;
import com.telbetix.gateway.template.creator.log.InvokerLoggerImpl;
import com.telbetix.gateway.template.creator.log.OutputHandlerImpl;
import com.telbetix.gateway.template.creator.model.ConfigType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.InvocationResult;
import org.apache.maven.shared.invoker.Invoker;
import org.apache.maven.shared.invoker.MavenInvocationException;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class TemplateCreatorManager {

	@Inject @ConfigProperty(name = "microservice_name")
	private String microservice_name;
	
	/**
	 * The _I archetype ids are used for requests that are not external, picked by type; the _E id
	 * below is used for every external request whatever its type.
	 */
	@Inject @ConfigProperty(name = "a37_archetype_artifactId_I")
	private String a37_archetype_artifactId_I;

	@Inject @ConfigProperty(name = "a37_archetype_artifactId_E")
	private String a37_archetype_artifactId_E;
	
	@Inject @ConfigProperty(name = "a38_archetype_artifactId_I")
	private String a38_archetype_artifactId_I;
	
	/**
	 * Read from the classpath on every call; project.groupId and project.version become the
	 * archetype coordinates and also the groupId of the generated project.
	 */
	private static final String PROPERTIES = "build.properties";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateCreatorManager.class);

	public boolean createTemplate(String group, String artifact, String version, String external, ConfigType type, String serviceVersion, String typeCreation) {
		
		LOGGER.info("Creating template plugin "+group+" "+version);
		
		InputStream propsIs = null;
        Properties props = new Properties();
        propsIs = Thread.currentThread().getContextClassLoader().getResourceAsStream(PROPERTIES);
        
        String archetypeGroupId = "";
        String archetypeVersion = "";
        
        try {
			props.load(propsIs);
			
			// A key missing from the file yields null here. If loading throws IOException, both
			// values stay empty strings and the method still goes on to the Maven runs.
			archetypeGroupId = (String) props.get("project.groupId");
			archetypeVersion = (String) props.get("project.version");
		} catch (IOException e) {
			LOGGER.error("",e);
		} finally {
			if (propsIs != null) {
				try {
					propsIs.close();
				} catch (IOException e) {
					LOGGER.error("",e);
				}
			}
		}

		String tempDir = System.getProperty("java.io.tmpdir");
		String prefix = "";
		// Only the exact string 1 counts as external; any other value, such as 0 or true, selects
		// GTWWAR and the non-external branch below. Example: artifact=conn, version=1.0,
		// external=1 gives projectName GTWJAR-conn-1.0.
		if(external.equals("1")) {//external
			prefix = "GTWJAR";
		} else {
			prefix = "GTWWAR";
		}
		String projectName = prefix + "-" + artifact + "-" + version;

		String mavenHome = System.getenv("M2_HOME");

		String pathProject = tempDir + "/" + projectName;
		// artifact and version come straight from the request, so a value containing .. or
		// separators can make the joined path resolve outside tempDir. The check canonicalises
		// both paths and returns false before anything is deleted or generated.
		if (!isInsideDir(new File(tempDir), new File(pathProject))) {
			LOGGER.error("Invalid project directory "+projectName);
			return false;
		}
		try {

			InvocationRequest request = new DefaultInvocationRequest();
			request.setGoals(Collections.singletonList("archetype:generate"));
			request.setBatchMode(true);
			// archetype:generate creates the project in a subdirectory of the base directory named
			// after artifactId, which is set to projectName, so the generated project ends up at
			// pathProject.
			request.setBaseDirectory(new File(tempDir));
			
			

			Properties properties = new Properties();

			// Clears the directory left by an earlier run with the same name, which would
			// otherwise get in the way of archetype:generate.
			deleteDir(new File(pathProject));

			Invoker invoker = new DefaultInvoker();
			invoker.setLogger(new InvokerLoggerImpl());
			invoker.setErrorHandler(new ErrorHandlerImpl());
			invoker.setOutputHandler(new OutputHandlerImpl());
			
			InvocationResult result = null;

			// External requests always use the A37 external archetype; type is not looked at on
			// this branch.
			if(external.equals("1")) {//external
				properties.setProperty("archetypeArtifactId", a37_archetype_artifactId_E);
				properties.setProperty("archetypeGroupId", archetypeGroupId);
				properties.setProperty("archetypeVersion", archetypeVersion);
	
				properties.setProperty("groupId", archetypeGroupId);
				properties.setProperty("serviceVersion", serviceVersion);
				properties.setProperty("artifactId", projectName);
	
				properties.setProperty("iotspi-connector-groupId", group);
				properties.setProperty("iotspi-connector-artifactId", artifact);
				properties.setProperty("iotspi-connector-version", version);
				properties.setProperty("prefix", prefix);
	
				// The service URL and port are fixed literals, not values taken from the request
				// or from configuration.
				properties.setProperty("a37-service-url", "http://localhost");
				properties.setProperty("a37-service-port", "8080");
				
				request.setProperties(properties);
	
				invoker.setMavenHome(new File(mavenHome));
				result = invoker.execute(request);
	
				// A non-zero exit stops the method before the build step. The execution exception
				// is logged when Maven reported one; otherwise only the exit code is logged.
				if (result.getExitCode() != 0) {
					if(result.getExecutionException() != null)
						LOGGER.error("",result.getExecutionException());	
					else LOGGER.error("Error "+result.getExitCode());
					return false;
				}	
			} else {
				
				// A38 differs from A37 in its archetype id and in using the wscspi-connector and
				// a38-service property names where A37 uses iotspi-connector and a37-service.
				switch (type) {
				case A37:
					properties.setProperty("archetypeArtifactId", a37_archetype_artifactId_I);
					properties.setProperty("archetypeGroupId", archetypeGroupId);
					properties.setProperty("archetypeVersion", archetypeVersion);
	
					properties.setProperty("groupId", archetypeGroupId);
					properties.setProperty("serviceVersion", serviceVersion);
					properties.setProperty("artifactId", projectName);
	
					properties.setProperty("iotspi-connector-groupId", group);
					properties.setProperty("iotspi-connector-artifactId", artifact);
					properties.setProperty("iotspi-connector-version", version);
					properties.setProperty("prefix", prefix);
	
					properties.setProperty("a37-service-url", "http://localhost");
					properties.setProperty("a37-service-port", "8080");
					
					request.setProperties(properties);
	
					invoker.setMavenHome(new File(mavenHome));
					result = invoker.execute(request);
	
					if (result.getExitCode() != 0) {
						if(result.getExecutionException() != null)
							LOGGER.error("",result.getExecutionException());	
						else LOGGER.error("Error "+result.getExitCode());
						return false;
					}	
					break;
				case A38:
					properties.setProperty("archetypeArtifactId", a38_archetype_artifactId_I);
					properties.setProperty("archetypeGroupId", archetypeGroupId);
					properties.setProperty("archetypeVersion", archetypeVersion);
	
					properties.setProperty("groupId", archetypeGroupId);
					properties.setProperty("serviceVersion", serviceVersion);
					properties.setProperty("artifactId", projectName);
	
					properties.setProperty("wscspi-connector-groupId", group);
					properties.setProperty("wscspi-connector-artifactId", artifact);
					properties.setProperty("wscspi-connector-version", version);
					properties.setProperty("prefix", prefix);
	
					properties.setProperty("a38-service-url", "http://localhost");
					properties.setProperty("a38-service-port", "8080");
					
					request.setProperties(properties);
	
					invoker.setMavenHome(new File(mavenHome));
					result = invoker.execute(request);
	
					if (result.getExitCode() != 0) {
						if(result.getExecutionException() != null)
							LOGGER.error("",result.getExecutionException());	
						else LOGGER.error("Error "+result.getExitCode());
						return false;
					}	
					break;
				}
			}

			// Only the exact value P runs package. Anything else, including the empty string the
			// resource sends when typecreation is absent, runs deploy.
			if(typeCreation.equals("P")) { //Package
				
				LOGGER.info("Creation with goal: "+"package");

				// A new request and a new invoker use pathProject as the base directory, so the
				// goal runs inside the generated project rather than in tempDir.
				request = new DefaultInvocationRequest();
				request.setGoals(Collections.singletonList("package"));
				request.setBatchMode(true);
				request.setBaseDirectory(new File(pathProject));
				
				invoker = new DefaultInvoker();
				invoker.setLogger(new InvokerLoggerImpl());
				invoker.setErrorHandler(new ErrorHandlerImpl());
				invoker.setOutputHandler(new OutputHandlerImpl());
				invoker.setMavenHome(new File(mavenHome));
				
				result = invoker.execute(request);

			} else {  //Deploy
				

				LOGGER.info("Creation with goal: "+"deploy");

				request = new DefaultInvocationRequest();
				request.setGoals(Collections.singletonList("deploy"));
				request.setBatchMode(true);
				request.setBaseDirectory(new File(pathProject));
				
				invoker = new DefaultInvoker();
				invoker.setLogger(new InvokerLoggerImpl());
				invoker.setErrorHandler(new ErrorHandlerImpl());
				invoker.setOutputHandler(new OutputHandlerImpl());
				invoker.setMavenHome(new File(mavenHome));
				
				result = invoker.execute(request);
			}

			// At this point result holds the outcome of package or deploy, because every archetype
			// branch has either returned false or succeeded.
			if (result.getExitCode() == 0) {
				return true;
			} else {
				if(result.getExecutionException() != null)
					LOGGER.error("",result.getExecutionException());	
				else LOGGER.error("Error in deploy. Code error: "+result.getExitCode());
				return false;
			}

		} catch (MavenInvocationException e) {
			// An exception thrown by the invoker, as opposed to a non-zero exit, is also logged
			// and reported as false.
			LOGGER.error("",e);
			return false;
		}

	}

	// Returns true if file lies below baseDir once both paths are resolved.
	private boolean isInsideDir(File baseDir, File file) {
		// The walk starts at the parent of the canonical file, so a file equal to baseDir is
		// rejected. Example: tempDir /tmp and pathProject /tmp/GTWJAR-a-1 give the parent /tmp,
		// which matches. Canonical resolution removes .. segments and follows symbolic links, and
		// an IOException counts as outside.
		try {
			File base = baseDir.getCanonicalFile();
			File current = file.getCanonicalFile().getParentFile();
			while (current != null) {
				if (current.equals(base)) {
					return true;
				}
				current = current.getParentFile();
			}
		} catch (IOException e) {
			LOGGER.error("",e);
		}
		return false;
	}

	// Deletes dir together with all files and subdirectories under it.
	// Returns true if all deletions were successful.
	// If a deletion fails, the method stops attempting to delete and returns false.
	private boolean deleteDir(File dir) {
		// The recursion goes depth first, so each directory is already empty when delete is called
		// on it. A plain file skips the loop and is deleted directly, and a path that does not
		// exist makes delete return false.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

}
