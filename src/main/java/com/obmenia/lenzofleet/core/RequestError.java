/*
 * Serializable holder for a single error message string, which is set through setError.
 */
package com.obmenia.lenzofleet.core;

import java.io.Serializable;

public class RequestError implements Serializable{
	
	private static final long serialVersionUID = -7842670602124573940L;
	
	private String error;

	public void setError(String error) {
		this.error = error;
	}
	
}
