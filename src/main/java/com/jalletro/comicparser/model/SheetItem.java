/*
 * Gson binding for one entry of a Comic's sheet list. It holds a "src" string, a content string
 * and the FrameItem entries under the JSON key "frame", and absent keys leave fields null.
 */
package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SheetItem{

	@SerializedName("src")
	private String src;

	@SerializedName("content")
	private String content;

	/**
	 * Holds the full frame list despite the singular key.
	 */
	@SerializedName("frame")
	private List<FrameItem> frame;

	public void setSrc(String src){
		this.src = src;
	}

	public String getSrc(){
		return src;
	}

	public void setContent(String content){
		this.content = content;
	}

	public String getContent(){
		return content;
	}

	public void setFrame(List<FrameItem> frame){
		this.frame = frame;
	}

	public List<FrameItem> getFrame(){
		return frame;
	}

	@Override
 	public String toString(){
		return 
			"SheetItem{" + 
			"src = '" + src + '\'' + 
			",content = '" + content + '\'' + 
			",frame = '" + frame + '\'' + 
			"}";
		}
}
