/*
 * Stand-in do servidor da API de SMS e voz, que não se alcança daqui: não é o servidor real.
 * Atende só HTTPS, no loopback; os programas chegam a ele pelo proxy padrão da JVM
 * (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<porta>), que abre um túnel (CONNECT) para o host da URL.
 * O TLS usa um certificado para esse host, emitido na hora pelo keytool do JDK por uma AC criada ao subir
 * e guardada em target/ServidorApi.p12 (senha servidor-api), que os programas tomam como trustStore.
 * Depois do túnel, ele responde pelo caminho da URL.
 * O estado fica em memória, carregado do arquivo de dados (stubs/dados.json) e alterado pelos pedidos.
 * Uso: java -cp 'target/test-classes:target/lib/*' stubs.ServidorApi <porta> <arquivo de dados>
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorApi {

    private final JSONObject dados;
    private final Set<String> tokens = new HashSet<>();
    private final HttpServer servidor;
    private final ServerSocket proxy;
    private long ultimoCodigo;

    private static final String CHAVES = "target/ServidorApi.p12", SENHA = "servidor-api";
    // contexto TLS de cada host pedido; null até a AC ser criada nesta JVM
    private static Map<String, SSLContext> contextos;

    public ServidorApi(int porta, String arquivo) throws IOException {
        dados = new JSONObject(Files.readString(Path.of(arquivo)));
        for(String codigo : dados.getJSONObject("sms").keySet()){
            ultimoCodigo = Math.max(ultimoCodigo, Long.parseLong(codigo));
        }
        criarAc();
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
        proxy = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while(!proxy.isClosed()){
                try{
                    Socket cliente = proxy.accept();
                    new Thread(() -> tunelar(cliente)).start();
                }catch(IOException e){
                }
            }
        }).start();
    }

    public int porta() {
        return proxy.getLocalPort();
    }

    public void parar() throws IOException {
        proxy.close();
        servidor.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ServidorApi api = new ServidorApi(Integer.parseInt(args[0]), args[1]);
        System.out.println("Servidor da API ouvindo em 127.0.0.1:"+api.porta());
    }

    // lê o CONNECT, responde 200, faz o TLS com o certificado do host pedido e repassa o HTTP ao servidor interno
    private void tunelar(Socket cliente) {
        try(cliente){
            InputStream entrada = cliente.getInputStream();
            StringBuilder pedido = new StringBuilder();
            while(pedido.indexOf("\r\n\r\n") < 0){
                int c = entrada.read();
                if(c < 0){
                    return;
                }
                pedido.append((char) c);
            }
            if(!pedido.toString().startsWith("CONNECT ")){
                return;
            }
            String host = pedido.toString().split(" ")[1].split(":")[0];
            SSLContext contexto = contexto(host);
            cliente.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Socket tls = contexto.getSocketFactory().createSocket(cliente, null, true);
            Socket interno = new Socket(InetAddress.getLoopbackAddress(), servidor.getAddress().getPort());
            new Thread(() -> copiar(tls, interno)).start();
            copiar(interno, tls);
        }catch(Exception e){
            System.err.println("Erro no tunel: "+e);
        }
    }

    private static void copiar(Socket de, Socket para) {
        try(de; para){
            de.getInputStream().transferTo(para.getOutputStream());
        }catch(IOException e){
        }
    }

    // cria, uma vez por JVM, a AC do stand-in em CHAVES (o trustStore dos programas)
    private static synchronized void criarAc() throws IOException {
        if(contextos == null){
            Files.deleteIfExists(Path.of(CHAVES));
            keytool("-genkeypair", "-alias", "ac", "-dname", "CN=AC do stand-in", "-keyalg", "RSA", "-ext", "bc:c");
            contextos = new HashMap<>();
        }
    }

    // contexto TLS com um certificado para o host, emitido pela AC do stand-in
    private static synchronized SSLContext contexto(String host) throws Exception {
        if(!contextos.containsKey(host)){
            keytool("-genkeypair", "-alias", host, "-dname", "CN="+host, "-keyalg", "RSA");
            keytool("-certreq", "-alias", host, "-file", CHAVES+".csr");
            keytool("-gencert", "-alias", "ac", "-infile", CHAVES+".csr", "-outfile", CHAVES+".crt", "-ext", "san=dns:"+host);
            keytool("-importcert", "-alias", host, "-file", CHAVES+".crt", "-noprompt");
            char[] senha = SENHA.toCharArray();
            KeyStore todas = KeyStore.getInstance(new File(CHAVES), senha);
            KeyStore chave = KeyStore.getInstance("PKCS12");
            chave.load(null);
            chave.setKeyEntry(host, todas.getKey(host, senha), senha, todas.getCertificateChain(host));
            KeyManagerFactory fabrica = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            fabrica.init(chave, senha);
            SSLContext contexto = SSLContext.getInstance("TLS");
            contexto.init(fabrica.getKeyManagers(), null, null);
            contextos.put(host, contexto);
        }
        return contextos.get(host);
    }

    private static void keytool(String... opcoes) throws IOException {
        List<String> comando = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        comando.addAll(List.of(opcoes));
        comando.addAll(List.of("-keystore", CHAVES, "-storepass", SENHA));
        try{
            if(new ProcessBuilder(comando).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0){
                throw new IOException("keytool falhou: "+comando);
            }
        }catch(InterruptedException e){
            throw new IOException(e);
        }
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
