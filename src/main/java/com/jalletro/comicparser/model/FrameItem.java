/*
 * Gson binding for one frame in a SheetItem's frame list, carrying its own Coordinates, a list of
 * BubbleItem and a list of WaitItem. A missing JSON key leaves its field null, so code walking
 * bubble or wait must handle a null list as well as an empty one.
 */
package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FrameItem{

	@SerializedName("wait")
	private List<WaitItem> wait;

	/**
	 * Filled from the singular JSON key "bubble", though it holds the whole list.
	 */
	@SerializedName("bubble")
	private List<BubbleItem> bubble;

	@SerializedName("coordinates")
	private Coordinates coordinates;

	@SerializedName("content")
	private String content;

	public void setWait(List<WaitItem> wait){
		this.wait = wait;
	}

	public List<WaitItem> getWait(){
		return wait;
	}

	public void setBubble(List<BubbleItem> bubble){
		this.bubble = bubble;
	}

	public List<BubbleItem> getBubble(){
		return bubble;
	}

	public void setCoordinates(Coordinates coordinates){
		this.coordinates = coordinates;
	}

	public Coordinates getCoordinates(){
		return coordinates;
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
			"FrameItem{" + 
			"wait = '" + wait + '\'' + 
			",bubble = '" + bubble + '\'' + 
			",coordinates = '" + coordinates + '\'' + 
			",content = '" + content + '\'' + 
			"}";
		}
}
