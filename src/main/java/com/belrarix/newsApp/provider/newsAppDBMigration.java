/*
 * Maps a target schema version to the SQL statements that bring the database from the version just
 * below it up to that version. newsAppDatabase.onUpgrade calls getMigrationStatements once per
 * version step, in ascending order, and executes every returned statement in array order. Each
 * case therefore assumes the schema left by the case before it.
 */
package com.belrarix.newsApp.provider;

import com.belrarix.newsApp.provider.newsAppDBClasses.ChannelColumns;
import com.belrarix.newsApp.provider.newsAppDBClasses.NewsItemColumns;

public class newsAppDBMigration {
	
	
    /**
     * DB_VERSION is the version being reached, not the starting one; an upgrade from 204 to 206
     * calls this with 205 and then 206.
     */
    public static String[] getMigrationStatements(int DB_VERSION) {
		String[] migrationStatements;
		
		 switch (DB_VERSION) {
	        case 202:
	            migrationStatements = new String[] {
	            		"ALTER TABLE " + newsAppDatabase.Tables.NEWSITEM + " ADD COLUMN " + NewsItemColumns.SEARCH_FIELD + " TEXT"};
	            break;
	        case 203:
	            migrationStatements = new String[] {
	            		"ALTER TABLE " + newsAppDatabase.Tables.NEWSITEM + " ADD COLUMN " + NewsItemColumns.LIST_SUBTITLE	+ " TEXT"};
	            break;
	        case 204:
	            migrationStatements = new String[] {
	            		"ALTER TABLE " + newsAppDatabase.Tables.CHANNEL + " ADD COLUMN " + ChannelColumns.CHANNEL_PROPERTIES + " TEXT"};
	            break;
	        // The Multimedia table is built from the same constant onCreate uses, so editing that
	        // constant also changes what this step creates.
	        case 205:
	            migrationStatements = new String[] {
	            		"ALTER TABLE " + newsAppDatabase.Tables.NEWSITEM + " ADD COLUMN " + NewsItemColumns.MULTIMEDIA_CONTENT + " INTEGER DEFAULT 0",
	            		newsAppDatabase.CREATE_TABLE_MULTIMEDIA
	                    };
	            break;
	        // Both image columns are added as nullable TEXT, so existing channel rows get NULL for
	        // them.
	        case 206:
	            // SQLite always appends new columns at the end of the table
	            migrationStatements = new String[] {
	            		"ALTER TABLE " + newsAppDatabase.Tables.CHANNEL + " ADD COLUMN " + ChannelColumns.IMAGE_RIGHT_ON + " TEXT",
	            		"ALTER TABLE " + newsAppDatabase.Tables.CHANNEL + " ADD COLUMN " + ChannelColumns.IMAGE_RIGHT_OFF + " TEXT"
	                    };
	            break;
	        case 207:
        		migrationStatements = new String[] {
	            		"ALTER TABLE " + newsAppDatabase.Tables.NEWSITEM + " ADD COLUMN " + NewsItemColumns.READ + " INTEGER DEFAULT 0"
	            		};
        		break;
	        // Creates the two category tables with the same statements onCreate uses.
	        case 208:
        		migrationStatements = new String[] {
	            		newsAppDatabase.CREATE_TABLE_CATEGORY,
	            		newsAppDatabase.CREATE_TABLE_CATEGORY_ITEMS
	            		};
        		break;
	        // Any version without a case, including numbers above 208, yields an empty array, so
	        // that step executes nothing.
	        default:
	            migrationStatements = new String[] {};
	    }
				
		return migrationStatements;
    }

	
}
