package com.belrarix.newsApp.classes.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.belrarix.newsApp.provider.newsAppProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Esta clase se encarga de manejar las distintas operaciones disponibles
 * sobre una base de datos, desde la cual se puede acceder y editar los
 * datos necesarios para acceder a los diferentes {@link Channel}.
 */
public class ChannelDBDao extends ChannelDao {
	
	private ContentResolver mResolver;
	/**
	 * Constructor de la clase que crea una instancia de ChannelDBDao
	 * <p/>
	 * @param contentResolver : un {@link ContentResolver} de la aplicacion
	 * <p/>
	 * @see {@link ChannelDao#newInstance(Object)}
	 */
	ChannelDBDao(ContentResolver contentResolver) {
		mResolver=contentResolver;
	}
	
	@Override
	public Channel findById(int id){
		Channel res=null;

		Cursor c=mResolver.query(newsAppDBClasses.ChannelDB.CONTENT_URI, null, "_id=?",new String[]{String.valueOf(id)}, null);		
		if(c!=null){
			if(c.moveToFirst()){
				if(c.getCount()>1) throw new IllegalStateException("No puede haber dos Channels con el mismo id.");				
			}
			// cursor2Channels returns an empty array when there are no rows, so the length check
			// covers the no-match case.
			Channel[] channels=cursor2Channels(c);
			if(channels.length>0) res=channels[0];
		}
		return res;
	}
	
	@Override
	public Channel[] findAllChannels(){
		Cursor c= mResolver.query(newsAppDBClasses.ChannelDB.CONTENT_URI, null, null, null, null);
		return cursor2Channels(c);
	}

	/** 
	 * Recupera mediante {@link Cursor} todos los {@link Channel activados} almacenados en la base de datos
	 * <p/>
	 * @return un Array de todos aquellos canales que hayan sido descargados activados,
	 * con todos lo campos necesarios almacenados en la base de datos.
	 * <p/>
	 * @see {@link #findAllChannels()}
	 * @see {@link Channel}
	 */
	@Override
	public Channel[] findAllEnabledChannels(){
		// The enable column holds 1 for enabled, matching the 1/0 value written by save.
		Cursor c= mResolver.query(newsAppDBClasses.ChannelDB.CONTENT_URI, null, "enable=1", null, null);
		return cursor2Channels(c);
	}
	
	/**
	 * With enable false the enable condition is dropped, so every channel of the list comes back,
	 * enabled or not. Either way rows are ordered by _id ascending.
	 */
	@Override
	public Channel[] findChannelsOnList(String listName, boolean enable) {
		Cursor c;
		
		if(enable){
			c= mResolver.query(newsAppDBClasses.ChannelDB.CONTENT_URI, null, "listname=? AND enable=1", new String[]{listName},"_id asc");
		}else{
			c= mResolver.query(newsAppDBClasses.ChannelDB.CONTENT_URI, null, "listname=?", new String[]{listName},"_id asc");
		}
		
		return cursor2Channels(c);
		 
	}
	
	/**
	 * Turns every row into a Channel. Returns null when there is no cursor and an empty array when
	 * there are no rows. Column indexes are looked up by name once, before the loop. The cursor is
	 * closed here only when it held at least one row.
	 */
	private Channel[] cursor2Channels(Cursor c){
		Channel[] result=null;
		if(c!=null){
			result=new Channel[c.getCount()];
			if (c.moveToFirst()){
				int i=0;

				int idIndex=c.getColumnIndex("_id");
				int idName=c.getColumnIndex("name");
				int idListName=c.getColumnIndex("listname");
				int idFeedType=c.getColumnIndex("feedType");
				int idData=c.getColumnIndex("data");
				int idEnable=c.getColumnIndex("enable");
				int idImageLeftOn=c.getColumnIndex("image_on");
				int idImageLeftOff=c.getColumnIndex("image_off");
				int idImageRightOn=c.getColumnIndex("image_right_on");
				int idImageRightOff=c.getColumnIndex("image_right_off");
				int idChannelProperties=c.getColumnIndex("channel_properties");
				do{
					Channel channel=new Channel();
					channel.setId(c.getInt(idIndex));
					channel.setName(c.getString(idName));
					channel.setListName(c.getString(idListName));
					channel.setFeedType(c.getInt(idFeedType));
					channel.setUrl(c.getString(idData));
					// Only a stored 1 reads as enabled; any other value reads as disabled.
					channel.setEnable(c.getInt(idEnable)==1);
					channel.setOnDrawableLeftName(c.getString(idImageLeftOn));
					channel.setOffDrawableLeftName(c.getString(idImageLeftOff));
					channel.setOnDrawableRightName(c.getString(idImageRightOn));
					channel.setOffDrawableRightName(c.getString(idImageRightOff));
					channel.setChannelProperties(c.getString(idChannelProperties));
					result[i++]=channel;
				}while(c.moveToNext());
				c.close();
			}
		}
		
		return result;
	}
	
	/**
	 * No selection is given, so every channel row is deleted.
	 */
	private void removeAll(){
		mResolver.delete(newsAppDBClasses.ChannelDB.CONTENT_URI, null, null);
	}
	
	/**
	 * Builds one update per channel, addressed by its row uri, and applies them all in a single
	 * batch; an empty array writes nothing. After the batch, channels[i] takes the id parsed from
	 * the uri of operation i (update results carry a count, no uri). If the batch throws, the error
	 * is only printed and the ids are left as they were.
	 */
	@Override
	public void save(Channel[] channels) {
		if (channels.length>0) {
			ArrayList<ContentProviderOperation> operations=new ArrayList<ContentProviderOperation>();
			for (Channel channel : channels) {
				ContentProviderOperation.Builder op=ContentProviderOperation.newUpdate(newsAppDBClasses.ChannelDB.buildChannelUri(""+channel.getId()));
				op.withValue("name", channel.getName());
				op.withValue("listname", channel.getListName());
				op.withValue("feedType", channel.getFeedType());
				op.withValue("data", channel.getUrl());
				// Stored as 1/0 so the enable=1 filters in the queries match it.
				op.withValue("enable", (channel.isEnable()? 1 : 0));
				op.withValue("image_on", channel.getOnDrawableLeftName());
				op.withValue("image_off", channel.getOffDrawableLeftName());
				op.withValue("image_right_on", channel.getOnDrawableRightName());
				op.withValue("image_right_off", channel.getOffDrawableRightName());
				op.withValue("channel_properties", channel.getChannelProperties());
				operations.add(op.build());
			}	
			
			ContentProviderResult[] results=null;
			try {
				results=mResolver.applyBatch(newsAppProvider.CONTENT_AUTHORITY, operations);
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	
			if (results!=null) {
				for (int i = 0; i < channels.length; i++) {
					channels[i].setId(Integer.parseInt(newsAppDBClasses.ChannelDB.getChannelId(operations.get(i).getUri())));
				}
			}
		}
	}

	/**
	 * Pairs ids[i] with enableStates[i]. The loop runs over enableStates, so ids needs at least
	 * that many entries or an ArrayIndexOutOfBoundsException is thrown. Each row is addressed by
	 * its own URI. Batch errors are printed, not rethrown.
	 */
	@Override
	public void updateEnableForChannelsId(int[] ids, boolean[] enableStates) {
		ArrayList<ContentProviderOperation> operations=new ArrayList<ContentProviderOperation>();
		for (int i = 0, len = enableStates.length; i < len; i++) {
			ContentProviderOperation.Builder op=ContentProviderOperation.newUpdate(newsAppDBClasses.ChannelDB.buildChannelUri(""+ids[i]));
			op.withValue("enable", enableStates[i]);
			operations.add(op.build());
		}
		
		try {
			mResolver.applyBatch(newsAppProvider.CONTENT_AUTHORITY, operations);
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}
		
	/**
	 * Compara la lista de Channel originales con la nueva que se va a insertar/actualizar en la base de datos
	 * <p/>
	 * @param newChannels : un Array con los nuevos Channels a actualizar/insertar en la base de datos
	 * <p/>
	 * @return <b><i>true</i></b> si alguno de los elementos difiere.
	 * <b><i>false</i></b> si ambas listas son iguales.
	 */
	@Override
	public boolean insertOrUpdate(Channel[] newChannels) {
		// Stored data counts as unchanged only when there is exactly one more stored channel than
		// new ones and every new channel matches a stored one by name, url and list name. For
		// example, 5 stored and 4 new that all match means nothing is written and false is
		// returned. With 4 stored and 4 new the data is rebuilt.
		Channel[] oldChannels=findAllChannels();

		boolean matched=false;
		if(oldChannels!=null && oldChannels.length==newChannels.length+1){
			matched=true;
			
			//Recorro todos los nuevos y me fijo que existan todos en el viejo, contemplando que puede haber un elemento de mas en el viejo.
			for(Channel newChannel:newChannels){
				boolean founded=false;
				for(Channel oldChannel:oldChannels){
					// TextUtils.equals treats two nulls as equal, so channels with a null field
					// can still match.
					if(TextUtils.equals(newChannel.getName(), oldChannel.getName())
							&& TextUtils.equals(newChannel.getUrl(), oldChannel.getUrl())
							&& TextUtils.equals(newChannel.getListName(), oldChannel.getListName())){
						founded=true;
						break;
					}
				}
				if(founded==false){
					matched=false;
					break;
				}
			}
		}
		
		// News and media rows are cleared together with the channels, so none stay tied to the
		// deleted channel rows. Then the new channels are inserted and true is returned.
		if (matched==false) {
			NewsItemDao.removeAll(mResolver);
			MediaItemDao.removeAll(mResolver);
			removeAll();
			insert(newChannels);
		}
		
		return !matched;
	}
	
	/**
	 * Inserta los nuevos {@link Channel} en la base de datos, agrupados por lista.
	 */
	private void insert(Channel[] channels){
		// LinkedHashMap keeps lists in the order they first appear and keeps input order inside
		// each list, so each list's inserts are contiguous. For example, A1, B1, A2 are inserted
		// as A1, A2, B1.
		LinkedHashMap<String, ArrayList<Channel>> channelsMap=new LinkedHashMap<String, ArrayList<Channel>>();
		//Primero lo separo por listas
		for (Channel channel : channels) {
			String listName=channel.getListName();
			if(!channelsMap.containsKey(listName)) channelsMap.put(listName, new ArrayList<Channel>());
			channelsMap.get(listName).add(channel);
		}
		
		ArrayList<ContentProviderOperation> operations=new ArrayList<ContentProviderOperation>();
		for (String listName : channelsMap.keySet()) {
			ArrayList<Channel> channelForList=channelsMap.get(listName);
			for (Channel c : channelForList) {				
				ContentProviderOperation.Builder op=ContentProviderOperation.newInsert(newsAppDBClasses.ChannelDB.CONTENT_URI);				
				op.withValue("listname",c.getListName());
				op.withValue("name",c.getName());
				op.withValue("image_on",c.getOnDrawableLeftName());
				op.withValue("image_off",c.getOffDrawableLeftName());
				op.withValue("image_right_on",c.getOnDrawableRightName());
				op.withValue("image_right_off",c.getOffDrawableRightName());
				op.withValue("channel_properties",c.getChannelProperties());
				op.withValue("data",c.getUrl());
				op.withValue("enable",c.isEnable());
				op.withValue("feedType",c.getFeedType());
				operations.add(op.build());
			}
		}
		// All inserts go in one batch; if it throws, the error is only printed.
		try {
			mResolver.applyBatch(newsAppProvider.CONTENT_AUTHORITY, operations);
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
