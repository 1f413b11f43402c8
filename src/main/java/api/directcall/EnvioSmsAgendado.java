/*
 * Schedules a text SMS for the time given in the cron parameter and prints the reply's "msg"
 * field. It uses the same send endpoint as an immediate SMS, and cron is the only added parameter.
 */
package api.directcall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class EnvioSmsAgendado {

    public static void main(String[] args) throws JSONException, UnsupportedEncodingException {

        // Data para agendamento: 19-03-2013-18-35-00

        String urlParameters = 
        "access_token=" + URLEncoder.encode(RequestToken.get(), "UTF-8") +
        "&cron=" + URLEncoder.encode("19-03-2013-18-35-00", "UTF-8") +
        "&origem=" + URLEncoder.encode("551100000001", "UTF-8")+
        "&destino=" + URLEncoder.encode("551100000001", "UTF-8")+
        "&texto=" + URLEncoder.encode("Ola exemplo em java agendado!", "UTF-8")+
        "&tipo=" + URLEncoder.encode("texto", "UTF-8")+
        "&format=" + URLEncoder.encode("json", "UTF-8");
        
        // URLEncoder turns each space in the text into + and the exclamation mark into %21, so the
        // message is sent as Ola+exemplo+em+java+agendado%21.
        String retorno = Rotinas.excutePost("https://api.directcallsoft.com/sms/send", urlParameters);
        JSONObject json = new JSONObject( retorno );
        String msg = json.getString("msg");
        System.out.println("Retorno: "+msg);
        
        
    }
}
