/*
 * Lists SMS received at a destination number within a time window and prints the first entry of
 * the "data" array. The token, the number and the two window bounds are form-encoded, so each
 * space becomes + and each colon becomes %3A. Replies are handled like the status queries: first
 * the array, then "codigo", then a fixed fallback.
 */
package api.directcall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ListarSmsRecebidos {

    public static void main(String[] args) throws JSONException, UnsupportedEncodingException {
    
        String urlParameters = 
        "access_token=" + URLEncoder.encode(RequestToken.get(), "UTF-8") +
        "&destino=" + URLEncoder.encode("551100000001", "UTF-8")+
        "&data_inicio=" + URLEncoder.encode("2011-02-01 17:02:45", "UTF-8")+
        "&data_fim=" + URLEncoder.encode("2011-02-28 17:02:45", "UTF-8")+
        "&format=" + URLEncoder.encode("json", "UTF-8");

        String retorno = Rotinas.excutePost("https://api.directcallsoft.com/sms/received", urlParameters);
        
        JSONObject json;
        
        try{
            json = new JSONObject( retorno );
            try{
                JSONArray msg = json.getJSONArray("data");//JSONException quando não tem registros
                System.out.println("Retorno: "+msg.get(0));            
            }catch(JSONException e){
                
                  String msg = json.getString("codigo");
                  // The exception text is appended so the output shows why "data" could not be
                  // read as an array.
                  System.out.println("Retorno: Sem Status - Codigo "+msg+" "+e.getMessage());
            }
        }catch(JSONException e){
        
            System.out.println("Retorno: 000");
        }
        
    }
}
