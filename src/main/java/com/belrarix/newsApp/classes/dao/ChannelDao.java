package com.belrarix.newsApp.classes.dao;

import android.content.ContentResolver;

import com.dd.plist.NSArray;
import com.belrarix.newsApp.classes.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Esta clase define las diferentes operaciones que se puede hacer desde cualquier fuente de datos contenedora de un {@link Channel}
 * 
 * @see {@link ChannelPlistDao}
 * @see {@link ChannelDBDao}
 * @see {@link Channel}
 */
public abstract class ChannelDao {

	protected ChannelDao() {
		
	}
	
	/**
	 * Obtiene la implementacion de ChannelDao segun el origen
	 * <p/>
	 * @param dataSource : un Object donde se almacena un ChannelDao
	 */
	public static ChannelDao newInstance(Object dataSource) {
		// A ContentResolver gives the database implementation and an NSArray gives the plist one.
		// Any other type throws IllegalArgumentException. A null source throws
		// NullPointerException while the message is built.
		if (dataSource instanceof ContentResolver) {
			return new ChannelDBDao((ContentResolver)dataSource);
		} else if(dataSource instanceof NSArray) {
			return new ChannelPlistDao((NSArray)dataSource);
		}
		
		throw new IllegalArgumentException("Data source not recognized: "+dataSource.getClass().getSimpleName());
	}

	/**
	 * Obtiene Channels desde el datasource, agrupados por ListName
	 * <p/>
	 * @param onlyEnabled : un Boleano que indica si retornar los channels en una lista desactivados
	 * <p/>
	 * @return un HashMap con un String referenciante a la lista, y un ArrayList con todos los Channels a los cuales apunta
	 * <p/>
	 * @see {@link #findAllEnabledChannels()}
	 * @see {@link #findAllChannels()}
	 */
	public HashMap<String, ArrayList<Channel>> findChannelsGroupedByList(boolean onlyEnabled){
		// Stays null when the source returns null. The LinkedHashMap keeps lists in the order they
		// first appear and channels in source order. With onlyEnabled true, the plist
		// implementation throws UnsupportedOperationException.
		HashMap<String,ArrayList<Channel>> result=null;
		Channel[] channels;
		
		if(onlyEnabled){
			channels = findAllEnabledChannels();
		}else{
			channels = findAllChannels();
		}
		
		if(channels!=null){
			result=new LinkedHashMap<String,ArrayList<Channel>>();
			for (Channel channel : channels) {
				// A null list name is kept as a key of its own.
				ArrayList<Channel> list=result.get(channel.getListName());
				if(list==null){
					list=new ArrayList<Channel>();
					result.put(channel.getListName(), list);
				}
				list.add(channel);
			}
		}
		
		return result;
	}
	
	/**
	 * Obtiene Channels desde el datasource por el Id que se pase de referencia
	 * <p/>
	 * @param id : el id del {@link Channel} que se quiere el datasource
	 * <p/>
	 * @return el channel en si mismo si existe en el datasource
	 */
	public abstract Channel findById(int id);
	
	/**
	 * Obtiene Channels desde el datasource activados
	 * <p/>
	 * @return los channels activados
	 * <p/>
	 * @see {@link Channel#isEnable()}	 
	 */
	public abstract Channel[] findAllEnabledChannels();
	
	/**
	 * Obtiene todos los Channels desde el datasource
	 * <p/>
	 * @return todos los channels del datasource
	 */
	public abstract Channel[] findAllChannels();
	
	/**
	 * Actualiza un array de {@link Channel} en el datasource.
	 * <p/>
	 * @param channels : los nuevos channels a escribir en el datasource
	 */
	public abstract void save(Channel[] channels);
	
	/**
	 * Sets the enable flag of ids[i] to enableStates[i]; both arrays are read by the same index.
	 */
	public abstract void updateEnableForChannelsId(int[] ids, boolean[] enableStates);

	/**
	 * Obtiene todos los Channels pertenecientes a una List
	 * <p/>
	 * @param listName : el nombre de la lista
	 * <p/>
	 * @param enable : Indica si estan activados o no
	 * <p/>
	 * @return un array de Channels perteneciente a la lista
	 * <p/>
	 * @see {@link #findChannelsGroupedByList(boolean)}
	 */
	public abstract Channel[] findChannelsOnList(String listName, boolean enable);

	/**
	 * Guarda un array de Channel en el datasource
	 * <p/>
	 * @param newChannels : los channels a guardar en el datasource
	 * <p/>
	 * @see {@link Channel}
	 */
	public abstract boolean insertOrUpdate(Channel[] newChannels);

}
