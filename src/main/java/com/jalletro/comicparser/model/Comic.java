/*
 * Gson binding for the object under Response's "document" key, the root of a parsed comic. Its
 * sheet list leads down through SheetItem and FrameItem to BubbleItem, and it also carries an
 * Include, a Set and a list of WaitItem. Fields whose keys are absent from the JSON stay null.
 */
package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Comic{

	@SerializedName("include")
	private Include include;

	@SerializedName("wait")
	private List<WaitItem> wait;

	/**
	 * Set resolves to the model class in this package rather than java.util.Set, which is not
	 * imported here.
	 */
	@SerializedName("set")
	private Set set;

	@SerializedName("sheet")
	private List<SheetItem> sheet;

	@SerializedName("content")
	private String content;

	public void setInclude(Include include){
		this.include = include;
	}

	public Include getInclude(){
		return include;
	}

	public void setWait(List<WaitItem> wait){
		this.wait = wait;
	}

	public List<WaitItem> getWait(){
		return wait;
	}

	public void setSet(Set set){
		this.set = set;
	}

	public Set getSet(){
		return set;
	}

	public void setSheet(List<SheetItem> sheet){
		this.sheet = sheet;
	}

	public List<SheetItem> getSheet(){
		return sheet;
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
			"Comic{" + 
			"include = '" + include + '\'' + 
			",wait = '" + wait + '\'' + 
			",set = '" + set + '\'' + 
			",sheet = '" + sheet + '\'' + 
			",content = '" + content + '\'' + 
			"}";
		}
}
