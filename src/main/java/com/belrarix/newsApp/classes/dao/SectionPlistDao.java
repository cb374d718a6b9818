/*
 * Builds one Section per plist dictionary, in array order, setting only its name.
 */
package com.belrarix.newsApp.classes.dao;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.belrarix.newsApp.classes.Section;

public class SectionPlistDao extends SectionDao {

	NSArray mArray;
	
	SectionPlistDao(NSArray array) {
		mArray=array;
	}
	
	@Override
	public Section[] findAllSections() {
		Section[] result=null;
		// A null array gives null, not an empty array.
		if(mArray!=null){
			result= new Section[mArray.count()];
			int i=0;
			for (int size=mArray.count();i<size;i++) {
				// Each element must be an NSDictionary holding a "name" key, or the cast or
				// toString fails.
				NSDictionary cDict=(NSDictionary)mArray.objectAtIndex(i);
				Section c=new Section(true);
				c.setName(cDict.get("name").toString());
				result[i]=c;
			}
		}
		return result;
	}

}
