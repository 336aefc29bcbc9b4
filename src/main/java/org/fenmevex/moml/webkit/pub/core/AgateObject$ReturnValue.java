package org.fenmevex.moml.webkit.pub.core;

public class AgateObject$ReturnValue {
	private String value;
	
	public AgateObject$ReturnValue() {
	}
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
