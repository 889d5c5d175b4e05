/*
 * Lists the supported database kinds, each returning its given text from toString.
 */
package com.obvatro.dbupdater;

public enum DBUpdaterType {
		
		oracle("oracle"),
		mysql("mysql")
		;
		
		private final String text;

	    private DBUpdaterType(final String text) {
	        this.text = text;
	    }

	    @Override
	    public String toString() {
	        return text;
	    }
	}
