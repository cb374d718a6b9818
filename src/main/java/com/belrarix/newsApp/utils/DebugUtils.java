package com.belrarix.newsApp.utils;

/**
 * Herramientas auxiliares para el DEBUG de la app.
 *
 */
public class DebugUtils {

	/** True si estamos en desarrollo y queremos ver más trazas en el código */
	public static final boolean DEBUG = false;

	/**
	 * Punto de aviso para una excepción total o parcialmente controlada.
	 * Actualmente no hace nada.
	 * 
	 * @param ex Excepción.
	 */
	public static void controlledException(Exception ex) {
	}	

	/**
	 * Punto de aviso para una excepción <b>inesperada</b> y <b>no controlada</b>
	 * en el <b>flujo esencial</b> de la aplicación. Actualmente no hace nada.
	 * 
	 * @param ex Excepción.
	 */
	public static void unexpectedException(Exception ex) {
	}	
}
