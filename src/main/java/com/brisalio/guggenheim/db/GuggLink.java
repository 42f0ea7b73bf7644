/*
 * Plain holder for one link target in href.
 */
package com.brisalio.guggenheim.db;

public class GuggLink {
	public String href;
	
	public GuggLink() {}
}
