/*
 * Stand-in for the reservation server that the app calls at http://reservas.example/connect/ and
 * http://app.example/, which can't be had. It keeps the seats and the customers in memory and
 * answers the app's calls on port 80, on the JDK's HTTP server; stubs/hosts points those host
 * names at this machine. The confirmed customers come from clientes.txt beside it (email, name,
 * password); the ones registered through the app stay pending. A purchase or reservation of a
 * seat that is no longer free is refused with 409, and changes nothing.
 * Alone, from the project's root: java stubs/server/ServidorReservas.java
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorReservas {

    static final String CLIENTES = "stubs/server/clientes.txt";
    static final int LIVRE = 1, COMPRADO = 2, RESERVADO = 3;

    /**
     * State of each seat by id: football 1 to 630, handball 1006 to 1635.
     */
    private final Map<Integer, Integer> lugares = new TreeMap<Integer, Integer>();
    private final Map<String, Cliente> clientes = new LinkedHashMap<String, Cliente>();
    private HttpServer http;

    static class Cliente {
        int id;
        String nome, password;
        boolean pendente;
    }

    public ServidorReservas() throws IOException {
        for (int id = 1; id <= 630; id++) {
            lugares.put(id, LIVRE);
        }
        for (int id = 1006; id <= 1635; id++) {
            lugares.put(id, LIVRE);
        }
        for (String linha : Files.readAllLines(Paths.get(CLIENTES), StandardCharsets.UTF_8)) {
            String[] campos = linha.split(",");
            if (campos.length == 3) {
                adicionar(campos[0].trim(), campos[1].trim(), campos[2].trim(), false);
            }
        }
    }

    private void adicionar(String email, String nome, String password, boolean pendente) {
        Cliente cliente = new Cliente();
        cliente.id = clientes.size() + 1;
        cliente.nome = nome;
        cliente.password = password;
        cliente.pendente = pendente;
        clientes.put(email, cliente);
    }

    public void iniciar(int porta) throws IOException {
        http = HttpServer.create(new InetSocketAddress(porta), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange troca) throws IOException {
                responder(troca);
            }
        });
        http.start();
    }

    public void parar() {
        http.stop(0);
    }

    private void responder(HttpExchange troca) throws IOException {
        troca.getRequestBody().readAllBytes();
        Map<String, String> p = parametros(troca.getRequestURI().getRawQuery());
        String resposta;
        switch (troca.getRequestURI().getPath()) {
            case "/connect/getFuteball.php":
                resposta = lugares(1, 630);
                break;
            case "/connect/getHandball.php":
                resposta = lugares(1006, 1635);
                break;
            case "/connect/getGrafico.php":
                resposta = totais();
                break;
            case "/r_c_j_ESSL/connect/getIdUser.php":
                Cliente cliente = clientes.get(p.get("email"));
                resposta = cliente != null ? "[{\"id\":" + cliente.id + "}]" : "[{\"ver\":1}]";
                break;
            case "/registara":
                if (!mudar(p.get("json"), RESERVADO)) {
                    recusar(troca, 409);
                    return;
                }
                if (!clientes.containsKey(p.get("email"))) {
                    adicionar(p.get("email"), p.get("name"), null, true);
                }
                resposta = "[]";
                break;
            case "/logina":
                resposta = entrar(p.get("email"), p.get("password"));
                break;
            case "/comprar":
                if (!mudar(p.get("json"), COMPRADO)) {
                    recusar(troca, 409);
                    return;
                }
                resposta = "[]";
                break;
            default:
                recusar(troca, 404);
                return;
        }
        byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.getResponseHeaders().set("Cache-Control", "no-store");
        // Each answer closes its connection, so no client keeps one to a server that has stopped.
        troca.getResponseHeaders().set("Connection", "close");
        troca.sendResponseHeaders(200, corpo.length);
        OutputStream saida = troca.getResponseBody();
        saida.write(corpo);
        saida.close();
    }

    private static void recusar(HttpExchange troca, int codigo) throws IOException {
        troca.getResponseHeaders().set("Connection", "close");
        troca.sendResponseHeaders(codigo, -1);
        troca.close();
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> p = new HashMap<String, String>();
        if (query != null) {
            for (String par : query.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) {
                    p.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    private String lugares(int primeiro, int ultimo) {
        StringBuilder json = new StringBuilder("[");
        for (int id = primeiro; id <= ultimo; id++) {
            json.append(id > primeiro ? "," : "").append("{\"id\":").append(id)
                    .append(",\"estado\":").append(lugares.get(id)).append('}');
        }
        return json.append(']').toString();
    }

    private String totais() {
        Map<Integer, Integer> total = new TreeMap<Integer, Integer>();
        for (int estado : lugares.values()) {
            total.put(estado, total.getOrDefault(estado, 0) + 1);
        }
        StringBuilder json = new StringBuilder("[");
        for (Map.Entry<Integer, Integer> e : total.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append("{\"estado\":").append(e.getKey())
                    .append(",\"total\":").append(e.getValue()).append('}');
        }
        return json.append(']').toString();
    }

    private String entrar(String email, String password) {
        Cliente cliente = clientes.get(email);
        if (cliente != null && cliente.pendente) {
            return "[{\"v\":2}]";
        }
        if (cliente == null || !cliente.password.equals(password)) {
            return "[{\"v\":0}]";
        }
        return "[{\"id\":" + cliente.id + ",\"name\":\"" + cliente.nome + "\"}]";
    }

    /**
     * The picked seats, a JSON array such as [{"id":12},{"id":40}], take the new state when all of
     * them are still free; else none changes and the answer is false.
     */
    private boolean mudar(String json, int estado) {
        List<Integer> ids = new ArrayList<Integer>();
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(json == null ? "" : json);
        while (id.find()) {
            int lugar = Integer.parseInt(id.group(1));
            if (!Integer.valueOf(LIVRE).equals(lugares.get(lugar))) {
                return false;
            }
            ids.add(lugar);
        }
        for (int lugar : ids) {
            lugares.put(lugar, estado);
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        new ServidorReservas().iniciar(80);
        System.out.println("Servidor de reservas na porta 80");
    }
}
