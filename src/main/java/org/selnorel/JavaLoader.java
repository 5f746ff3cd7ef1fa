/*
 * Entry point whose main method does nothing.
 */
package org.selnorel;

public class JavaLoader {

	public static void main(String[] args) {		
	}
}
