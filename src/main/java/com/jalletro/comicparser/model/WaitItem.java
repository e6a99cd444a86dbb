/*
 * Gson binding for one entry of a wait list in Comic, FrameItem or BubbleItem.
 */
package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

public class WaitItem{

	/**
	 * "for" is a Java keyword, so the field takes another name and the annotation maps it back.
	 */
	@SerializedName("for")
	private String jsonMemberFor;

	public void setJsonMemberFor(String jsonMemberFor){
		this.jsonMemberFor = jsonMemberFor;
	}

	public String getJsonMemberFor(){
		return jsonMemberFor;
	}

	@Override
 	public String toString(){
		return 
			"WaitItem{" + 
			"for = '" + jsonMemberFor + '\'' + 
			"}";
		}
}
