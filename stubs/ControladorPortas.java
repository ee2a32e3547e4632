// Stand-in for the door controller and its IP cameras (devices, not rebuilt here): a small HTTP
// server on 127.0.0.1. Run: java stubs/ControladorPortas.java <port> <door id>...
//   POST /portas/<id>/acionar  opens a listed door (status ABERTA; FECHADA again 3 s later);
//                              any other door fails as not registered.
//   GET  /cameras/<n>          a JPEG drawn for each request: the camera's number and a frame counter.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class ControladorPortas {

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        List<String> portas = List.of(args).subList(1, args.length);
        ScheduledExecutorService fechamento = Executors.newSingleThreadScheduledExecutor();
        AtomicInteger quadros = new AtomicInteger();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

        servidor.createContext("/portas/", troca -> {
            String id = troca.getRequestURI().getPath().split("/")[2];
            if (portas.contains(id)) {
                System.out.println("Porta " + id + " ABERTA");
                fechamento.schedule(() -> System.out.println("Porta " + id + " FECHADA"), 3, TimeUnit.SECONDS);
                responder(troca, 200, "application/json",
                        "{\"sucesso\": true, \"mensagem\": \"Porta " + id + " aberta\", \"status\": \"ABERTA\"}");
            } else {
                responder(troca, 404, "application/json",
                        "{\"sucesso\": false, \"mensagem\": \"Porta " + id + " não cadastrada\"}");
            }
        });

        servidor.createContext("/cameras/", troca -> {
            BufferedImage imagem = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = imagem.createGraphics();
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 0, 320, 240);
            g.setColor(Color.WHITE);
            g.drawString("Câmera " + troca.getRequestURI().getPath().split("/")[2], 20, 30);
            g.drawString("Quadro " + quadros.incrementAndGet(), 20, 50);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(imagem, "jpg", jpeg);
            responder(troca, 200, "image/jpeg", jpeg.toByteArray());
        });

        servidor.start();
        System.out.println("Controladora em 127.0.0.1:" + args[0] + ", portas " + portas);
    }

    private static void responder(HttpExchange troca, int codigo, String tipo, String corpo) throws IOException {
        responder(troca, codigo, tipo + "; charset=utf-8", corpo.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange troca, int codigo, String tipo, byte[] corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type", tipo);
        troca.sendResponseHeaders(codigo, corpo.length);
        troca.getResponseBody().write(corpo);
        troca.close();
    }
}
