/*
 * Gson binding for a coordinates object, used by both FrameItem and BubbleItem. It holds a content
 * string and the PointItem list taken from the JSON "point" key, and missing keys leave fields
 * null.
 */
package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Coordinates{

	@SerializedName("content")
	private String content;

	@SerializedName("point")
	private List<PointItem> point;

	public void setContent(String content){
		this.content = content;
	}

	public String getContent(){
		return content;
	}

	public void setPoint(List<PointItem> point){
		this.point = point;
	}

	public List<PointItem> getPoint(){
		return point;
	}

	@Override
 	public String toString(){
		return 
			"Coordinates{" + 
			"content = '" + content + '\'' + 
			",point = '" + point + '\'' + 
			"}";
		}
}
