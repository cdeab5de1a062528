package com.evlara.customizedad.http;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

/**
 * What HttpRequestTask sends: form params make a form POST, else a body makes a body POST, else
 * the request is a GET.
 */
public class RequestParams {
	
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String url;
	
	private List<NameValuePair> formParams;
	
	private String charset;
	
	private byte[] body;
	
	/**
	 * Sent with the request. These same headers, and only these, come back through
	 * setRequestHeaders.
	 */
	private List<Header> headers;
	
	public RequestParams(String url){
		this.url = url;
	}
	
	public String getUrl(){
		return url;
	}
	
	public List<NameValuePair> getFormParams(){
		return formParams;
	}
	
	public void setFormParams(List<NameValuePair> formParams){
		this.formParams = formParams;
	}
	
	public String getCharset(){
		return charset;
	}
	
	public void setCharset(String charset){
		this.charset = charset;
	}
	
	public byte[] getBody(){
		return body;
	}
	
	public void setBody(byte[] body){
		this.body = body;
	}
	
	public List<Header> getHeaders(){
		return headers;
	}
	
	public void setHeaders(List<Header> headers){
		this.headers = headers;
	}

}
