/*
 * Tells HttpClient which responses to follow as redirects and to which address, passing each raw
 * Location value to an optional callback before it is parsed.
 */
package com.evlara.customizedad.http;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

final class LocationRedirectHandler implements RedirectHandler {
	
	/**
	 * May be null, in which case redirects are followed without notice.
	 */
	final RedirectCallback callback;
	
	LocationRedirectHandler(RedirectCallback callback){
		this.callback = callback;
	}
	
	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) {
		URI uri = null;
		Header locationHeader = response.getFirstHeader("location");
		
		if(locationHeader != null) {
			String location = locationHeader.getValue();
            if(location != null) {
                if(callback != null) {
                    callback.onRedirect(location);
                }
                uri = URI.create(location);
                if(!uri.isAbsolute()) {
                    // a relative location is taken from the request that was redirected
                    HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                    HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                    uri = URIUtils.resolve(URI.create(target.toURI()).resolve(request.getRequestLine().getUri()), uri);
                }
            }
		}
		return uri;
	}
	
	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		boolean redirectRequested = false;
        int statusCode = response.getStatusLine().getStatusCode();
        // Only 301, 302, 303 and 307 are followed. Every other status, including other 3xx codes,
        // is treated as final.
        switch(statusCode) {
            case HttpStatus.SC_MOVED_PERMANENTLY:
            case HttpStatus.SC_MOVED_TEMPORARILY:
            case HttpStatus.SC_SEE_OTHER:
            case HttpStatus.SC_TEMPORARY_REDIRECT:
            	redirectRequested = true;
                break;
        }
        return redirectRequested;
	}

}
