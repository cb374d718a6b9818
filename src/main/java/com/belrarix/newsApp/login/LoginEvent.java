package com.belrarix.newsApp.login;

/**
 * POJO que alberga información a cerca del usuario actualmente logeado
 */
public class LoginEvent
{
	
	/**
	 * Identifica los estados posibles de un usuario (unlogged, logging, logged)
	 */
	public enum LoginProgressState{UNLOGGED,LOGGING,LOGGED};
	
	/**
	 * El login actual.
	 */
	public String mUsername;
	/**
	 * Mensaje devuelto por el servidor sobre el proceso de login
	 */
	public String mServerMessage;
	/**
	 * El estado actual del proceso de login, logueado, deslogueado, logueando...
	 */
	public LoginProgressState mCurrentState;
	
}
