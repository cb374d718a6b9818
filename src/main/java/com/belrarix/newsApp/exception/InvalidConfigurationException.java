/*
 * Unchecked exception for configuration problems; the two-string constructor builds a Spanish
 * message naming the missing key and its dictionary type.
 */
package com.belrarix.newsApp.exception;

public class InvalidConfigurationException extends RuntimeException{

	private static final long serialVersionUID = 7834539136349669122L;

	public InvalidConfigurationException(String type, String key){
		super("La clave " + key + " para el diccionario " + type + " no existe.");
	}
	
	public InvalidConfigurationException(String message){
		super(message);
	}
}
