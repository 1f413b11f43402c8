/*
 * Fetches the call statement between two 14-digit timestamps and prints the "msg" array as JSON
 * text. The format key here is "formato", unlike the "format" key that the SMS and voice requests
 * send.
 */
package api.directcall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ExtratoListagemChamadas {

    public static void main(String[] args) throws JSONException, UnsupportedEncodingException {
        
        String urlParameters = 
        "access_token=" + URLEncoder.encode(RequestToken.get(), "UTF-8") +
        "&dataInicial=" + URLEncoder.encode("20130320000000", "UTF-8")+
        "&dataFinal=" + URLEncoder.encode("20130320140723", "UTF-8")+
        "&formato=" + URLEncoder.encode("json", "UTF-8");

        String retorno = Rotinas.excutePost("https://api.directcallsoft.com/extrato/list", urlParameters);
        
        JSONObject json = new JSONObject( retorno );
        // getJSONArray throws when "msg" is absent or is not an array, which ends main.
        JSONArray msg = json.getJSONArray("msg");
        System.out.println("Retorno: "+msg);
        
        
    }
}
