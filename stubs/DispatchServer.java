/*
 * Заменитель диспетчерского сервера таксомоторной компании (настоящий недоступен): TCP-сервер для
 * одного водителя на свободном порту петлевого адреса. Данные водителя читаются из driver.properties
 * и меняются в памяти; каждый ответ вычисляется из них. Запрос и ответ — по строке UTF-8, поля через
 * табуляцию; ответ начинается с признака успеха "1"/"0" и текста.
 * Запуск: java stubs/DispatchServer.java stubs/driver.properties (печатает порт).
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {

    /**
     * Данные водителя.
     */
    public final Properties data;

    private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public DispatchServer(Properties data) throws IOException {
        this.data = data;
        new Thread(this::accept).start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /**
     * Остановка сервера с разрывом всех соединений.
     */
    public void stop() throws IOException {
        serverSocket.close();
        for (Socket client : clients)
            client.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                clients.add(client);
                new Thread(() -> serve(client)).start();
            }
        }
        catch (IOException e) {
            // Сервер остановлен
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
            String line;

            while ((line = in.readLine()) != null) {
                out.write(answer(line.split("\t")) + "\n");
                out.flush();
            }
        }
        catch (IOException e) {
            // Соединение разорвано
        }
    }

    private int number(String key) {
        return Integer.parseInt(data.getProperty(key, "0"));
    }

    /**
     * Перевод в состояние 0 из одного из разрешённых состояний.
     */
    private String toStateZero(String done, int... allowed) {
        for (int state : allowed) {
            if (number("state") == state) {
                data.setProperty("state", "0");
                return "1\t" + done;
            }
        }
        return "0\tНедопустимо в состоянии " + number("state");
    }

    synchronized String answer(String[] request) {
        String inspection = data.getProperty("inspection", "");
        int credit = number("credit");

        switch (request[0]) {
            case "STATE":
                return String.join("\t", "1", data.getProperty("message", ""), data.getProperty("state", "0"), data.getProperty("photobutton", ""), data.getProperty("order", "0"));
            case "OPENSHIFT":
                return toStateZero("Смена открыта", 1);
            case "CLOSEORDER":
                return toStateZero("Заказ закрыт", 11, 15);
            case "CLOSEOFFER":
                return toStateZero("Предложение закрыто", 151);
            case "CREDITINFO":
                return credit > 0 ? "1\tОбещанный платёж: " + credit + " руб.\\nБаланс: " + number("balance") + " руб." : "0\tОбещанный платёж уже взят";
            case "CREDIT":
                if (credit == 0)
                    return "0\tОбещанный платёж уже взят";
                data.setProperty("balance", String.valueOf(number("balance") + credit));
                data.setProperty("credit", "0");
                return "1\tОбещанный платёж зачислен. Баланс: " + number("balance") + " руб.";
            case "INSPECTIONINFO":
            case "INSPECTION":
                if (inspection.isEmpty())
                    return "0\tФотоосмотр не требуется";
                return request[0].equals("INSPECTION") ? "1\tФотоосмотр начат" : "1\t" + inspection;
            case "RATE":
                if (!request[1].equals(data.getProperty("order")))
                    return "0\tНет такого заказа";
                data.setProperty("rating." + request[1], request[2]);
                return "1\tОценка принята";
            case "NEWS":
                String news = data.getProperty("news." + request[1]);
                return news == null ? "0\tНет новостей" : "1\t" + news;
            case "LOGOUT":
                data.setProperty("online", "0");
                return "1\tДо свидания";
            default:
                return "0\tНеизвестный запрос";
        }
    }

    public static void main(String[] args) throws IOException {
        Properties data = new Properties();

        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            data.load(reader);
        }
        System.out.println(new DispatchServer(data).port());
    }
}
