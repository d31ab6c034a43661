package app.fare;

import com.google.api.client.util.l_2;

public class AuthToken {
	
	  private String accessToken;
	  private l_2 account;
	  private long expiresAt;
	  private String refreshToken;
	  
	  /**
	   * The third argument is stored unchanged as expiresAt; nothing here converts a duration into
	   * a point in time.
	   */
	  public AuthToken(String accessToken, l_2 acc, long expiresIn,String refreshToken) {
	    this.accessToken = accessToken;
	    this.account = acc;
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
