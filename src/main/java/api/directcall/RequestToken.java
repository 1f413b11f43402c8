/*
 * Obtains an access token by sending the client id and secret to the token endpoint and reading
 * "access_token" from the JSON reply. main prints the token, while get returns it. Every other
 * request class calls get while building its parameter string, so each of those programs makes a
 * token request before its own request.
 */
package api.directcall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestToken {

    public static void main(String[] args) throws JSONException, UnsupportedEncodingException {
        // CLIENT_ID / CLIENT_SECRET
        
        String urlParameters = 
        "client_id=" + URLEncoder.encode("YOUR_CLIENT_ID", "UTF-8") +
        "&client_secret=" + URLEncoder.encode("YOUR_CLIENT_SECRET", "UTF-8")+
        "&format=" + URLEncoder.encode("json", "UTF-8");

        String retorno = Rotinas.excutePost("https://api.directcallsoft.com/request_token", urlParameters);
        JSONObject json = new JSONObject( retorno );
        String access_token = json.getString("access_token");
        System.out.println("TOKEN: "+access_token);
    
    }
    
    /**
     * Returns the token string. A reply lacking "access_token" throws JSONException to the caller.
     */
    public static String get() throws JSONException, UnsupportedEncodingException {
        // CLIENT_ID / CLIENT_SECRET
        
        String urlParameters = 
        "client_id=" + URLEncoder.encode("YOUR_CLIENT_ID", "UTF-8") +
        "&client_secret=" + URLEncoder.encode("YOUR_CLIENT_SECRET", "UTF-8")+
        "&format=" + URLEncoder.encode("json", "UTF-8");

        String retorno = Rotinas.excutePost("https://api.directcallsoft.com/request_token", urlParameters);
        JSONObject json = new JSONObject( retorno );
        String access_token = json.getString("access_token");
        
        return access_token;
    
    }
}
