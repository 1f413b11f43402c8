/*
 * Asks the remote voice API for the status of a call between two fixed numbers and prints one
 * result line. A fresh token from RequestToken.get is encoded into the form string. That string is
 * sent with the status endpoint to Rotinas.excutePost, and the reply is parsed as JSON.
 */
package api.directcall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConsultaStatusChamada {

    public static void main(String[] args) throws JSONException, UnsupportedEncodingException {

        String urlParameters = 
        "access_token=" + URLEncoder.encode(RequestToken.get(), "UTF-8") +
        "&origem=" + URLEncoder.encode("551100000001", "UTF-8")+
        "&destino=" + URLEncoder.encode("551100000002", "UTF-8")+
        "&format=" + URLEncoder.encode("json", "UTF-8");

        String retorno = Rotinas.excutePost("https://api.directcallsoft.com/voz/status", urlParameters);
        
        JSONObject json;
        
        try{
            json = new JSONObject( retorno );
            try{
                JSONArray msg = json.getJSONArray("msg");
                // Prints only element 0. An empty array makes get(0) throw into the inner catch.
                System.out.println("Retorno: "+msg.get(0));            
                }catch(JSONException e){
                      // sem lista em "msg": mostra o código devolvido
                      String msg = json.getString("codigo");
                      System.out.println("Retorno: Sem Status - Codigo "+msg);
                }
        }catch(JSONException e){
        
            // Also reached when the inner catch finds no "codigo", because that exception escapes
            // to this handler.
            System.out.println("Retorno: Chamada em andamento");
        }
        
    }
}
