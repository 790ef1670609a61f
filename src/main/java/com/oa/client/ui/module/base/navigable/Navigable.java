/*
 * Contract between a navigable fragment and its host: the host receives Calls with extras and is
 * told when an item fragment has loaded.
 */
package com.oa.client.ui.module.base.navigable;

import android.os.Bundle;

public interface Navigable{
	
	public OANavigableBaseFragment getInstance();
	
	public void notifyCall(Calls call, Bundle extras);
	
	public void onItemLoaded(OANavigableItemBaseFragment item);

	public static enum Calls{
		MODULE_LOADED,
		OPEN_DETAIL,
		FILTER("com.octopusapps_calls_filter_key"),
		DO("com.octopusapps_calls_do_key"),
		GOTO("com.octopusapps_calls_goto_key"),
		REFRESH("com.octopusapps_calls_refresh"),
		LOAD_NEXT("com.octopusapps_calls_load_next");
		
		public String key;
		/**
		 * MODULE_LOADED and OPEN_DETAIL use this constructor, so their key stays null.
		 */
		Calls(){}
		Calls(String key){
			this.key = key;
		}
	}
}
