package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

/**
 * The English (EN) text of one bubble, under the key "text". Null when the key is absent.
 */
public class EN{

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
			"EN{" + 
			"text = '" + text + '\'' + 
			"}";
		}
}
