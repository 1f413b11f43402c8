/*
 * Posts a form-encoded body to a URL through HttpURLConnection and returns the reply decoded as
 * UTF-8. Any IOException, including the one getInputStream throws for an HTTP error status, is
 * printed to standard error and becomes an empty string, so callers cannot tell a failure from an
 * empty reply.
 */
package api.directcall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class Rotinas {

    // Envia os parâmetros num POST de formulário e devolve o corpo da resposta ("" em falha de I/O)
    public static String excutePost(String targetURL, String urlParameters) {
        
        try{
            HttpURLConnection connection = (HttpURLConnection) new URL(targetURL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Output must be enabled before getOutputStream is called, and the body is sent before
            // the reply is read.
            connection.setDoOutput(true);
            
            OutputStream saida = connection.getOutputStream();
            saida.write(urlParameters.getBytes("UTF-8"));
            saida.close();
            
            InputStream entrada = connection.getInputStream();
            String retorno = new String(entrada.readAllBytes(), "UTF-8");
            entrada.close();
            return retorno;
        }catch(IOException e){
        
            System.err.println("Erro ao acessar "+targetURL+": "+e);
            return "";
        }
    }
}
