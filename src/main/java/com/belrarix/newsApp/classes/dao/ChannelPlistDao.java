package com.belrarix.newsApp.classes.dao;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.belrarix.newsApp.ConfigManager;
import com.belrarix.newsApp.classes.Channel;

/**
 * Esta clase se encarga de manejar las distintas operaciones disponibles
 * sobre una propertyList/plist, desde la cual se puede acceder y editar los
 * datos necesarios para acceder a los diferentes {@link Channel}.
 */
public class ChannelPlistDao extends ChannelDao {

	/**
	 * Read-only source: only findAllChannels is implemented and every other operation throws
	 * UnsupportedOperationException.
	 */
	NSArray mArray;
	
	ChannelPlistDao(NSArray array) {
		mArray=array;
	}

	/**
	 * No se puede acceder a los channels por id en una propertyList.
	 */
	@Override
	public Channel findById(int id) {
		throw new UnsupportedOperationException();
	}

	/**
	 * No se puede acceder a los channels activados en una propertyList.
	 */
	@Override
	public Channel[] findAllEnabledChannels() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Obtiene todos los channels de una propertyList y los convierte en un Array de Channels
	 */
	@Override
	public Channel[] findAllChannels() {
		// Each entry must be an NSDictionary holding name, url, the four image keys, enable,
		// feed_type and channel_properties. A missing key throws NullPointerException and a wrong
		// type throws ClassCastException. Id and list name are left unset.
		Channel[] result=null;
		if(mArray!=null){
			result= new Channel[mArray.count()];
			int i=0;
			for (int size=mArray.count();i<size;i++) {
				NSDictionary cDict=(NSDictionary)mArray.objectAtIndex(i);
				Channel c=new Channel();
				c.setName(cDict.get("name").toString());
				c.setUrl(cDict.get("url").toString());
				c.setOnDrawableLeftName(cDict.get("image_on").toString());
				c.setOffDrawableLeftName(cDict.get("image_off").toString());
				c.setOnDrawableRightName(cDict.get("image_right_on").toString());
				c.setOffDrawableRightName(cDict.get("image_right_off").toString());
				c.setEnable(((NSNumber)cDict.get("enable")).boolValue());
				c.setFeedType(((NSNumber)cDict.get("feed_type")).intValue());
				NSDictionary channelStyle = this.getChannelStyle(cDict);
				String channelProperties;
				// When the style has neither a highlighted image nor a highlighted colour, and the
				// side menu config gives a highlighted image, the side menu item images are copied
				// into the channel properties. A null style goes to the else branch. A style
				// missing either key throws NullPointerException.
				if(channelStyle != null && channelStyle.get("item_bg_img_on").toString().length() == 0 && channelStyle.get("item_bg_color_on").toString().length() == 0  && ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU, "lateral_menu_list_item_bg_img_highlighted").length() > 0){
					NSDictionary temp = (NSDictionary) cDict.get("channel_properties");
					// put changes the dictionary held inside mArray, so later reads of the same
					// array see the added keys.
					temp.put("item_bg_img_on", ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU,"lateral_menu_list_item_bg_img_highlighted"));
					temp.put("item_bg_img_off", ConfigManager.getString(ConfigManager.CONFIG_TYPE.SIDE_MENU,"lateral_menu_list_item_bg_img"));
					
					channelProperties = temp.toXMLPropertyList();
				}else{
					channelProperties = cDict.get("channel_properties").toXMLPropertyList();
				}
				
				c.setChannelProperties(channelProperties);
				
				result[i]=c;
			}
		}
		return result;
	}

	/**
	 * No se pueden guardar los channels obtenidos en una propertyList.
	 */
	@Override
	public void save(Channel[] channels) {
		throw new UnsupportedOperationException();
	}

	/**
	 * No se puede actualizar el estado de un channel en una propertyList.
	 */
	@Override
	public void updateEnableForChannelsId(int[] ids, boolean[] enableStates) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * No se puede buscar channels por su listName en una propertyList.
	 */
	@Override
	public Channel[] findChannelsOnList(String listName, boolean enable) {
		throw new UnsupportedOperationException();
	}

	/**
	 * No se puede comparar e insertar un nuevo Channel en una propertyList.
	 */
	@Override
	public boolean insertOrUpdate(Channel[] newChannels) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns null when channel_properties has no "style" entry. A missing channel_properties
	 * throws NullPointerException.
	 */
	private NSDictionary getChannelStyle(NSDictionary cDict){
		NSDictionary dict = (NSDictionary) cDict.get("channel_properties");
		return (NSDictionary) dict.get("style");
	}
}
