/*
 * Gson binding for one bubble object in the comic JSON, held in FrameItem's bubble list. Each
 * field is filled from the JSON key named in its @SerializedName, and a key missing from the input
 * leaves its field null. It nests Coordinates, Include, Text and a list of WaitItem.
 */
package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BubbleItem{

	@SerializedName("content")
	private String content;

	@SerializedName("coordinates")
	private Coordinates coordinates;

	@SerializedName("include")
	private Include include;

	@SerializedName("text")
	private Text text;

	@SerializedName("wait")
	private List<WaitItem> wait;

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

	public void setCoordinates(Coordinates coordinates){
		this.coordinates = coordinates;
	}

	public Coordinates getCoordinates(){
		return coordinates;
	}

	public void setText(Text text){
		this.text = text;
	}

	public Text getText(){
		return text;
	}

	public void setContent(String content){
		this.content = content;
	}

	public String getContent(){
		return content;
	}

	/**
	 * Every value is wrapped in single quotes, nested objects included, so their own toString
	 * output appears quoted inside this one.
	 */
	@Override
 	public String toString(){
		return 
			"BubbleItem{" + 
			"include = '" + include + '\'' + 
			",wait = '" + wait + '\'' + 
			",coordinates = '" + coordinates + '\'' + 
			",text = '" + text + '\'' + 
			",content = '" + content + '\'' + 
			"}";
		}
}
