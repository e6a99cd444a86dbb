/*
 * Top-level Gson binding for the comic JSON. The single "document" key holds the Comic, which is
 * null if that key is absent.
 */
package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

public class Response{

	@SerializedName("document")
	private Comic document;

	public void setDocument(Comic document){
		this.document = document;
	}

	public Comic getDocument(){
		return document;
	}

	@Override
 	public String toString(){
		return 
			"Response{" + 
			"document = '" + document + '\'' + 
			"}";
		}
}
