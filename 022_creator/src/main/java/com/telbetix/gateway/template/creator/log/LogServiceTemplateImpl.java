/*
 * Writes log lines to the console, where info, debug and warning lines go to standard output with
 * a tag, error lines go to standard error, and sysOut adds no tag. The Throwable overload turns
 * one exception into several error lines through the String overload.
 */
package com.telbetix.gateway.template.creator.log;

public class LogServiceTemplateImpl implements LogService {

	@Override
	public void logInfo(String microserviceUUID, String message) {
		System.out.println("INF " + microserviceUUID + " " + message);
	}

	@Override
	public void logDebug(String microserviceUUID, String message) {
		System.out.println("DBG " + microserviceUUID + " " + message);
	}

	@Override
	public void logWarning(String microserviceUUID, String message) {
		System.out.println("WRN " + microserviceUUID + " " + message);
	}
	
	@Override
	public void logError(String microserviceUUID, Throwable e) {
		// The other log methods take no lock, so their lines can still fall between these.
		synchronized (this) {
			logError(microserviceUUID, e.toString());
			// A missing cause prints as "Cause: null".
			logError(microserviceUUID, "Cause: " + e.getCause());
			logError(microserviceUUID, "Message: " + e.getMessage());
			
			StackTraceElement[] stack = e.getStackTrace();

			// Each frame writes three lines, so a five-frame stack gives fifteen lines after the
			// three header lines.
			for (int i = 0; i <= stack.length - 1; i++) {
				logError(microserviceUUID, "StackTrace class: " + stack[i].getClassName());
				logError(microserviceUUID, "StackTrace method: " + stack[i].getMethodName());
				logError(microserviceUUID, "StackTrace line number: " + stack[i].getLineNumber());
			}
		}

	}
	
	@Override
	public void logError(String microserviceUUID, String message) {
		System.err.println("ERR " + microserviceUUID + " " + message);
	}

	@Override
	public void sysOut(String microserviceUUID, String message) {
		System.out.println(microserviceUUID + " " + message);
	}
}
