/*
 * Gson binding for one entry of the point list in Coordinates.
 */
package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

public class PointItem{

	/**
	 * These are primitive ints, so a point missing "x" or "y" in the JSON reads as 0, the same as
	 * an explicit 0.
	 */
	@SerializedName("x")
	private int x;

	@SerializedName("y")
	private int y;

	@SerializedName("content")
	private String content;

	public void setX(int x){
		this.x = x;
	}

	public int getX(){
		return x;
	}

	public void setY(int y){
		this.y = y;
	}

	public int getY(){
		return y;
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
			"PointItem{" + 
			"x = '" + x + '\'' + 
			",y = '" + y + '\'' + 
			",content = '" + content + '\'' + 
			"}";
		}
}
