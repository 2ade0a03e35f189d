/*
 * A name string paired with a value string, set once in the constructor and only read afterwards.
 */
package cn.m4399.operate.info;

public class NameValue {

	private String name;
	private String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}
}
