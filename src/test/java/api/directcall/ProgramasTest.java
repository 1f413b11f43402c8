/*
 * Each test starts a new ServidorApi from a data file, points the JVM's HTTPS proxy and trustStore
 * properties at it, runs one or more program mains with System.out captured, and checks the
 * trimmed output. Server state lives only for one test, so tests that chain programs (remove then
 * status, call then status or end) depend on the order of calls inside the test, not across tests.
 */
package api.directcall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorApi;

// Roda o main de cada programa, como um usuário, contra o stand-in do servidor da API (stubs/)
class ProgramasTest {

    /**
     * Lets a lambda that calls a main declaring checked exceptions be passed around; Runnable
     * could not throw them.
     */
    interface Programa {
        void main() throws Exception;
    }

    /**
     * Replaced before each test and stopped after it; semRegistrosNoPeriodo swaps it mid-test.
     */
    private ServidorApi servidor;

    @BeforeEach
    void iniciar() throws Exception {
        iniciar("stubs/dados.json");
    }

    // sobe o stand-in com o arquivo de dados e aponta o proxy HTTPS da JVM para ele; ele só atende HTTPS,
    // com certificados da sua AC, que vira o trustStore: um programa que poste em http:// não chega a ele
    private void iniciar(String arquivo) throws Exception {
        // Port 0 lets the system pick a free port, which porta() then reports for the proxy
        // property.
        servidor = new ServidorApi(0, arquivo);
        // Set again on every start because a restarted server listens on a different port.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(servidor.porta()));
        System.setProperty("javax.net.ssl.trustStore", "target/ServidorApi.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "servidor-api");
    }

    @AfterEach
    void parar() throws Exception {
        servidor.parar();
    }

    /**
     * Runs a program's main with System.out redirected to a UTF-8 buffer; finally restores the
     * real stream even when main throws, so later output is not swallowed. Trimming drops the
     * newline println leaves, which assertEquals would otherwise reject.
     */
    private static String executar(Programa programa) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        System.setOut(new PrintStream(saida, true, "UTF-8"));
        try{
            programa.main();
        }finally{
            System.setOut(original);
        }
        return saida.toString("UTF-8").trim();
    }

    @Test
    void requestToken() throws Exception {
        // The token is a random UUID, so only its shape is checked.
        assertTrue(executar(() -> RequestToken.main(null)).matches("TOKEN: \\S+"));
    }

    @Test
    void envioSmsUnico() throws Exception {
        // ServidorApi numbers a new SMS one above the highest code in its data file, and each test
        // starts a fresh server, so the sent and scheduled tests expect the same code.
        assertEquals("Retorno: SMS 64836703054454 enviado", executar(() -> EnvioSmsUnico.main(null)));
    }

    @Test
    void envioSmsAgendado() throws Exception {
        assertEquals("Retorno: SMS 64836703054454 agendado", executar(() -> EnvioSmsAgendado.main(null)));
    }

    @Test
    void envioTorpedoVoz() throws Exception {
        assertEquals("Retorno: SMS 64836703054454 enviado", executar(() -> EnvioTorpedoVoz.main(null)));
    }

    @Test
    void consultaStatusSms() throws Exception {
        assertEquals("Retorno: agendado", executar(() -> ConsultaStatusSms.main(null)));
    }

    @Test
    void removeAgendamentoSmsEDepoisCodigoDesconhecido() throws Exception {
        assertEquals("Retorno: Agendamento 64836703054453 removido", executar(() -> RemoveAgendamentoSms.main(null)));
        // On a fresh server this status query answers "agendado"; after the removal deletes that
        // entry it gets the 404 message instead.
        assertEquals("Retorno: Sem Status - Codigo 404", executar(() -> ConsultaStatusSms.main(null)));
    }

    @Test
    void listarSmsRecebidos() throws Exception {
        assertTrue(executar(() -> ListarSmsRecebidos.main(null)).contains("Resposta ao exemplo"));
    }

    @Test
    void enviarPedidoChamada() throws Exception {
        assertEquals("Retorno: Chamada de 551100000001 para 551100000002 iniciada", executar(() -> EnviarPedidoChamada.main(null)));
    }

    @Test
    void consultaStatusChamada() throws Exception {
        // The call is started first so the status query finds a call between the same numbers; the
        // server answers for the most recent one.
        executar(() -> EnviarPedidoChamada.main(null));
        assertEquals("Retorno: em andamento", executar(() -> ConsultaStatusChamada.main(null)));
    }

    @Test
    void finalizarChamada() throws Exception {
        // Ending succeeds only for a call still "em andamento", hence the call placed just before.
        executar(() -> EnviarPedidoChamada.main(null));
        assertEquals("Retorno: Chamada de 551100000001 para 551100000002 finalizada", executar(() -> FinalizarChamada.main(null)));
    }

    @Test
    void extratoListagemChamadas() throws Exception {
        assertTrue(executar(() -> ExtratoListagemChamadas.main(null)).contains("\"inicio\":\"20130320100000\""));
    }

    @Test
    void extratoListagemGravacoes() throws Exception {
        assertTrue(executar(() -> ExtratoListagemGravacoes.main(null)).contains("\"fim\":\"20130320100230\""));
    }

    @Test
    void portabilidadeConsultar() throws Exception {
        assertTrue(executar(() -> PortabilidadeConsultar.main(null)).contains("\"operadora\":\"Operadora Exemplo\""));
    }

    @Test
    void semRegistrosNoPeriodo() throws Exception {
        // Restarts on an empty data file; @AfterEach then stops this second server.
        servidor.parar();
        iniciar("src/test/resources/vazio.json");
        assertTrue(executar(() -> ListarSmsRecebidos.main(null)).startsWith("Retorno: Sem Status - Codigo 404"));
        // For recordings the server answers a fixed message instead of an empty list.
        assertEquals("Retorno: Nenhuma gravacao no periodo", executar(() -> ExtratoListagemGravacoes.main(null)));
    }
}
