/*
 * Performs a blocking HTTP GET with caller-supplied headers and packs the status code, body text
 * and Expires header into a ResponseObject. Each call builds its own DefaultHttpClient and shuts
 * its connection manager down in finally, so no connection is reused between calls. Network
 * failures and errors reading the body reach the caller as exceptions.
 */
package com.soltebex.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.soltebex.global.MNGConstants;

public class MNGWebClient {
	
	/**
	 * mngHeader is iterated without a null check, so it must not be null; an empty map sends the
	 * request with no added headers.
	 */
	public static ResponseObject executeHttpGet(String url , HashMap<String,String> mngHeader) throws IOException, Exception {

		
		HttpClient httpClient = new DefaultHttpClient();
		try {
		HttpUriRequest request = new HttpGet(url);
		
		String cle;
		String valeur;
		
		Iterator<Map.Entry<String, String>> entry = mngHeader.entrySet().iterator();
		
		while (entry.hasNext()) {
			
			Map.Entry<String, String> header = entry.next();
			cle = header.getKey();
			valeur = header.getValue();
			request.addHeader(cle, valeur);
		}
         
		// Runs on the calling thread and blocks until the response arrives.
		HttpResponse response = httpClient.execute(request);
		
         HttpEntity entity = response.getEntity();            
         // The whole body is read into one string whatever the status, so error responses also
         // return their body.
         String responseBody = EntityUtils.toString(entity); 
         
         int responsecode = response.getStatusLine().getStatusCode();
       
         Header[] headers = response.getAllHeaders();
         // Stays empty, not null, when no Expires header is present; the name match is
         // case-sensitive and only the first match is kept.
         String expires = "";
         
         for(Header header : headers){
         	if(header.getName().equals(MNGConstants.WebService.EXPIRES_KEY)){
         		expires = header.getValue();
         		break;
         	}
         }
         
		return new ResponseObject(responsecode , responseBody , expires);
		} finally {
			// Runs on return and on any exception, releasing the client's connections.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Object containing all the information of server response
	 */
	public static class ResponseObject{
		
		private int responseCode ;
		private String responseBody ;
		private String expires ;
	
		/**
		 * Leaves responseCode at 0 and both strings null.
		 */
		public ResponseObject(){
			
		}
		
		public ResponseObject(int responsecode , String responseBody , String expires){
			responseCode = responsecode;
			this.responseBody = responseBody;
			this.expires = expires;
		}
		
		/**
		 * @return the responseCode
		 */
		public int getResponseCode() {
			return responseCode;
		}
		/**
		 * @param responseCode the responseCode to set
		 */
		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}
		/**
		 * @return the responseBody
		 */
		public String getResponseBody() {
			return responseBody;
		}
		/**
		 * @param responseBody the responseBody to set
		 */
		public void setResponseBody(String responseBody) {
			this.responseBody = responseBody;
		}
		/**
		 * @return the expires
		 */
		public String getExpires() {
			return expires;
		}
		/**
		 * @param expires the expires to set
		 */
		public void setExpires(String expires) {
			this.expires = expires;
		}
		
		@Override
		public String toString() {
			return "ResponseObject [responseCode=" + responseCode
					+ ", responseBody=" + responseBody + ", expires=" + expires
					+ "]";
		}
	}
}
