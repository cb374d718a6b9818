/*
 * Picks the Section reader for a data source; only an NSArray is accepted.
 */
package com.belrarix.newsApp.classes.dao;

import com.dd.plist.NSArray;
import com.belrarix.newsApp.classes.Section;

public abstract class SectionDao {
	
	protected SectionDao() {
		
	}
	
	public static SectionDao newInstance(Object dataSource) {
		 if(dataSource instanceof NSArray){
				return new SectionPlistDao((NSArray)dataSource);
			}else{
				// A null source never reaches this message cleanly: calling getClass on null
				// throws NullPointerException.
				throw new IllegalArgumentException("Data source not recognized: "+dataSource.getClass().getSimpleName());
			}
	}

	public abstract Section[] findAllSections();

}
