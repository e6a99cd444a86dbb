/*
 * Gson binding for an include object that a Comic or a BubbleItem may carry. It keeps the JSON
 * keys "loadOn" and "schemaLocation" as raw strings, with no parsing or checking.
 */
package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

public class Include{

	@SerializedName("loadOn")
	private String loadOn;

	@SerializedName("schemaLocation")
	private String schemaLocation;

	public void setLoadOn(String loadOn){
		this.loadOn = loadOn;
	}

	public String getLoadOn(){
		return loadOn;
	}

	public void setSchemaLocation(String schemaLocation){
		this.schemaLocation = schemaLocation;
	}

	public String getSchemaLocation(){
		return schemaLocation;
	}

	@Override
 	public String toString(){
		return 
			"Include{" + 
			"loadOn = '" + loadOn + '\'' + 
			",schemaLocation = '" + schemaLocation + '\'' + 
			"}";
		}
}
