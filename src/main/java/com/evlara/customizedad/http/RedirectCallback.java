/*
 * Told each redirect's Location value as sent, relative ones unresolved.
 */
package com.evlara.customizedad.http;

public interface RedirectCallback {
	
	void onRedirect(String location);

}
