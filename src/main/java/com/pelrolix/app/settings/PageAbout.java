/*
 * Empty class with a no-argument constructor and no state.
 */
package com.pelrolix.app.settings;

public class PageAbout {
	public PageAbout() {
	}
}
