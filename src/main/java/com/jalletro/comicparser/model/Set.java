/*
 * Gson binding for the set object a Comic may carry, holding "uppercase", "readingVelocity" and
 * "content" as strings. Because the class name matches java.util.Set, code that uses both must
 * qualify one of them.
 */
package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

public class Set{

	/**
	 * Kept as a string, not a boolean, so callers must interpret its text themselves.
	 */
	@SerializedName("uppercase")
	private String uppercase;

	@SerializedName("readingVelocity")
	private String readingVelocity;

	@SerializedName("content")
	private String content;

	public void setUppercase(String uppercase){
		this.uppercase = uppercase;
	}

	public String getUppercase(){
		return uppercase;
	}

	public void setReadingVelocity(String readingVelocity){
		this.readingVelocity = readingVelocity;
	}

	public String getReadingVelocity(){
		return readingVelocity;
	}

	public void setContent(String content){
		this.content = content;
	}

	public String getContent(){
		return content;
	}

	@Override
 	public String toString(){
		return 
			"Set{" + 
			"uppercase = '" + uppercase + '\'' + 
			",readingVelocity = '" + readingVelocity + '\'' + 
			",content = '" + content + '\'' + 
			"}";
		}
}
