/*
 * Stand-in do servidor da API de SMS e voz, que não se alcança daqui: não é o servidor real.
 * Atende no loopback; os programas chegam a ele pelo proxy padrão da JVM
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<porta>) e ele responde pelo caminho da URL.
 * O estado fica em memória, carregado do arquivo de dados (stubs/dados.json) e alterado pelos pedidos.
 * Uso: java -cp 'target/test-classes:target/lib/*' stubs.ServidorApi <porta> <arquivo de dados>
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorApi {

    private final JSONObject dados;
    private final Set<String> tokens = new HashSet<>();
    private final HttpServer servidor;
    private long ultimoCodigo;

    public ServidorApi(int porta, String arquivo) throws IOException {
        dados = new JSONObject(Files.readString(Path.of(arquivo)));
        for(String codigo : dados.getJSONObject("sms").keySet()){
            ultimoCodigo = Math.max(ultimoCodigo, Long.parseLong(codigo));
        }
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public int porta() {
        return servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ServidorApi api = new ServidorApi(Integer.parseInt(args[0]), args[1]);
        System.out.println("Servidor da API ouvindo em 127.0.0.1:"+api.porta());
    }

    private void atender(HttpExchange troca) throws IOException {
        Map<String, String> p = new HashMap<>();
        for(String par : new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")){
            String[] nomeValor = par.split("=", 2);
            p.put(nomeValor[0], nomeValor.length > 1 ? URLDecoder.decode(nomeValor[1], StandardCharsets.UTF_8) : "");
        }
        byte[] corpo = responder(troca.getRequestURI().getPath(), p).toString().getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json");
        troca.sendResponseHeaders(200, corpo.length);
        try(OutputStream saida = troca.getResponseBody()){
            saida.write(corpo);
        }
    }

    private JSONObject responder(String caminho, Map<String, String> p) {
        if(caminho.equals("/request_token")){
            JSONObject cliente = dados.getJSONObject("cliente");
            if(!cliente.getString("client_id").equals(p.get("client_id")) || !cliente.getString("client_secret").equals(p.get("client_secret"))){
                return erro("401", "client_id ou client_secret invalido");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return new JSONObject().put("access_token", token);
        }
        if(!tokens.contains(p.get("access_token"))){
            return erro("401", "access_token invalido");
        }
        JSONObject sms = dados.getJSONObject("sms");
        JSONArray chamadas = dados.getJSONArray("chamadas");
        JSONObject mensagem = sms.optJSONObject(String.valueOf(p.get("code")));
        JSONObject chamada = ultimaChamada(chamadas, p.get("origem"), p.get("destino"));
        JSONArray lista = new JSONArray();
        switch(caminho){
            case "/sms/send": {
                String codigo = String.valueOf(++ultimoCodigo);
                String status = p.containsKey("cron") ? "agendado" : "enviado";
                sms.put(codigo, new JSONObject().put("origem", p.get("origem")).put("destino", p.get("destino")).put("texto", p.get("texto"))
                    .put("tipo", p.get("tipo")).put("cron", p.get("cron")).put("status", status));
                return new JSONObject().put("msg", "SMS "+codigo+" "+status);
            }
            case "/sms/status":
                if(mensagem == null){
                    return erro("404", "codigo de SMS desconhecido");
                }
                return new JSONObject().put("msg", new JSONArray().put(mensagem.getString("status")));
            case "/sms/remove":
                if(mensagem == null || !mensagem.getString("status").equals("agendado")){
                    return erro("404", "nenhum agendamento com esse codigo");
                }
                sms.remove(p.get("code"));
                return new JSONObject().put("msg", new JSONArray().put("Agendamento "+p.get("code")+" removido"));
            case "/sms/received":
                for(Object o : dados.getJSONArray("recebidos")){
                    JSONObject recebido = (JSONObject) o;
                    if(recebido.getString("destino").equals(p.get("destino")) && entre(recebido.getString("data"), p.get("data_inicio"), p.get("data_fim"))){
                        lista.put(recebido);
                    }
                }
                return lista.isEmpty() ? erro("404", "nenhum SMS recebido no periodo") : new JSONObject().put("data", lista);
            case "/voz/call":
                chamadas.put(new JSONObject().put("origem", p.get("origem")).put("destino", p.get("destino")).put("gravar", p.get("gravar"))
                    .put("inicio", agora()).put("status", "em andamento"));
                return new JSONObject().put("msg", "Chamada de "+p.get("origem")+" para "+p.get("destino")+" iniciada");
            case "/voz/status":
                if(chamada == null){
                    return erro("404", "nenhuma chamada entre esses numeros");
                }
                return new JSONObject().put("msg", new JSONArray().put(chamada.getString("status")));
            case "/voz/end":
                if(chamada == null || !chamada.getString("status").equals("em andamento")){
                    return erro("404", "nenhuma chamada em andamento entre esses numeros");
                }
                chamada.put("fim", agora()).put("status", "finalizada");
                return new JSONObject().put("msg", "Chamada de "+p.get("origem")+" para "+p.get("destino")+" finalizada");
            case "/extrato/list":
            case "/extrato/list-recordings":
                boolean gravacoes = caminho.endsWith("recordings");
                for(Object o : chamadas){
                    JSONObject c = (JSONObject) o;
                    if(entre(c.getString("inicio"), p.get("dataInicial"), p.get("dataFinal")) && (!gravacoes || c.optString("gravar").equals("s") && c.has("fim"))){
                        lista.put(c);
                    }
                }
                return new JSONObject().put("msg", gravacoes && lista.isEmpty() ? "Nenhuma gravacao no periodo" : lista);
            case "/portabilidade/consultar":
                for(Object o : dados.getJSONArray("portabilidade")){
                    if(((JSONObject) o).getString("numero").equals(p.get("numero"))){
                        return (JSONObject) o;
                    }
                }
                return erro("404", "numero nao encontrado");
        }
        return erro("404", "caminho desconhecido: "+caminho);
    }

    // a chamada mais recente entre origem e destino, ou null
    private static JSONObject ultimaChamada(JSONArray chamadas, String origem, String destino) {
        JSONObject ultima = null;
        for(Object o : chamadas){
            JSONObject c = (JSONObject) o;
            if(c.getString("origem").equals(origem) && c.getString("destino").equals(destino)){
                ultima = c;
            }
        }
        return ultima;
    }

    // datas de largura fixa (yyyyMMddHHmmss ou yyyy-MM-dd HH:mm:ss) comparam como texto
    private static boolean entre(String data, String inicio, String fim) {
        return data.compareTo(inicio) >= 0 && data.compareTo(fim) <= 0;
    }

    private static JSONObject erro(String codigo, String texto) {
        return new JSONObject().put("codigo", codigo).put("erro", texto);
    }

    private static String agora() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
