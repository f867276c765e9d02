/*
 * Common Serializable root for the bean classes; it adds no state or behaviour of its own.
 */
package com.jalnovia.report.bean;

import java.io.Serializable;

/**
 * bean基类，实现Serializable接口
 */
public class BaseBean implements Serializable {
	

	public BaseBean() {
		super();
	}

}
