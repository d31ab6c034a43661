/*
 * Holds an access token, a refresh token, a DateTime value and an expiry number, set only in the
 * constructor and exposed through getters.
 */
package app.fare;

import com.google.api.client.util.DateTime;

public class AuthToken {
	
	  private String accessToken;
	  private DateTime account;
	  private long expiresAt;
	  private String refreshToken;
	  
	  public AuthToken(String accessToken, DateTime acc, long expiresIn,String refreshToken) {
	    this.accessToken = accessToken;
	    this.account = acc;
	    // The expiresIn argument is stored as given, with no conversion.
	    this.expiresAt = expiresIn;
	    this.refreshToken = refreshToken;
	    
	  }
	  
	  public long getExpiresAt(){
		  return expiresAt;
	  }
	  
	  public String getAccessToken(){
		  return accessToken;
	  }

	public String getRefreshToken() {
		return refreshToken;
		
	}

	

}
