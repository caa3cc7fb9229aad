// Stand-in for the core framework's CommonFrameworkFactory: hands out the one framework instance.
package com.igaworks.impl;

public class CommonFrameworkFactory {

	private static final CommonFrameworkImpl framework = new CommonFrameworkImpl();

	public static CommonFrameworkImpl getCommonFramework() {
		return framework;
	}
}
