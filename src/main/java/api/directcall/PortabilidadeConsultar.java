/*
 * Queries the portability record of a fixed number and prints the whole parsed reply.
 * Concatenating the JSONObject uses its toString, which gives compact JSON text. A reply that is
 * not a JSON object throws out of main.
 */
package api.directcall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class PortabilidadeConsultar {

    public static void main(String[] args) throws JSONException, UnsupportedEncodingException {

        String urlParameters = 
        "access_token=" + URLEncoder.encode(RequestToken.get(), "UTF-8") +
        "&numero=" + URLEncoder.encode("1100000001", "UTF-8")+
        "&formato=" + URLEncoder.encode("json", "UTF-8");

        String retorno = Rotinas.excutePost("https://api.directcallsoft.com/portabilidade/consultar", urlParameters);

        JSONObject json;
        
        json = new JSONObject( retorno );
        System.out.println("Retorno: "+json);
        
    }
}
