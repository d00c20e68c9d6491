package com.elrovo.lectio.setskema;

/**
 * One row of the school or schedule list: the shown text and its id string. ArrayAdapter shows
 * and filters the row by toString, so that is the text.
 */
public class DataObject {

	public String text;
	public String data;

	public DataObject(String text, String data) {
		this.text = text;
		this.data = data;
	}

	public String toString() {
		return text;
	}
}
