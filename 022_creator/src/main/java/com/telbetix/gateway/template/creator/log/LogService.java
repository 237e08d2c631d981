package com.telbetix.gateway.template.creator.log;

/**
 * Every tagged line is a three-letter tag, the microservice identifier and the message, each
 * separated by one space. A reader can therefore split a line on its first two spaces, so the
 * identifier must hold no space, while the message may. Lines from sysOut have no tag, so the
 * first field alone cannot tell them from tagged lines. The Throwable form of logError may write
 * several ERR lines for a single call.
 */
public interface LogService {

	/**
		This method writes a log message at output stream.
		The message will be written in this format:
		INF uuid_microservice message
		
		INF it is a tag.
		uuid_microservice it is a unique identifier for microservice.
		message it is the body of the message.
		
		uuid_microservice and messages are separated by a space.
		
		@param microserviceUUID unique identifier microservice
		@param message message body
	*/
	public abstract void logInfo(String microserviceUUID, String message);
	
	/**
		This method writes a log message at output stream.
		The message will be written in this format:
		DBG uuid_microservice message
		
		DBG it is a tag.
		uuid_microservice it is a unique identifier for microservice.
		message it is the body of the message.
		
		uuid_microservice and messages are separated by a space.
		
		@param microserviceUUID unique identifier microservice
		@param message message body
	*/
	public abstract void logDebug(String microserviceUUID, String message);
	
	/**
		This method writes a log message at output stream.
		The message will be written in this format:
		WRN uuid_microservice message
		
		WRN it is a tag.
		uuid_microservice it is a unique identifier for microservice.
		message it is the body of the message.
		
		uuid_microservice and messages are separated by a space.
		
		@param microserviceUUID unique identifier microservice
		@param message message body
	*/
	public abstract void logWarning(String microserviceUUID, String message);
	
	
	/**
	 * This method writes a log message at output stream.
	 * The message will be written in this format:
		ERR uuid_microservice message
		
		ERR it is a tag.
		uuid_microservice it is a unique identifier for microservice.
		message it is the body of the message.
		
		uuid_microservice and messages are separated by a space.
		
	 * @param microserviceUUID unique identifier microservice
	 * @param e exception
	 */
	public abstract void logError(String microserviceUUID, Throwable e);
	
	
	/**
	 * This method writes a log message at output stream.
	 * The message will be written in this format:
		ERR uuid_microservice message
		
		ERR it is a tag.
		uuid_microservice it is a unique identifier for microservice.
		message it is the body of the message.
		
		uuid_microservice and messages are separated by a space.
		
	 * @param microserviceUUID unique identifier microservice
	 * @param message message to write
	 */
	public abstract void logError(String microserviceUUID, String message);
	
	
	/**
	 * This method writes a log message at output stream.
	 * Differently from the other methods to write a log, this one will not add a tag.
	 *
	 * @param microserviceUUID unique identifier microservice
	 * @param message message to write
	 */
	public abstract void sysOut(String microserviceUUID, String message);

}
