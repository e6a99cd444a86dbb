package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

/**
 * The Spanish (ES) text of one bubble, under the key "text". Null when the key is absent.
 */
public class ES{

	@SerializedName("text")
	private String text;

	public void setText(String text){
		this.text = text;
	}

	public String getText(){
		return text;
	}

	@Override
 	public String toString(){
		return 
			"ES{" + 
			"text = '" + text + '\'' + 
			"}";
		}
}
