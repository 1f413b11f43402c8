/*
 * Requests a voice call from an origin number to a destination number, with gravar set to "s", and
 * prints the "msg" text of the reply. No exception is caught here. A failed token request, an
 * unparseable reply or a missing "msg" key ends main with that exception.
 */
package api.directcall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class EnviarPedidoChamada {

    public static void main(String[] args) throws JSONException, UnsupportedEncodingException {
        
        String urlParameters = 
        "access_token=" + URLEncoder.encode(RequestToken.get(), "UTF-8") +
        "&origem=" + URLEncoder.encode("551100000001", "UTF-8")+
        "&destino=" + URLEncoder.encode("551100000002", "UTF-8")+
        "&gravar=" + URLEncoder.encode("s", "UTF-8")+
        "&format=" + URLEncoder.encode("json", "UTF-8");

        String retorno = Rotinas.excutePost("https://api.directcallsoft.com/voz/call", urlParameters);
        JSONObject json = new JSONObject( retorno );
        String msg = json.getString("msg");
        System.out.println("Retorno: "+msg);
        
    }
}
