package com.belrarix.newsApp.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.login.LoginEvent.LoginProgressState;
import com.belrarix.newsApp.login.runnables.LoginRunnable;
import com.belrarix.newsApp.login.runnables.LogoutRunnable;
import com.belrarix.newsApp.login.runnables.UpdateRunnable;
import com.belrarix.newsApp.newsApp;
import com.belrarix.newsApp.utils.CookieStoreUtils;
import com.belrarix.newsApp.utils.SecurePreferences;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Clase Singleton que realiza toda la la funcionalidad necesaria
 * para estar logeado en el <b>VDP</b>.
 * <p>La instancia se crea con el contexto de la aplicación
 * mediante {@link #createInstance()}, o automáticamente al
 * registrar un receptor con {@link #register(Object)}.</p>
 * <p>Se lanzan automáticamente llamadas a la URL establecida
 *  en el ConfigFile como <i>LoginUrl</i> proporcionando las
 *  credenciales guardadas, almacenando las cookies recibidas</p>
 * <p>Automáticamente, se intenta loguear al usuario si se
 *  han establecido las credenciales del usuario en el 
 *  {@link SecurePreferences}, usando como clave identificativa
 *  <i>usr</i> y <i>pwd</i> para el usuario y password respectivamente</p>
 *  <p>Si el usuario no está previamente logueado, se llama al método
 *  {@link #login(String, String) login(String, String)}, siendo el 
 *  flujo completo de todo el proceso de este modo :</p>
 *  <ol> 
 *  	<li>Nos logueamos por primera vez utilizando el método 
 *  		<i>doLogin(user, pass)</i>, cuyos valores los guardamos 
 *  		en el <b>SecurePreferences</b> bajo las claves 
 *  		<b> {@link #USER_PARAM_NAME} </b> y 
 *  		<b> {@link #PASSWORD_PARAM_NAME} </b>.
 *  	</li>
 *  	<li>A partir de aquí, al crearse la instancia se intentará
 *  		loguear al usuario con las credenciales guardadas si no
 *  		existe ya una cookie de sesión válida.
 *  	</li>
 *  	<li>Si el usuario quiere desloguearse simplemente llamamos
 *  		al método {@link #logout() logout()}, que elimina la cookie
 *  		de sesión y el login del <b>SecurePreferences</b>.
 *  	</li>
 *  </ol>
 */
public class LoginManager implements LoginRunnable.OnLoginFinished, LogoutRunnable.OnLogoutExecuted, UpdateRunnable.OnUpdateFinished
{
    /**
     * Name of the session cookie. Its presence in the store is what counts as logged at startup,
     * and it is the cookie passed to the app after a login.
     */
    public static final  String LOG_COOKIE_TAG     = ConfigManager.getLoginCookieName();

	/**
	 * Identificador del usuario en el local storage 
	 */
	public static final  String USER_PARAM_NAME = "usr";
	/**
	 * Identificador del password en el local storage
	 */
	public static final  String PASSWORD_PARAM_NAME = "pwd";

	private static final String PREFERENCE_NAME = "login";
	private static final String PREFERENCE_ENCRYPT_KEY = "PREFERENCE_ENCRYPT_KEY_PLACEHOLDER";
	private static LoginManager INSTANCE;
	
	private String mUsername;
	private String mPassword;
	private LoginProgressState mCurrentState;
	private PersistentCookieStore mCookieStore;
	private String mRefreshUrl;
	private String mUrl;
	private LoginMethod mMethod;
	private SecurePreferences mPreferences;
	private String mMessage;
	
	private final ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor();
	
	private LoginManager(Context c)
	{
		// Set directly rather than through setCurrentState, so no event is posted while the
		// instance is still being built and is not yet on the bus.
		mCurrentState = LoginProgressState.UNLOGGED;

		mCookieStore = new PersistentCookieStore(c);
		mRefreshUrl = ConfigManager.getLoginRefreshUrl();
		mUrl = ConfigManager.getLoginUrl();
		// With no login URL configured, mMethod and mPreferences stay null and the state stays
		// UNLOGGED.
		if (mUrl != null)
		{
			mMethod = LoginMethod.POST;
			mPreferences = new SecurePreferences(c, PREFERENCE_NAME, PREFERENCE_ENCRYPT_KEY, true);
			mUsername = mPreferences.getString(USER_PARAM_NAME);
			mPassword = mPreferences.getString(PASSWORD_PARAM_NAME);
	
			if (mUsername != null && mPassword != null)
			{
				// Expired cookies are dropped first, so an outdated session cookie does not count
				// as a valid login.
				mCookieStore.clearExpired(new Date());
				if (CookieStoreUtils.getCookie(mCookieStore, LOG_COOKIE_TAG) != null)
				{
					// Assigned without posting. Subscribers learn this state from
					// produceLoginState when they register.
					mCurrentState = LoginProgressState.LOGGED;
				}else
				{
					// Runs on the single-thread executor. LOGGING and the final state arrive
					// through the callbacks.
					login(mUsername, mPassword);
				}
			}else
			{
				// Both credentials are required. If either is missing, both are wiped along with
				// the session cookie.
				setCurrentState(LoginProgressState.UNLOGGED);
				clearLogin();
			}
		}
		CookieSyncManager.createInstance(c);
	}
	
	private static final Bus BUS =new Bus();
	
	/**
	 * Crea la instancia única si no existe todavía.
	 * Este método trabaja con el contexto de la aplicación
	 */
	public static void createInstance()
	{
		// Double-checked creation: the outer check avoids taking the class lock once the instance
		// exists.
		if (INSTANCE == null)
		{
			synchronized (LoginManager.class) 
			{
				if (INSTANCE == null)
				{
					INSTANCE = new LoginManager(newsApp.getInstance());
					// Registering the instance enables its @Produce method, so each new subscriber
					// receives the current state as soon as it registers.
					BUS.register(INSTANCE);
				}
			}
		}
	}
	
	/**
	 * Realizar el registro de la clase
	 * para recibir los eventos.
	 * Automáticamente, obtiene el contexto
	 * de la aplicación para hacer el registro
	 * en el {@link Bus} estático. Para cada llamada
	 * al registro de esta clase, debe realizarse 
	 * su "desregistro" con el método
	 * {@link LoginManager#unregister(Object)}
	 * @param o La clase donde están definidos los métodos para recibir 
	 * el evento {@link LoginEvent}.
	 */
	public static void register(Object o)
	{
		// Creating first guarantees the producer is on the bus, so o immediately gets a LoginEvent
		// with the current state.
		createInstance();
		BUS.register(o);
	}
	
	/**
	 * Realizar el desregistro de una clase
	 * previamente registrada con el método
	 * {@link LoginManager#register(Object)}.
	 * Automáticamente, obtiene el contexto
	 * de la aplicación para realizar el desregistro
	 * en el {@link Bus} estático. Es obligado
	 * realizar el desregistro de la clase para
	 * no dejar memory leaks en la aplicación.
	 */
	public static void unregister(Object o)
	{
		createInstance();
		BUS.unregister(o);
	}



	private void setCurrentState(LoginProgressState _state)
	{
		// Only real changes post an event. Setting the same state twice posts nothing.
		if(_state != mCurrentState)
		{
			mCurrentState = _state;
			final LoginEvent result = new LoginEvent();
			result.mCurrentState = mCurrentState;
			result.mUsername = mUsername;
			result.mServerMessage = mMessage;
			
			// An Otto Bus built with new Bus() only accepts posts on the main thread, so posts
			// from the executor thread are moved to the main looper.
			if (Looper.myLooper() == Looper.getMainLooper())
				BUS.post(result);
			else
			{
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable()
				{
					@Override
					public void run() 
					{
						BUS.post(result);
					}
				});
			}
		}
	}

	/**
	 * Builds a snapshot without posting it. Otto calls this for every new LoginEvent subscriber.
	 */
	@Produce public LoginEvent produceLoginState()
	{
		LoginEvent result = new LoginEvent();
		result.mCurrentState = mCurrentState;
		result.mUsername = mUsername;
		result.mServerMessage = mMessage;
		return result;
	}
	
	/********************************************************************************************************
	 * LOGIN Methods																					 	*
	 ********************************************************************************************************/
	public enum LoginMethod
	{
		POST,GET
	};

	/**
	 * Deletes only the session cookie and leaves other cookies in place. Clearing the preferences,
	 * which exist only with a login URL, removes both stored credentials.
	 */
	private void clearLogin()
	{
		Cookie logCookie = CookieStoreUtils.getCookie(mCookieStore, LOG_COOKIE_TAG);
		if(logCookie != null)
		{
			mCookieStore.deleteCookie(logCookie);
		}
		mMessage = null; 
		mPassword = null;
		mUsername = null;
		if (mPreferences != null)
			mPreferences.clear();
	}

	/**
	 * Realizar el logueo de usuario en el sistema proporcionado
	 * por el servidor, lo que establece las cookies necesarias
	 * al {@link DefaultHttpClient} usado por parte de la API.
	 * 
	 * */
	private void login(String user, String pass)
	{
		// The flag is raised before queuing, so getHttpClient callers wait until onLoginFinished
		// lowers it.
		setRequestingCookies(true);
		mThreadExecutor.execute(new LoginRunnable(user, pass, mUrl, mMethod, mCookieStore, this));
		
	}


	@Override
	public void onLoginStarted() 
	{
		setCurrentState(LoginProgressState.LOGGING);
	}

	@Override
	public void onLoginFinished(LoginRunnable loginRunnable, LoginProgressState resultState, String message) 
	{

		// On failure, UNLOGGED is posted before clearLogin runs, so that event still carries the
		// server message. clearLogin then drops it.
		mMessage = loginRunnable.getMessage();
		if(resultState == LoginProgressState.LOGGED)
		{
			// Credentials are taken from the runnable and persisted only after a LOGGED result.
			mUsername = loginRunnable.getUsername();
			mPassword = loginRunnable.getPassword();
			
			// Guardamos las credenciales en las preferencias encriptadas (SharedPreferences)
			mPreferences.put(USER_PARAM_NAME, mUsername);
			mPreferences.put(PASSWORD_PARAM_NAME, mPassword);
			
			setCurrentState(LoginProgressState.LOGGED);
		}else
		{
			setCurrentState(LoginProgressState.UNLOGGED);
			clearLogin();
		}
		
		//Liberamos a los hilos que esperan el cliente http
		setRequestingCookies(false);
		
		// If several cookies share the name, the last one found is used.
		Cookie logCookie = null;
		for (Cookie cookie : mCookieStore.getCookies())
		{
			if (cookie.getName().equals(LOG_COOKIE_TAG))
				logCookie = cookie;
		}
		if(logCookie != null)
		{
			CookieStoreUtils.syncCookieToApp(ConfigManager.getLoginUrl(), LoginManager.getHttpClient(), logCookie);
		}
	}

	/**
	 * Realiza el "desloguear" al usuario, eliminando la cookie
	 * de sesión, las credenciales guardadas y las cookies de la app.
	 * Siempre será posible usar el método
	 * doLogin(String,String) para loguearnos con otro usuario
	 */
	private void logout()
	{
		// UNLOGGED is posted before clearLogin, so the event still carries the username. All app
		// cookies are removed, not only the session one.
		setCurrentState(LoginProgressState.UNLOGGED);
		clearLogin();
		CookieStoreUtils.removeAllCookiesFromApp();
	}
	
	public static void doLogout()
	{
		// Requires an existing instance, created by createInstance or register. The same applies
		// to doUpdate and doLogin.
		INSTANCE.logout();
	}

	@Override
	public void onLogout() 
	{
		clearLogin();
	}

	private void update()
	{
		// Refreshes only when logged and a refresh URL is configured. Otherwise nothing is queued
		// and callers of getHttpClient are not held.
		if(mCurrentState == LoginProgressState.LOGGED &&
				mRefreshUrl != null)
		{
			setRequestingCookies(true);
			mThreadExecutor.execute(new UpdateRunnable(mRefreshUrl, mCookieStore, this));
		}
	}
	
	public static void doUpdate()
	{
		INSTANCE.update();
	}
	
	/********************************************************************************************************
	 * Getters																							 	*
	 ********************************************************************************************************/
	
	public LoginProgressState getmCurrentState() {
		return mCurrentState;
	}
	
	/********************************************************************************************************
	 * Reguest update Cookie																			 	*
	 ********************************************************************************************************/
	
	private ReentrantLock lock = new ReentrantLock(false);
	private Condition isOnRequest = lock.newCondition();
	// Volatile: raised without the lock, read under it by other threads.
	private volatile boolean isRequestingCookies = false;
	
	/**
	 * Setea globalmente que se están pidiendo cookies (para requestear)
	 */
	private void setRequestingCookies(boolean connecting)
	{
		if(!connecting)
		{
			lock.lock();
			try
			{
				isRequestingCookies = false;
				// Every waiting caller is released, not only one.
				isOnRequest.signalAll();
			}finally
			{
				lock.unlock();
			}		
		}else 
			isRequestingCookies = true;
	}
	
	private DefaultHttpClient getHttpClientAfterUpdate()
	{
		lock.lock();
		try
		{
			// Waits while a login or refresh is in flight. The loop re-checks the flag after every
			// wake-up.
			while(isRequestingCookies)
			{
				isOnRequest.await();
			}
			
		}catch(InterruptedException e)
		{
			isOnRequest.signal();
		}finally
		{
			lock.unlock();
			// A new client is built on each call, all sharing the same persistent cookie store.
			DefaultHttpClient client = new DefaultHttpClient();
			client.setCookieStore(INSTANCE.mCookieStore);
			return client;
		}
	}
	
	/********************************************************************************************************
	 * STATIC Methods 	 - Accesos estáticos															 	*
	 * 																										*
	 ********************************************************************************************************/

	public static void doLogin(String username, String password)
	{
		INSTANCE.login(username, password);
	}
	
	/**
	 * <p>Se devuelve un cliente http adecuado al login actual, ya estemos logueados
	 * o no. Por defecto, se esperará a que el hilo de actualización se complete
	 * antes de crear el cliente, por lo que las peticiones se ralentizarán si 
	 * se llama a este método en pleno proceso de login</p>
	 * @return {@link DefaultHttpClient} adaptado al loggeo necesario
	 */
	public static DefaultHttpClient getHttpClient()
	{
		
			return INSTANCE.getHttpClientAfterUpdate();
	}

	@Override
	public void onUpdateFinished() 
	{
		// Releases waiting callers whatever the outcome of the refresh.
		setRequestingCookies(false);
	}
	
}
